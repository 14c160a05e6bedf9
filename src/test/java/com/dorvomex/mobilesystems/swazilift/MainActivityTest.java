/*
 * Tests the login and sign-up screens against the backend. It covers the field checks made before
 * anything is sent, where each role's login leads and which service it starts, and the stored id
 * and credentials. It also covers refused and failed logins, and a driver who signs up and then
 * logs in.
 */
package com.dorvomex.mobilesystems.swazilift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends BackendTestCase {

    /**
     * Sets an EditText's text by view id, as typing would.
     */
    private static void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void emptyFieldGetsItsErrorAndNothingIsSent() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        EditText username = main.findViewById(R.id.username);
        EditText password = main.findViewById(R.id.password);

        main.findViewById(R.id.login).performClick();
        // Only the first empty field gets an error; the error names it in lower case, while the
        // toast capitalises it.
        assertEquals("Why leave username empty?", username.getError().toString());
        assertNull(password.getError());
        assertEquals("Username can't be empty", ShadowToast.getTextOfLatestToast());

        username.setText("ann");
        main.findViewById(R.id.login).performClick();
        assertEquals("Password can't be empty", ShadowToast.getTextOfLatestToast());
        // No dialog and no started activity show that the login stopped at the check.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void riderLoginOpensDashboardAndStartsRiderService() throws Exception {
        // A null decider logs in as a rider.
        Intent dashboard = login(null, "ann", "pass1");

        assertStarted(dashboard, DashboardActivity.class);
        assertEquals("1", dashboard.getStringExtra("userID"));
        assertEquals("Welcome To Swazilift", ShadowToast.getTextOfLatestToast());
        // driverId.txt holds the logged-in id for riders too, here rider 1.
        assertEquals("1", readFile("driverId.txt"));
        // A rider login starts NotificationService2.
        assertEquals(NotificationService2.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void driverLoginOpensDriverDashboardAndStartsDriverService() throws Exception {
        Intent dashboard = login("Driver", "sipho", "van123");

        assertStarted(dashboard, DriverDashboardActivity.class);
        // This driver's id, 11, is passed as driverId and stored in the same file.
        assertEquals("11", dashboard.getStringExtra("driverId"));
        assertEquals("11", readFile("driverId.txt"));
        assertEquals(NotificationService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void riderLogsInWhereADriverLoggedInBefore() throws Exception {
        login("Driver", "sipho", "van123");

        // A later login with decider Rider opens the rider dashboard, so the earlier driver login
        // does not carry over.
        assertStarted(login("Rider", "ann", "pass1"), DashboardActivity.class);
    }

    @Test
    public void refusedLoginShowsTheErrorText() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        type(main, R.id.username, "ann");
        type(main, R.id.password, "wrong");
        main.findViewById(R.id.login).performClick();
        // A wrong password brings the server's refusal text as a toast.
        awaitToast("Unable to find you on our database");

        // Port 1 is expected to refuse the connection, so post() returns "Error: " text.
        System.setProperty("swazilift.server", "http://127.0.0.1:1");
        try {
            main.findViewById(R.id.login).performClick();
            await(() -> ShadowToast.getTextOfLatestToast().startsWith("Error: "));
        } finally {
            // Restored in finally, so the rest of the test reaches this test's server again.
            System.setProperty("swazilift.server", "http://127.0.0.1:" + backend.port());
        }
        // The failed login's toast ends with the same words as the refusal text.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(" to find you on our database"));
        // Neither attempt opened a screen.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void successfulLoginIsFilledInNextTime() throws Exception {
        login(null, "ben", "pass2");

        // A fresh login screen shows the last successful username and password.
        MainActivity next = Robolectric.setupActivity(MainActivity.class);
        assertEquals("ben", ((EditText) next.findViewById(R.id.username)).getText().toString());
        assertEquals("pass2", ((EditText) next.findViewById(R.id.password)).getText().toString());
    }

    @Test
    public void driverSignsUpFromTheLoginScreenAndLogsIn() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Tapping tv2 opens sign-up.
        main.findViewById(R.id.tv2).performClick();
        Intent signUpIntent = shadowOf(main).getNextStartedActivity();
        assertStarted(signUpIntent, SignUpActivity.class);

        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class, signUpIntent).setup().get();
        type(signUp, R.id.name, "Zodwa");
        type(signUp, R.id.surname, "Khumalo");
        type(signUp, R.id.phone, "76055555");
        type(signUp, R.id.username, "zodwa");
        type(signUp, R.id.password, "secret");
        ((RadioButton) signUp.findViewById(R.id.Driver)).setChecked(true);
        signUp.findViewById(R.id.signUp).performClick();
        // Sign-up posts on a worker thread, so the test waits for the next screen.
        await(() -> shadowOf(signUp).peekNextStartedActivity() != null);
        Intent mainIntent = shadowOf(signUp).getNextStartedActivity();
        assertEquals("Driver", mainIntent.getStringExtra("decider"));

        // The decider from sign-up is passed to login, which then opens the driver dashboard.
        Intent dashboard = login(mainIntent.getStringExtra("decider"), "zodwa", "secret");
        assertStarted(dashboard, DriverDashboardActivity.class);

        // The same username again is refused with the server's text
        signUp.findViewById(R.id.signUp).performClick();
        // Tapping again on the still-filled screen sends the same username. The reply is not
        // "Success", so it is toasted.
        awaitToast("Username zodwa is taken");
    }

    @Test
    public void signUpWithAnEmptyFieldSendsNothing() {
        SignUpActivity signUp = Robolectric.setupActivity(SignUpActivity.class);
        type(signUp, R.id.name, "Zodwa");
        signUp.findViewById(R.id.signUp).performClick();

        // Name is filled, so surname, the next field, is the one marked.
        assertEquals("Why leave this empty?", ((EditText) signUp.findViewById(R.id.surname)).getError().toString());
        assertEquals("Surname can't be empty", ShadowToast.getTextOfLatestToast());
        // Nothing is started, because the check returns before posting.
        assertNull(shadowOf(signUp).getNextStartedActivity());
    }
}
