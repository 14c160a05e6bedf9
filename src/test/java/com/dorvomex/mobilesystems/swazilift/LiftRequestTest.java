/*
 * Tests the lift request flow across both roles: sending from LocationActivity, the driver's
 * notification from NotificationService, accepting on DriverDashboardActivity, and the rider's
 * notification from NotificationService2. Each test sets up its data through the backend, starts
 * the service the login asked for, and waits for notifications on the shadow NotificationManager.
 */
package com.dorvomex.mobilesystems.swazilift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class LiftRequestTest extends BackendTestCase {

    /** Starts the service that the login's MainActivity asked for, with its intent. */
    private static void startService(Class<? extends Service> serviceClass) {
        // Takes the oldest started-service intent not yet consumed, so it must follow the login
        // that started it.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        // Flags 0 and start id 1 stand for a single start.
        Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
    }

    private static List<Notification> notifications() {
        // Every notification posted so far in this test's application.
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private static DriverDashboardActivity driverDashboard(String driverId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DriverDashboardActivity.class).putExtra("driverId", driverId);
        return Robolectric.buildActivity(DriverDashboardActivity.class, intent).setup().get();
    }

    @Test
    public void withoutPermissionOrFixNothingIsSent() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocationActivity.class)
                .putExtra("driverId", "14").putExtra("userID", "1");
        LocationActivity location = Robolectric.buildActivity(LocationActivity.class, intent).setup().get();

        location.findViewById(R.id.Locate).performClick();
        assertEquals("Location permission not granted", ShadowToast.getTextOfLatestToast());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        location.findViewById(R.id.Locate).performClick();
        assertEquals("Unable to get location", ShadowToast.getTextOfLatestToast());
        // Asks the server directly: driver 14 has no queued requests, so neither tap sent
        // anything.
        assertEquals("[]", Backend.get("https://api.example/swazilift/requests.php?driverId=14"));
    }

    @Test
    public void driverIsToldOfARequestOnce() throws Exception {
        setFix(-26.3054, 31.1367);
        // Driver 12 gets rider 2's request before logging in, so the first poll finds it.
        sendRequest("12", "2");
        login("Driver", "thabo", "sedan123");

        startService(NotificationService.class);
        await(() -> notifications().size() == 1);
        Notification notification = notifications().get(0);
        assertEquals("New Request!", notification.extras.getString(Notification.EXTRA_TITLE));
        // The text joins the rider's name with the coordinates set above.
        assertEquals("Ben Shongwe asks for a lift at -26.3054, 31.1367", notification.extras.getString(Notification.EXTRA_TEXT));

        // The next poll, 10 s later, gets nothing new; run it in place to know that it is done
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Moving the looper on ten seconds triggers the next poll; one notification still shows
        // the request is not reported twice.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(1, notifications().size());
    }

    @Test
    public void eachServicePollsOnceHoweverOftenStartedAndStopsWhenDestroyed() throws Exception {
        login("Driver", "thabo", "sedan123");
        AtomicInteger polls = new AtomicInteger();
        // Counts each task handed to the executor, then still runs it.
        ShadowPausedAsyncTask.overrideExecutor(poll -> {
            polls.incrementAndGet();
            poll.run();
        });
        for (Class<? extends Service> serviceClass : List.of(NotificationService.class, NotificationService2.class)) {
            // Reset for each service so each is measured on its own.
            polls.set(0);
            // Started twice, with start ids 1 and 2.
            ServiceController<? extends Service> service = Robolectric.buildService(serviceClass).create().startCommand(0, 1).startCommand(0, 2);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            // Two polls, not four, show that the second start began no second polling chain.
            assertEquals(2, polls.get());

            service.destroy();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            // The count stays put for another ten seconds after destroy, so polling has stopped.
            assertEquals(2, polls.get());
        }
    }

    @Test
    public void driverAcceptsOneOfTwoRequests() throws Exception {
        setFix(-26.3054, 31.1367);
        // Two riders ask driver 13, so the grid starts with two rows.
        sendRequest("13", "1");
        sendRequest("13", "2");

        DriverDashboardActivity dashboard = driverDashboard("13");
        GridView grid = dashboard.findViewById(R.id.driver_grid_view);
        await(() -> grid.getAdapter().getCount() == 2);
        View first = grid.getAdapter().getView(0, null, grid);
        assertEquals("Ann Dlamini", ((TextView) first.findViewById(R.id.tv0)).getText().toString());
        // The place column joins latitude and longitude with a comma, as given to setFix.
        assertEquals("-26.3054, 31.1367", ((TextView) first.findViewById(R.id.tv1)).getText().toString());

        first.findViewById(R.id.btnLoc).performClick();
        // Accepting refetches the list without the accepted request, leaving the other rider's.
        await(() -> grid.getAdapter().getCount() == 1);
        View left = grid.getAdapter().getView(0, null, grid);
        assertEquals("Ben Shongwe", ((TextView) left.findViewById(R.id.tv0)).getText().toString());
    }

    @Test
    public void riderIsToldOfTheAcceptance() throws Exception {
        setFix(-26.3054, 31.1367);
        sendRequest("11", "1");
        DriverDashboardActivity dashboard = driverDashboard("11");
        GridView grid = dashboard.findViewById(R.id.driver_grid_view);
        await(() -> grid.getAdapter().getCount() == 1);
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.btnLoc).performClick();
        // The toast is the accept handler's reply.
        awaitToast("Request accepted");

        // The rider logs in afterwards with a null decider, which starts NotificationService2.
        login(null, "ann", "pass1");
        startService(NotificationService2.class);
        await(() -> notifications().size() == 1);
        Notification notification = notifications().get(0);
        assertEquals("Request Accepted!", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Sipho Nxumalo accepted your request", notification.extras.getString(Notification.EXTRA_TEXT));
        // The acceptance notification also carries a large icon.
        assertNotNull(notification.getLargeIcon());
    }
}
