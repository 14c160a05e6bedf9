/*
 * Turns a tap into a lift request. sendRequest() checks permission, reads the last known GPS
 * location, posts driverId, userID and the coordinates from a worker thread, then toasts the
 * server's reply. driverId and userID come only from the starting intent's extras.
 */
package com.dorvomex.mobilesystems.swazilift;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

/**
 * Sends the rider's last known GPS fix to the chosen driver as a lift request. The server queues
 * the driver a notification, which NotificationService posts.
 */
public class LocationActivity extends AppCompatActivity {
    String driverId;
    String userID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);

        driverId = getIntent().getStringExtra("driverId");
        userID = getIntent().getStringExtra("userID");

        findViewById(R.id.Locate).setOnClickListener(view -> sendRequest());
    }

    /**
     * Uses only the cached GPS fix, as DashboardActivity's "near" item does; without permission or
     * fix nothing is sent.
     */
    private void sendRequest() {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        // Either permission passes this check, though the read below uses only the GPS provider.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "Location permission not granted", Toast.LENGTH_SHORT).show();
            return;
        }

        // No new location is requested, so a device with no cached GPS result sends nothing.
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            Toast.makeText(this, "Unable to get location", Toast.LENGTH_SHORT).show();
            return;
        }

        // Converted on the UI thread so the worker only needs strings. String.valueOf keeps the
        // double as printed, for example -26.3054.
        String latitude = String.valueOf(location.getLatitude());
        String longitude = String.valueOf(location.getLongitude());
        new Thread(() -> {
            String answer = Backend.post("https://api.example/swazilift/requesthandler.php",
                    "driverId", driverId, "userID", userID, "latitude", latitude, "longitude", longitude);
            // The reply is shown as it comes, either the server's text or "Error: " with the
            // reason.
            runOnUiThread(() -> Toast.makeText(LocationActivity.this, answer, Toast.LENGTH_LONG).show());
        }).start();
    }
}
