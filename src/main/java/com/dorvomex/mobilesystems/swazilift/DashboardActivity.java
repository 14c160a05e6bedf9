/*
 * Shows a grid of drivers downloaded as a JSON array, filtered by vehicle type and, once a device
 * position is known, by a 5 km radius around it. onCreate wires the views and starts the first
 * load, and the options menu changes the filter inputs and loads again. The filter state lives in
 * three EditText fields (type, latitude, longitude) that parseDriverData reads on every load, so a
 * position set once keeps narrowing later type searches. fetchDriverData downloads off the UI
 * thread and hands the text back to the UI thread, where parseDriverData rebuilds the list behind
 * the adapter.
 */
package com.dorvomex.mobilesystems.swazilift;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DashboardActivity extends AppCompatActivity
{

    private GridView driverGridView;
    /**
     * driverAdapter wraps this same list object. parseDriverData clears and refills it in place
     * and then calls notifyDataSetChanged, so the grid only updates if the instance is not
     * replaced after the adapter is built.
     */
    private ArrayList<Driver> driverList = new ArrayList<>();
    private DriverAdapter driverAdapter;
    private static  final  boolean TODO = true;
    /**
     * Blocking spinner shown for each fetch and dismissed once parsing is posted or on failure. It
     * is built in onCreate and must exist before fetchDriverData runs.
     */
    private ProgressDialog load;

    /**
     * Holds the vehicle-type filter text. "all" turns type matching off, and any other value must
     * equal a driver's vehicleType exactly.
     */
    EditText storeUserPref;
    /**
     * Latitude and longitude as text, filled only by the near menu item. While both are non-empty,
     * parseDriverData applies the distance cut.
     */
    EditText lati;
    EditText longi;
    private LocationManager locationManager;
    /**
     * Tags the permission request made in onCreate.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 123;
    /**
     * Id of the current user, taken from the launching intent and passed on to LocationActivity.
     */
    String userID;

    /**
     * Builds the screen in a fixed order: ad, progress dialog, filter fields, adapter and user id,
     * and only then the first fetch. fetchDriverData shows the dialog, and parseDriverData reads
     * the fields and notifies the adapter, so all of these must exist first.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        AdView mAdView;

        // The ad load has its own try, so a failure there only shows a toast and the rest of the
        // setup still runs.
        try{

            mAdView = findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }
        catch (Exception exception)
        {
            Toast.makeText(this, exception.toString(), Toast.LENGTH_LONG).show();
        }

        try {

            androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
            actionBar.setHomeButtonEnabled(true);
            actionBar.show();

            load =  new ProgressDialog(DashboardActivity.this);
            load.setMessage("Loading drivers available");
            load.setCancelable(false);
            load.setProgressStyle(ProgressDialog.STYLE_SPINNER);

            storeUserPref = findViewById(R.id.username);
            // Starting with "all" means the first load applies no vehicle-type filter.
            storeUserPref.setText("all");
            driverGridView = findViewById(R.id.driver_grid_view);
            driverList = new ArrayList<>();
            // The adapter is bound to the very list object assigned just above.
            driverAdapter = new DashboardActivity.DriverAdapter(this, driverList);
            driverGridView.setAdapter(driverAdapter);

            lati=findViewById(R.id.username1);
            longi=findViewById(R.id.username2);

            Intent intent = getIntent();
            userID = intent.getStringExtra("userID");

            fetchDriverData();

        }
        catch (Exception e)
        {
            Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
        }

        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        // Permission is requested only when neither fine nor coarse location is granted; either
        // one is enough to skip the prompt.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_PERMISSION_REQUEST_CODE);
        }

    }

   /**
    * Returns the great-circle distance in kilometres between two points given in degrees, using
    * the haversine formula on a sphere of radius 6371 km. For (0, 0) and (0, 1): dLon is 0.017453
    * rad, a = sin²(0.0087266) ≈ 0.00007615, c ≈ 0.017453, and the result is about 111.2 km.
    * Identical points give 0.
    */
   private  double calculateDistance(double lat1, double lon1, double lat2, double lon2)
    {

        double earthRadius = 6371; // Radius of the earth in km

        // Convert degrees to radians
        double dLat = Math.toRadians(lat2- lat1);
        double dLon = Math.toRadians(lon2-lon1);

        // Only the latitudes are converted in place, because the cosine terms need them in
        // radians; the differences above were taken in degrees and converted already.
        lat1 = Math.toRadians(lat1);
        lat2 = Math.toRadians(lat2);

        double a = Math.sin(dLat/2) * Math.sin(dLat/2) + Math.sin(dLon/2) * Math.sin(dLon/2) * Math.cos(lat1) * Math.cos(lat2);
        // c is the central angle in radians between the two points, so multiplying by the radius
        // gives the arc length.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        double distance = earthRadius * c; // in km

        return distance;

    }
    /**
     * Inflates the menu that holds the near, exit and vtype items handled below.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menumain, menu);
        return true;

    }

    /**
     * Handles the three item ids with separate if blocks, not else-if, then returns the superclass
     * result. The one exception is the near branch, which returns true early when no location
     * permission is granted.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(item.getItemId() == R.id.near)
        {

            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

            // checking location permission / access
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Location permission not granted
                return true;
            }

            // getting the last known location
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // getLastKnownLocation returns null when the GPS provider has no cached fix. In that
            // case the coordinate fields keep their old text and no fetch happens.
            if (location != null) {
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();

                // Writing the coordinates into the fields is what turns on the 5 km filter, for
                // this load and every later one.
                lati.setText(String.valueOf(latitude));
                longi.setText(String.valueOf(longitude));
                fetchDriverData();
            }
            else {
                Toast.makeText(this, "Unable to get location", Toast.LENGTH_SHORT).show();
            }

        }

        if(item.getItemId() == R.id.exit)
        {
            finish();
        }

        if(item.getItemId() == R.id.vtype)
        {

            // Builds a single-choice dialog whose labels are the exact strings later compared with
            // each driver's vehicleType.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Choose Your Car Type");

            // creating the radio buttons

            final RadioGroup radioGroup = new RadioGroup(this);


            // The views Heavy Duty Truck, Medium Duty Truck, Van, SUV, Mini Van, Sedan, Hatchback

            AppCompatRadioButton radioButton1 = new AppCompatRadioButton(this)
            {
                {
                    // RadioGroup tracks its checked button by view id, so each button gets a
                    // unique generated id to keep the choices mutually exclusive.
                    setId(View.generateViewId());
                    setText("Heavy Duty Truck");

                }
            };

            AppCompatRadioButton radioButton2 = new AppCompatRadioButton(this)
            {
                {
                    setId(View.generateViewId());
                    setText("Medium Duty Truck");

                }
            };

            AppCompatRadioButton radioButton3 = new AppCompatRadioButton(this)
            {
                {
                    setId(View.generateViewId());
                    setText("Van");

                }
            };

            AppCompatRadioButton radioButton4 = new AppCompatRadioButton(this)
            {

                {
                    setId(View.generateViewId());
                    setText("SUV");

                }
            };

            AppCompatRadioButton radioButton5 = new AppCompatRadioButton(this)
            {
                {
                    setId(View.generateViewId());
                    setText("Mini Van");

                }
            };

            AppCompatRadioButton radioButton6 = new AppCompatRadioButton(this)
            {
                {
                    setId(View.generateViewId());
                    setText("Sedan");

                }
            };

            AppCompatRadioButton radioButton7 = new AppCompatRadioButton(this)
            {
                {
                    setId(View.generateViewId());
                    setText("Hatchback");

                }
            };
            // Add radio buttons to the RadioGroup
            radioGroup.addView(radioButton1);
            radioGroup.addView(radioButton2);
            radioGroup.addView(radioButton3);
            radioGroup.addView(radioButton4);
            radioGroup.addView(radioButton5);
            radioGroup.addView(radioButton6);
            radioGroup.addView(radioButton7);

            // Add the RadioGroup to the dialog view
            builder.setView(radioGroup);

            radioGroup.setOrientation(LinearLayout.VERTICAL);

            // OK copies the checked label into the filter field and reloads. If nothing is
            // checked, the filter keeps its previous value but the reload still runs.
            builder.setPositiveButton("OK", (dialog, which) -> {

                // Scans each child for the checked one
                int childCount = radioGroup.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View view = radioGroup.getChildAt(i);
                    if (view instanceof RadioButton) {
                        RadioButton radioButton = (RadioButton) view;
                        if (radioButton.isChecked()) {
                            // getting the radiobutton str
                            String strVtype = radioButton.getText().toString();
                            storeUserPref.setText(strVtype);
                            Toast.makeText(this, "Selected: " + strVtype, Toast.LENGTH_SHORT).show();
                            break;
                        }
                    }
                }
                fetchDriverData();

            });

            // Cancel only closes the dialog, leaving the filter and the list unchanged.
            builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss()).show();

       }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the spinner on the calling UI thread, then downloads on a new thread because Android
     * rejects network calls on the main thread. The response is passed back with runOnUiThread,
     * since parsing touches views and the adapter. Any failure is reported by a toast on the UI
     * thread after the spinner is dismissed. Each call starts its own thread, so repeated menu
     * actions can have several loads running at once.
     */
    private void fetchDriverData() {

        load.show();

        new Thread(new Runnable()
        {
            @Override
            public void run() {
                try
                {
                    String response = fetchDriverDataFromServer();
                    // parse and update the UI with the data
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            parseDriverData(response);

                        }
                    });

                    load.dismiss();

                }
                catch (Exception e)
                {
                    // handling the exception
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            load.dismiss();

                            Toast.makeText(getApplicationContext(), "Error fetching data: " + e.getMessage(),
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                    e.printStackTrace();
                }
            }
        }).start();

    }
    /**
     * Performs a blocking GET and returns the body as one string with line breaks dropped, which
     * does not alter a JSON array. HttpURLConnection throws IOException from getInputStream on an
     * HTTP error status, and that reaches the caller's catch. The connection is closed in finally
     * whether or not reading succeeds.
     */
    private String fetchDriverDataFromServer() throws IOException
    {

        StringBuilder response = new StringBuilder();

        URL url = new URL(Backend.url("https://rides-backend.example/swazilift/driverhandler.php"));

        HttpURLConnection urlConnection;

        urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setRequestMethod("GET");

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream())))
        {
            String line;

            while ((line = reader.readLine()) != null)
            {
                response.append(line);
            }
        } finally {
            urlConnection.disconnect();
        }
        return response.toString();

    }

    /**
     * Runs on the UI thread and rebuilds driverList from the array. A driver is first dropped if
     * coordinates are set and it lies more than 5 km away. It is then kept if its vehicleType
     * equals the filter or the filter is "all". With filter "Van" and no coordinates, only entries
     * whose vehicleType is exactly "Van" are kept; with "all", every entry is kept.
     */
    private void parseDriverData(String response)
    {
        try {

            JSONArray driversArray = new JSONArray(response);
            // Clearing before the loop means each load replaces the previous results instead of
            // adding to them.
            driverList.clear();

                String chooseVehicle = storeUserPref.getText().toString();

                Double latitudes = 0.0;
                Double longitudes = 0.0;
                byte[] imageBytes = Base64.decode("", Base64.DEFAULT);

                for (int i = 0; i < driversArray.length(); i++)
                {
                     JSONObject driverObject = driversArray.getJSONObject(i);

                    // The distance cut applies only when both coordinate fields hold text.
                    if (!TextUtils.isEmpty(lati.getText().toString()) && !TextUtils.isEmpty(longi.getText().toString())){

                        // skip drivers further than 5km, before the vehicle type is matched
                        Double driverLatitude = Double.valueOf(driverObject.getString("latitudes"));
                        Double driverLongitude = Double.valueOf(driverObject.getString("longitudes"));
                        Double latitude = Double.parseDouble(lati.getText().toString());
                        Double longitude = Double.parseDouble(longi.getText().toString());

                         Double distance = calculateDistance(latitude, longitude, driverLatitude, driverLongitude);

                       // Only distances strictly above 5 km are skipped, so a driver exactly 5 km
                       // away stays.
                       if (distance > 5) {
                            continue;
                        }
                    }

                   // The comparison is case-sensitive, so the filter must match the server's
                   // spelling exactly.
                   if(driverObject.getString("vehicleType").equals(chooseVehicle))
                    {
                        String name = driverObject.getString("name");
                        String location = driverObject.getString("location");
                        String driverId = driverObject.getString("driverId");
                        latitudes = Double.valueOf(driverObject.getString("latitudes"));
                        longitudes = Double.valueOf(driverObject.getString("longitudes"));
                        String base64Image = driverObject.getString("image");
                        String vehicleType = driverObject.getString("vehicleType");
                        String phone = driverObject.getString("phone");

                        // The decoded bytes are stored raw; turning them into a bitmap is left to
                        // the adapter when the row is drawn.
                        imageBytes = Base64.decode(base64Image, Base64.DEFAULT);
                        Driver driver = new Driver(name, location, driverId, vehicleType, latitudes, longitudes, phone, imageBytes);
                        driverList.add(driver);
                    }

                   else if(chooseVehicle.equals("all") ) {
                       String name = driverObject.getString("name");
                       String location = driverObject.getString("location");
                       String driverId = driverObject.getString("driverId");
                       latitudes = Double.valueOf(driverObject.getString("latitudes"));
                       longitudes = Double.valueOf(driverObject.getString("longitudes"));
                       String base64Image = driverObject.getString("image");
                       String vehicleType = driverObject.getString("vehicleType");
                       String phone = driverObject.getString("phone");

                       imageBytes = Base64.decode(base64Image, Base64.DEFAULT);
                       Driver driver = new Driver(name, location, driverId, vehicleType, latitudes, longitudes, phone, imageBytes);
                       driverList.add(driver);
                   }
            }

            // An empty result still falls through to notifyDataSetChanged, so the grid is cleared
            // of the old rows.
            if(driverList.isEmpty())
            {
                Toast.makeText(getApplicationContext(), "No drivers got", Toast.LENGTH_LONG).show();
            }

            driverAdapter.notifyDataSetChanged();
        }
        catch (JSONException exception)
        {
            exception.printStackTrace();
            Toast.makeText(getApplicationContext(), "Error parsing data: " + exception.getMessage(),
                    Toast.LENGTH_LONG).show();
        }

    }


    /**
     * Binds Driver items to driver_list_item rows. It passes 0 as the layout resource because
     * getView inflates its own layout.
     */
    public class DriverAdapter extends ArrayAdapter<Driver> {

        public DriverAdapter(Context context, List<Driver> drivers) {
            super(context, 0, drivers);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {

            Driver driver = getItem(position);

            // Rows are inflated only when no recycled view is given. Otherwise every field below
            // is overwritten, so a reused row keeps nothing from its previous driver.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.driver_list_item, parent, false);

            }

            TextView nameTextView = convertView.findViewById(R.id.driver_name_text_view);
            TextView locationTextView = convertView.findViewById(R.id.driver_location_text_view);
            TextView phoneTextView = convertView.findViewById(R.id.driver_phone1_text_view);
            ImageView imageView = convertView.findViewById(R.id.driver_image_view);
            Button btnRequest = convertView.findViewById(R.id.driver_request);

            nameTextView.setText(driver.getName());
            // The second text view shows the vehicle type, not the location string.
            locationTextView.setText(driver.getVehicleType());
            phoneTextView.setText(driver.getPhone());

            // For example, phone "76123456" gives "tel:+268 76123456". ACTION_DIAL opens that
            // number in the dialer without placing the call.
            String uri = "tel:+268 " + driver.getPhone();

            // The default icon is used only for a null array; any bytes from parseDriverData go to
            // BitmapFactory.
            if (driver.getImage() != null) {

                Bitmap bmp = BitmapFactory.decodeByteArray(driver.getImage(), 0, driver.getImage().length);
                imageView.setImageBitmap(bmp);

            } else {
                // Set a default avatar if the driver has no image
                imageView.setImageResource(R.mipmap.icon);
            }

            phoneTextView.setOnClickListener(view -> {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
                startActivity(intent);
            });

            // The click looks the driver up again by the captured position and reads userID from
            // the activity's launching intent. It then opens LocationActivity with both ids.
            btnRequest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Driver driver = getItem(position);

                    Intent intent = getIntent();
                    userID = intent.getStringExtra("userID");

                    Intent intent1 = new Intent(DashboardActivity.this, LocationActivity.class);
                    intent1.putExtra("driverId", driver.getDriverId());
                    intent1.putExtra("userID", userID);
                    startActivity(intent1);

                }

            });

            return convertView;
        }

    }

    /**
     * Immutable record of one driver as parsed from the server; nothing changes its values after
     * the constructor runs. image keeps the array reference passed in, and getImage returns that
     * same array.
     */
    public class Driver {

        private final String name;
        private final String location;
        private final String driverId;
        private final String vehicleType;
        private final double latitudes;
        private final double longitudes;
        private final String phone;
        private final byte[] image;

        public Driver(String name, String location, String driverId, String vehicleType,
                      double latitudes, double longitudes, String phone, byte[] image)
        {
            this.name = name;
            this.location = location;
            this.driverId = driverId;
            this.vehicleType = vehicleType;
            this.latitudes = latitudes;
            this.longitudes = longitudes;
            this.phone = phone;
            this.image = image;

        }

        public String getName() {
            return name;
        }

        public String getLocation() {
            return location;
        }

        public String getDriverId() {
            return driverId;
        }

        public String getVehicleType() {
            return vehicleType;
        }

        public double getLatitudes() {
            return latitudes;
        }

        public double getLongitudes() {
            return longitudes;
        }

        public String getPhone() {
            return phone;
        }

        public byte[] getImage() {
            return image;
        }
    }

}
