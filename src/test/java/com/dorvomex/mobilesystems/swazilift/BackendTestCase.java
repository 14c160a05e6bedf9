/*
 * Base for the app's Robolectric tests. Before each test it starts a BackendServer on a free port
 * and points swazilift.server at it; after each test it stops the server and clears the property.
 * Its static helpers drive the app as a user would: await() and awaitToast() pump the main looper
 * until worker threads have posted their results, and login(), setFix() and sendRequest() build
 * the state that later steps rely on.
 */
package com.dorvomex.mobilesystems.swazilift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs each test against its own backend replacement on a free port, named by the server
 * setting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTestCase {
    BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        // Port 0 lets the system choose a free port. Each test gets a new server built from the
        // same data file, whose path is relative to the working directory.
        backend = new BackendServer(0, Path.of("stubs/server/backend/data.tsv"));
        System.setProperty("swazilift.server", "http://127.0.0.1:" + backend.port());
    }

    @After
    public void stopBackend() {
        backend.stop();
        // Cleared so Backend.url returns URLs unchanged once this test is over.
        System.clearProperty("swazilift.server");
    }

    /** Runs the main looper until the app's background work makes the condition true. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Ten seconds of wall time, not looper time, since the app's work runs on real threads.
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            // Runs the runOnUiThread callbacks that worker threads have posted so far.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Fails the test once the deadline has passed with the condition still false.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Gives the worker threads time to progress between checks.
            Thread.sleep(10);
        }
    }

    static void awaitToast(String text) throws InterruptedException {
        // Only the latest toast counts, so a later toast can hide the one being awaited.
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Logs in on MainActivity and returns the intent of the dashboard that it starts. */
    static Intent login(String decider, String username, String password) throws InterruptedException {
        // A null decider is passed on as it is.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("decider", decider)).setup().get();
        ((EditText) main.findViewById(R.id.username)).setText(username);
        ((EditText) main.findViewById(R.id.password)).setText(password);
        main.findViewById(R.id.login).performClick();
        // peek leaves the intent in place, so getNextStartedActivity below can still return it.
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }

    /** Gives the app the location permission and a last known GPS fix. */
    static void setFix(double latitude, double longitude) {
        // Only fine location is granted, which is enough for the app's fine-or-coarse check.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** Sends a lift request from LocationActivity, as a dashboard row's request button opens it. */
    static void sendRequest(String driverId, String userID) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocationActivity.class)
                .putExtra("driverId", driverId).putExtra("userID", userID);
        LocationActivity location = Robolectric.buildActivity(LocationActivity.class, intent).setup().get();
        location.findViewById(R.id.Locate).performClick();
        awaitToast("Request sent");
        // Reset so that a later awaitToast for the same text cannot match this toast.
        ShadowToast.reset();
    }

    static String readFile(String name) throws Exception {
        // getFileStreamPath resolves the name, such as driverId.txt, in the app's private files
        // directory. A missing file throws.
        return new String(java.nio.file.Files.readAllBytes(RuntimeEnvironment.getApplication().getFileStreamPath(name).toPath()));
    }

    static void assertStarted(Intent intent, Class<?> activity) {
        // Compares class names, as the component holds them.
        assertEquals(activity.getName(), intent.getComponent().getClassName());
    }
}
