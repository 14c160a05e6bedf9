/*
 * Shows the login screen, fills it from a saved username and password pair, and posts the entered
 * pair to a login endpoint chosen by a saved user type. onCreate writes the type from the
 * "decider" extra to user_type.txt. The login button starts LoginTask: its background step builds
 * a form body and calls sendHttpRequest, and its onPostExecute, on the main thread, reads the same
 * type file again to choose the driver or rider path. A reply shorter than five characters counts
 * as the account ID; it is written to driverId.txt, the pair goes to user.txt, and the matching
 * notification service and dashboard are started.
 */
package com.dorvomex.mobilesystems.swazilift;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class MainActivity extends AppCompatActivity {
    private final int REQUEST_INTERNET_PHONE_PERMISSION = 1;
    private EditText us,pas;
    private TextView tv2;
    private  Button btn1 ;
    /**
     * Read only inside onCreate, where a non-null value is written to user_type.txt for
     * getUserType to return later.
     */
    String decider;

    private static final String USER_FILE = "user.txt";
    private static final String USER_TYPE_FILE = "user_type.txt";

    /**
     * setCancelable(false) keeps a back press from closing the spinner, so it stays until
     * LoginTask.onPostExecute or onDestroy dismisses it.
     */
    private ProgressDialog load;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Load the advertisement
        try {
            AdView mAdView = findViewById(R.id.adView);

            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        } catch (Exception e) {
            // A failure while loading the ad is shown as a toast with the exception text, and the
            // rest of onCreate still runs.
            Toast.makeText(MainActivity.this,e.toString(),Toast.LENGTH_LONG).show();
        }

        load = new ProgressDialog(this);
        load.setMessage("Verifying");
        load.setCancelable(false);
        load.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        decider = "";
        us = findViewById(R.id.username);
        pas = findViewById(R.id.password);

        btn1 = findViewById(R.id.login);
        tv2 = findViewById(R.id.tv2);

        // Fill in the pair that the last successful login saved
        String[] savedUser = getSavedUser().split(" ", 2);
        // split(" ", 2) cuts at the first space only, so "amy pa ss" fills "amy" and "pa ss". A
        // line with no space gives one element and leaves both fields blank, as does the empty
        // string returned when user.txt is absent.
        if (savedUser.length == 2) {
            us.setText(savedUser[0]);
            pas.setText(savedUser[1]);
        }


        // May be null when the screen is opened without the extra, which leaves an earlier saved
        // type in place.
        decider = getIntent().getStringExtra("decider");

        // Remember whether a driver or a rider is logging in
        if (decider != null) {
            saveUserType(decider);
        }

        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String username = us.getText().toString();
                String password = pas.getText().toString();

                // Check if the username and password are not empty
                if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
                    // Execute the login task to authenticate with the server
                    LoginTask loginTask = new LoginTask();
                    // The task is started before the spinner is shown. Both calls run on the main
                    // thread, so onPostExecute cannot dismiss the spinner before this handler
                    // returns and show has run.
                    loginTask.execute(username, password);
                    load.show();
                } else {
                    // Only one message appears: when both fields are empty, just the username
                    // error is set.
                    if(TextUtils.isEmpty(username)){
                        us.setError("Why leave username empty?");
                        Toast.makeText(MainActivity.this,"Username can't be empty",Toast.LENGTH_LONG).show();
                    } else if (TextUtils.isEmpty(password)) {
                        pas.setError("Jesus Christ of Nazareth!");
                        Toast.makeText(MainActivity.this,"Password can't be empty",Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        tv2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping tv2 opens the sign-up screen on top of this one.
                Intent intent = new Intent(MainActivity.this, SignUpActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Close the spinner while its window exists; a login still running then finds it closed
        load.dismiss();
        super.onDestroy();
    }

    /**
     * Writes the current field text as "username password" with one space between them, replacing
     * the earlier file content. It is called only after a successful login, so the file holds a
     * pair the server accepted, and the split in onCreate reads it back on the next launch.
     */
    private void saveUser(){
        try {
            FileOutputStream fileOutputStream = openFileOutput(USER_FILE, MODE_PRIVATE);

            String Username = us.getText().toString() ;
            String Password = pas.getText().toString();

            String UserPass = Username + " " + Password;

            fileOutputStream.write(UserPass.getBytes());
            fileOutputStream.close();

            Log.d("FileSave", "User type saved to internal storage: ");
        } catch (IOException e) {
            Log.e("FileSave", "Error saving user type: " + e.getMessage());
            e.printStackTrace();
        }
    }
    /**
     * Returns the first line of user.txt. When the file is absent or reading fails, it returns the
     * empty string.
     */
    private String getSavedUser() {
        File file = new File(getFilesDir(), USER_FILE);
        if (file.exists()) {
            try {
                FileInputStream fileInputStream = openFileInput(USER_FILE);
                InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

                String userPass = bufferedReader.readLine();
                fileInputStream.close();

                // The line holds the password, so it is not logged
                Log.d("FileRead", "User type read from internal storage");
                return userPass;
            } catch (IOException e) {
                Log.e("FileRead", "Error reading user type: " + e.getMessage());
                e.printStackTrace();
            }
        }

        Log.d("FileRead", "User type file not found. Assuming Rider.");
        return "";
    }

    /**
     * Overwrites user_type.txt with the given type. getUserType returns it, and both
     * sendHttpRequest and LoginTask.onPostExecute compare it with "Driver".
     */
    private void saveUserType(String UserType) {

        try {
            FileOutputStream fileOutputStream = openFileOutput(USER_TYPE_FILE, MODE_PRIVATE);

            fileOutputStream.write(UserType.getBytes());
            fileOutputStream.close();

            Log.d("FileSave", "User type saved to internal storage: " + UserType);
        } catch (IOException e) {
            Log.e("FileSave", "Error saving user type: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Returns the first line of user_type.txt, or "" when the file is missing or unreadable. Any
     * value other than exactly "Driver" sends both callers to the rider endpoint and rider
     * screens. This includes "" and the null that readLine gives for an empty file.
     */
    private String getUserType() {
        File file = new File(getFilesDir(), USER_TYPE_FILE);
        if (file.exists()) {
            try {
                FileInputStream fileInputStream = openFileInput(USER_TYPE_FILE);
                InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

                String userTypeId = bufferedReader.readLine();
                fileInputStream.close();

                Log.d("FileRead", "User type read from internal storage: " + userTypeId);
                return userTypeId;
            } catch (IOException e) {
                Log.e("FileRead", "Error reading user type: " + e.getMessage());
                e.printStackTrace();
            }
        }

        Log.d("FileRead", "User type file not found. Assuming Rider.");
        return "";
    }


//authenticate user here
    public class LoginTask extends AsyncTask<String, Void, String> {
        /**
         * Runs off the main thread and hands the raw server reply to onPostExecute. params[0] and
         * params[1] must be the username and password, in the order the login button passes them.
         */
        @Override
        protected String doInBackground(String... params) {
            String username = params[0];
            String password = params[1];
            try {
                // Encode the form values so characters like & or = don't break the request body
                username = URLEncoder.encode(username, "UTF-8");
                password = URLEncoder.encode(password, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // For example, "amy" and "a&b" become "username=amy&password=a%26b".
            String data = "username=" + username + "&password=" + password;
            return sendHttpRequest(data);
        }

        @Override
        protected void onPostExecute(String loginResult) {
            // Dismissed first, so the spinner closes on success and on failure alike.
            load.dismiss();
            String userType = getUserType();
            // The length decides the outcome. A reply like "42" (length 2) is taken as the ID.
            // "Error: timeout" from sendHttpRequest's catch is at least seven characters long, so
            // it takes the failure branch. An empty reply has length 0 and takes the success
            // branch.
            int length = loginResult.length();
            if ("Driver".equals(userType)) {
                // A short response is the driver ID; anything longer is an error message
                if (length<5) {
                    Toast.makeText(MainActivity.this, "Welcome To Swazilift", Toast.LENGTH_SHORT).show();
                    // Saves the fields as they were typed, so the next launch pre-fills this pair.
                    saveUser();

                    try {
                        // The file is written before startService. NotificationService reads the
                        // ID from this file in its onStartCommand, so reversing the order could
                        // let it find no ID or an old one.
                        FileOutputStream fileOutputStream = openFileOutput("driverId.txt", MODE_PRIVATE);
                        fileOutputStream.write(loginResult.getBytes());
                        fileOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(MainActivity.this, "Error saving driver ID.", Toast.LENGTH_SHORT).show();
                    }

                    // Start the notification service and DriverDashboardActivity with the driverId included
                    Intent intent = new Intent(MainActivity.this, NotificationService.class);
                    // The started service takes its ID from driverId.txt; it does not read this
                    // extra.
                    intent.putExtra("driver", loginResult); // Store the driver value
                    startService(intent);
                    Intent intent2 = new Intent(MainActivity.this, DriverDashboardActivity.class);
                    intent2.putExtra("driverId", loginResult); // Store the driver ID
                    startActivity(intent2);
                } else {
                    // The server reply is shown with text appended to it, so the reply is expected
                    // to begin a sentence.
                    Toast.makeText(MainActivity.this, loginResult + " to find you on our database", Toast.LENGTH_SHORT).show();
                }
            } else {
                // A short response is the rider ID; anything longer is an error message
                if (length < 5) {
                    Toast.makeText(MainActivity.this, "Welcome To Swazilift", Toast.LENGTH_SHORT).show();
                    saveUser();

                    try {
                        // The rider ID goes into the same driverId.txt file, which is the file
                        // NotificationService2 reads its ID from.
                        FileOutputStream fileOutputStream = openFileOutput("driverId.txt", MODE_PRIVATE);
                        fileOutputStream.write(loginResult.getBytes());
                        fileOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(MainActivity.this, "Error saving driver ID.", Toast.LENGTH_SHORT).show();
                    }

                    // Start the notification service and DashboardActivity with the userID included
                    Intent intent = new Intent(MainActivity.this, NotificationService2.class);
                    // NotificationService2 reads the ID from driverId.txt and does not read this
                    // extra.
                    intent.putExtra("user", loginResult); // Store the user value
                    startService(intent);
                    Intent intent2 = new Intent(MainActivity.this, DashboardActivity.class);
                    intent2.putExtra("userID", loginResult); // Store the user ID
                    startActivity(intent2);

                } else {
                    Toast.makeText(MainActivity.this, loginResult + " to find you on our database", Toast.LENGTH_SHORT).show();
                    }
            }
        }
    }

    /**
     * Called from LoginTask's background thread. It picks the driver or rider endpoint from
     * getUserType, POSTs the form body, and returns the reply lines joined with no separator ("4"
     * and "2" give "42"). Any exception yields "Error: " plus its message, including a non-2xx
     * status, because getInputStream throws in that case.
     */
    public String sendHttpRequest(String data) {
        String loginUrl;
        String userType = getUserType();
        // Determine the appropriate login URL based on the user type
        if ("Driver".equals(userType)) {
            loginUrl = "https://api.example/swazilift/loginhandlerDriver.php";
        } else {
            loginUrl = "https://api.example/swazilift/loginhandler.php";
        }

        String response = "";
        HttpURLConnection connection = null;

        try {
            // The chosen address is passed through Backend.url before the connection opens.
            URL url = new URL(Backend.url(loginUrl));
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            // The body is written before getInputStream, which sends the request and waits for the
            // status and reply.
            OutputStream outputStream = connection.getOutputStream();
            outputStream.write(data.getBytes());

            InputStream inputStream = connection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

            String line;
            while ((line = reader.readLine()) != null) {
                response += line;
            }

            outputStream.flush();
            outputStream.close();
            inputStream.close();
        } catch (Exception e) {
            response = "Error: " + e.getMessage();
        } finally {
            // The finally block disconnects even when an exception skips the stream closes above.
            if (connection != null) {
                connection.disconnect();
            }
        }

        return response;
    }
}
