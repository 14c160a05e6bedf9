/*
 * Shows a driver's pending lift requests in a grid and lets the driver accept one. fetchRequests()
 * loads the JSON array on a worker thread and swaps it into requestList on the UI thread. Each
 * row's button calls acceptRequest(), which posts the acceptance and then calls fetchRequests()
 * again so the grid follows the server. requestList backs the adapter and is only changed on the
 * UI thread.
 */
package com.dorvomex.mobilesystems.swazilift;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the lift requests made to this driver. Accepting one tells its rider through the server,
 * which NotificationService2 polls, and refetches the list.
 */
public class DriverDashboardActivity extends AppCompatActivity {
    /**
     * The adapter holds this same list, so clearing and refilling it here, then notifying, is how
     * the grid changes.
     */
    private final ArrayList<JSONObject> requestList = new ArrayList<>();
    private RequestAdapter requestAdapter;
    String driverId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_dashboard);

        // Null if the extra is missing, in which case the query string carries the text null.
        driverId = getIntent().getStringExtra("driverId");
        GridView requestGridView = findViewById(R.id.driver_grid_view);
        requestAdapter = new RequestAdapter(this, requestList);
        requestGridView.setAdapter(requestAdapter);

        fetchRequests();
    }

    private void fetchRequests() {
        new Thread(() -> {
            try {
                // Runs off the main thread. The body must be a JSON array, otherwise the
                // JSONException ends in an error toast.
                JSONArray requests = new JSONArray(Backend.get("https://api.example/swazilift/requests.php?driverId=" + driverId));
                runOnUiThread(() -> {
                    // Cleared and refilled in one UI-thread block, so the adapter never draws a
                    // half-built list.
                    requestList.clear();
                    for (int i = 0; i < requests.length(); i++) {
                        requestList.add(requests.optJSONObject(i));
                    }
                    // An empty array still empties the grid; the toast only says why.
                    if (requestList.isEmpty()) {
                        Toast.makeText(getApplicationContext(), "No requests yet", Toast.LENGTH_LONG).show();
                    }
                    requestAdapter.notifyDataSetChanged();
                });
            } catch (IOException | JSONException e) {
                // On any failure the previous rows stay as they were.
                runOnUiThread(() -> Toast.makeText(getApplicationContext(), "Error fetching requests: " + e.getMessage(),
                        Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    private void acceptRequest(String userID) {
        new Thread(() -> {
            // post() never throws IOException, so the server's reply or "Error: " text is always
            // toasted and the list always refetched. After an accept the request drops out, and
            // two rows become one.
            String answer = Backend.post("https://api.example/swazilift/accepthandler.php", "driverId", driverId, "userID", userID);
            runOnUiThread(() -> {
                Toast.makeText(getApplicationContext(), answer, Toast.LENGTH_SHORT).show();
                fetchRequests();
            });
        }).start();
    }

    /**
     * One row per request: the rider's name, the place as latitude and longitude, and an accept
     * button.
     */
    public class RequestAdapter extends ArrayAdapter<JSONObject> {

        public RequestAdapter(Context context, List<JSONObject> requests) {
            // Resource 0 is not used, because getView inflates rider_list itself.
            super(context, 0, requests);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            JSONObject request = getItem(position);

            // Recycled rows are reused, so every text and the listener are set again on each bind.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.rider_list, parent, false);
            }

            TextView nameTextView = convertView.findViewById(R.id.tv0);
            TextView placeTextView = convertView.findViewById(R.id.tv1);
            nameTextView.setText(request.optString("name"));
            // Reads the plural keys latitudes and longitudes. A missing key gives an empty string,
            // leaving only ", ".
            placeTextView.setText(request.optString("latitudes") + ", " + request.optString("longitudes"));
            // The lambda captures this bind's request, so a recycled view accepts the request it
            // now shows, not the earlier one.
            convertView.findViewById(R.id.btnLoc).setOnClickListener(view -> acceptRequest(request.optString("userID")));

            return convertView;
        }
    }
}
