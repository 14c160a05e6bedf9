/*
 * Polls the server every ten seconds for a driver's pending notices and posts each one as a system
 * notification on the driver channel. onStartCommand reads the numeric ID from driverId.txt, which
 * MainActivity writes after a driver logs in, and starts one NotificationCheckTask. Each task
 * fetches a JSON array in the background, shows one notification per element in onPostExecute, and
 * then posts the next task to the handler while polling is true. onDestroy clears the flag and the
 * pending post, which ends the chain.
 */
package com.dorvomex.mobilesystems.swazilift;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

    public class NotificationService extends Service {
        private static final String CHANNEL_ID = "driver_notifications";
        /**
         * The ID is appended after the query parameter, so ID 42 produces a URL ending in
         * driverId=42.
         */
        private static final String GET_NOTIFICATIONS_URL = "https://api.example/swazilift/notifications.php?driverId=";

        /**
         * showNotification uses the counter and then increments it, so each notice gets its own ID
         * (1, 2, 3…) and does not replace an earlier one. The counter starts again at 1 when the
         * service is created again.
         */
        private int notificationIdCounter = 1; // Counter to increment notification ID
        /**
         * -1 means no ID has been read yet. A later failed read keeps the last parsed value.
         */
        private int driverId = -1; // Initialize driverId with the default value

        /**
         * Created while the service is constructed, on the main thread, so the delayed lambda also
         * calls execute on that thread.
         */
        private final Handler handler = new Handler();
        /**
         * Stops a repeated start from launching a second chain, which would poll twice as often
         * and post duplicate notifications.
         */
        private boolean polling = false; // True while a poll chain runs

        @Override
        public void onCreate() {
            super.onCreate();
            createNotificationChannel();
            Log.d("NotificationService", "onCreate called");
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            Log.d("NotificationService", "onStartCommand called");

            try {
                // Read the driver ID from the internal storage file
                FileInputStream fileInputStream = openFileInput("driverId.txt");
                InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                StringBuilder builder = new StringBuilder();
                String line;

                while ((line = bufferedReader.readLine()) != null) {
                    builder.append(line);
                }

                // Close the streams
                fileInputStream.close();

                // Parse the driver ID from the content
                driverId = Integer.parseInt(builder.toString());
            } catch (IOException | NumberFormatException e) {
                e.printStackTrace();
                Log.e("NotificationService", "Error reading driver ID.");
            }

            // With no ID, polling does not start, but the service still stays sticky.
            if (driverId != -1) {
                // One poll chain per service; a further start only reads the ID again
                if (!polling) {
                    polling = true;
                    new NotificationCheckTask().execute(GET_NOTIFICATIONS_URL + driverId);
                }
            } else {
                Log.e("NotificationService", "Driver ID not found in Intent");
            }

            // A restart by the system may pass a null intent. That is harmless because the ID
            // comes from the file.
            return START_STICKY;
        }


        /**
         * Called from onCreate, so the channel exists before any notify call uses CHANNEL_ID.
         */
        private void createNotificationChannel() {
            CharSequence name = "Driver Notifications";
            String description = "Notifications for driver requests";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

        /**
         * When the image field is empty, fails to decode, or is not a valid bitmap
         * (decodeByteArray returns null), the notification is still posted, just without a large
         * icon.
         */
        private void showNotification(String requestMessage, String imageBase64) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.mipmap.icon)
                    .setContentTitle("New Request!")
                    .setContentText(requestMessage)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT);

            // Check if imageBase64 is not null or empty before decoding
            if (imageBase64 != null && !imageBase64.isEmpty()) {
                try {
                    byte[] imageData = Base64.decode(imageBase64, Base64.DEFAULT);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                    if (bitmap != null) {
                        builder.setLargeIcon(bitmap);
                    }
                } catch (IllegalArgumentException e) {
                    Log.e("NotificationService", "Error decoding image: " + e.getMessage());
                }
            }

            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.notify(notificationIdCounter++, builder.build());
        }



        @Override
        public void onDestroy() {
            // Ends the poll chain; the next start begins a new one
            polling = false;
            // Passing null drops every pending post, including the queued next poll. A task
            // already in flight still reaches onPostExecute, but it sees polling as false and does
            // not schedule another.
            handler.removeCallbacksAndMessages(null);
            super.onDestroy();
        }

        @Override
        public IBinder onBind(Intent intent) {
            // The service is only started, never bound.
            return null;
        }

        /**
         * An AsyncTask instance can run only once, so each poll creates a new instance.
         */
        private class NotificationCheckTask extends AsyncTask<String, Void, JSONArray> {

            @Override
            protected JSONArray doInBackground(String... params) {
                String urlString = params[0];
                try {
                    // The address is passed through Backend.url before it is opened.
                    URL url = new URL(Backend.url(urlString));
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                    try {
                        InputStream inputStream = connection.getInputStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                        StringBuilder result = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            result.append(line).append("\n");
                        }

                        // Parse the JSON data
                        return new JSONArray(result.toString());
                    } finally {
                        connection.disconnect();
                    }
                } catch (IOException | JSONException e) {
                    Log.e("NotificationCheckTask", "Error fetching/parsing data: " + e.getMessage());
                    return null;
                }
            }

            @Override
            protected void onPostExecute(JSONArray notifications) {
                // A null result shows nothing, but the next poll is still scheduled below, so one
                // failed fetch does not end polling.
                if (notifications != null) {
                    for (int i = 0; i < notifications.length(); i++) {
                        try {
                            JSONObject notification = notifications.getJSONObject(i);
                            String message = notification.getString("message");
                            // A missing message or image key throws, which skips only that
                            // element; the remaining elements are still shown.
                            String imageString = notification.getString("image");

                            // Display the notification
                            showNotification(message, imageString);
                        } catch (JSONException e) {
                            Log.e("NotificationCheckTask", "Error parsing JSON: " + e.getMessage());
                        }
                    }
                }

                // Schedule the next notification check after 10 seconds
                if (polling) {
                    // The 10000 ms delay counts from the end of the previous poll, so polls are
                    // spaced by ten seconds plus the request time.
                    handler.postDelayed(() -> new NotificationCheckTask().execute(GET_NOTIFICATIONS_URL + driverId), 10000);
                }
            }
        }
    }
