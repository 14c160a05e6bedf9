/*
 * Routes every HTTP call the app makes. url() moves a URL onto the configured server. post() sends
 * a form and turns any IOException into "Error: " text, while get() lets the IOException reach its
 * caller. Both share read(), which joins the body lines and always disconnects.
 */
package com.dorvomex.mobilesystems.swazilift;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The one place that reads the server setting. The system property swazilift.server, e.g.
 * http://127.0.0.1:8080, replaces the scheme and host of every URL the app calls; unset, the
 * URLs stay as the code writes them.
 */
final class Backend {
    private Backend() {}

    static String url(String url) {
        String server = System.getProperty("swazilift.server");
        // The property is read on every call, so a change takes effect at the next request. The
        // kept part starts at the first '/' after "//": a URL ending in
        // /swazilift/requests.php?driverId=7 keeps that path and query on the configured server. A
        // URL with no '/' after its host makes substring(-1) throw.
        return server == null ? url : server + url.substring(url.indexOf('/', url.indexOf("//") + 2));
    }

    /**
     * Posts the name and value pairs as a form and returns the body with line breaks dropped, or
     * "Error: " and the reason, as MainActivity's login does.
     */
    static String post(String url, String... pairs) {
        try {
            StringBuilder form = new StringBuilder();
            // Pairs alternate name and value, and only values are URL-encoded. An odd count reads
            // past the array end and throws ArrayIndexOutOfBoundsException, which is not caught
            // here.
            for (int i = 0; i < pairs.length; i += 2) {
                form.append(i == 0 ? "" : "&").append(pairs[i]).append('=')
                        .append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url(url)).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream outputStream = connection.getOutputStream();
            outputStream.write(form.toString().getBytes());
            outputStream.close();
            return read(connection);
        } catch (IOException e) {
            // HttpURLConnection also throws IOException when the body of an HTTP error status is
            // read, so those statuses become "Error: " text too.
            return "Error: " + e.getMessage();
        }
    }

    static String get(String url) throws IOException {
        return read((HttpURLConnection) new URL(url(url)).openConnection());
    }

    /**
     * Lines are appended with no separator, so a multi-line body arrives as one string. The
     * disconnect runs even when reading fails.
     */
    private static String read(HttpURLConnection connection) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            return response.toString();
        } finally {
            connection.disconnect();
        }
    }
}
