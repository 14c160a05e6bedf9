/*
 * Polls the server every ten seconds for a rider's pending notices and posts each one as a system
 * notification on the rider channel. onStartCommand reads the numeric ID from driverId.txt, where
 * MainActivity also writes the rider ID after a rider logs in, and starts one
 * NotificationCheckTask. Each task fetches a JSON array in the background, shows one notification
 * per element on the main thread, and then posts the next task to the handler while polling is
 * true. onDestroy clears the flag and the pending post, which ends the chain.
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

    public class NotificationService2 extends Service {
        private static final String CHANNEL_ID = "rider_notifications";
        /**
         * The ID is appended after the query parameter, so ID 7 produces a URL ending in userID=7.
         */
        private static final String GET_NOTIFICATIONS_URL = "https://api.example/swazilift/notifications2.php?userID=";

        /**
         * showNotification uses the counter and then increments it, so new notices do not replace
         * earlier ones during this service's life. The counter starts again at 1 when the service
         * is created again.
         */
        private int notificationIdCounter = 1; // Counter to increment notification ID
        /**
         * -1 means no ID has been read yet. A failed read on a later start keeps the last parsed
         * value.
         */
        private int userID = -1; // Initialize rider Id with the default value

        /**
         * Built during construction on the main thread, so the delayed lambda runs there and
         * executes the next task from that thread.
         */
        private final Handler handler = new Handler();
        /**
         * Ensures at most one poll chain runs, so repeated starts do not multiply requests or
         * duplicate notifications.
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
            Log.d("NotificationService2", "onStartCommand called");

            try {
                // Read the rider ID from the internal storage file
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

                // Parse the rider ID from the content
                userID = Integer.parseInt(builder.toString());
            } catch (IOException | NumberFormatException e) {
                e.printStackTrace();
                Log.e("NotificationService2", "Error reading driver ID.");
            }

            // Without an ID, no polling starts, although the service remains sticky.
            if (userID != -1) {
                // One poll chain per service; a further start only reads the ID again
                if (!polling) {
                    polling = true;
                    new NotificationCheckTask().execute(GET_NOTIFICATIONS_URL + userID);
                }
            } else {
                Log.e("NotificationService2", "Rider ID not found in Intent");
            }

            // A restart by the system may pass a null intent, which is harmless because the ID is
            // taken from the file.
            return START_STICKY;
        }


        /**
         * Runs in onCreate, so the rider channel exists before showNotification posts to it.
         */
        private void createNotificationChannel() {
            CharSequence name = "Rider Notifications";
            String description = "Notifications for riders";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

        /**
         * A blank, badly encoded or non-image value in imageBase64 leaves out the large icon; it
         * does not stop the notification.
         */
        private void showNotification(String requestMessage, String imageBase64) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.mipmap.icon)
                    .setContentTitle("Request Accepted!")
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
                    Log.e("NotificationService2", "Error decoding image: " + e.getMessage());
                }
            }

            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.notify(notificationIdCounter++, builder.build());
        }



        @Override
        public void onDestroy() {
            // Ends the poll chain; the next start begins a new one
            polling = false;
            // Removes the queued next poll. A request already running still ends in onPostExecute,
            // which sees polling as false and stops.
            handler.removeCallbacksAndMessages(null);
            super.onDestroy();
        }

        @Override
        public IBinder onBind(Intent intent) {
            // The service is only started, never bound.
            return null;
        }

        /**
         * A new instance is needed for every poll because an AsyncTask cannot be executed twice.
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
                // On null, no notifications are shown, but the reschedule below still runs, so
                // polling continues after a failed fetch.
                if (notifications != null) {
                    for (int i = 0; i < notifications.length(); i++) {
                        try {
                            JSONObject notification = notifications.getJSONObject(i);
                            String message = notification.getString("message");
                            // If an element lacks message or image, getString throws and only that
                            // element is skipped.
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
                    // The delay runs from the end of the previous poll, so the actual spacing is
                    // ten seconds plus the request time.
                    handler.postDelayed(() -> new NotificationCheckTask().execute(GET_NOTIFICATIONS_URL + userID), 10000);
                }
            }
        }
    }
