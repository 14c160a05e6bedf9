/*
 * Tests the rider's driver list: the full list, the vehicle-type and distance filters alone and
 * together, the exit item, dialing a phone, and the request button that leads to LocationActivity.
 * Each test opens the dashboard with open(), which waits for all four drivers of the data file.
 * The tests then press menu items and rows through Robolectric shadows.
 */
package com.dorvomex.mobilesystems.swazilift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class DashboardActivityTest extends BackendTestCase {
    private DashboardActivity dashboard;
    private GridView grid;

    /** Opens the rider's dashboard as a rider login does, once the full list is in. */
    private void open() throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DashboardActivity.class).putExtra("userID", "1");
        dashboard = Robolectric.buildActivity(DashboardActivity.class, intent).setup().get();
        grid = dashboard.findViewById(R.id.driver_grid_view);
        // Loading is asynchronous, so tests start only once the count reaches four; checking
        // earlier would race the load.
        await(() -> grid.getAdapter().getCount() == 4);
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Items are DashboardActivity.Driver objects, read here by name in list order.
            names.add(((DashboardActivity.Driver) grid.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    private View row(int position) {
        // A null convertView makes the adapter inflate a fresh row, so each call shows the item's
        // current data.
        return grid.getAdapter().getView(position, null, grid);
    }

    private void chooseType(String type) {
        shadowOf(dashboard).clickMenuItem(R.id.vtype);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's custom view holds the radio group as its first child, and every child is
        // cast to RadioButton.
        ViewGroup radioGroup = (ViewGroup) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        for (int i = 0; i < radioGroup.getChildCount(); i++) {
            RadioButton radioButton = (RadioButton) radioGroup.getChildAt(i);
            // The label must match exactly; with no match, no button is clicked.
            if (radioButton.getText().toString().equals(type)) {
                radioButton.performClick();
            }
        }
        // The choice applies only when the positive button is pressed.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void listsEveryDriver() throws Exception {
        open();

        assertEquals(List.of("Sipho", "Thabo", "Nomsa", "Lwazi"), names());
        View first = row(0);
        assertEquals("Sipho", ((TextView) first.findViewById(R.id.driver_name_text_view)).getText().toString());
        // The first row's location view shows the vehicle type.
        assertEquals("Van", ((TextView) first.findViewById(R.id.driver_location_text_view)).getText().toString());
        assertEquals("76011111", ((TextView) first.findViewById(R.id.driver_phone1_text_view)).getText().toString());
    }

    @Test
    public void vehicleTypeKeepsOnlyThatType() throws Exception {
        open();

        chooseType("Van");
        // Filtering to Van leaves two of the four drivers.
        await(() -> grid.getAdapter().getCount() == 2);
        assertEquals(List.of("Sipho", "Nomsa"), names());

        chooseType("Hatchback");
        // A type with no drivers empties the grid and toasts, rather than keeping the old rows.
        awaitToast("No drivers got");
        assertEquals(0, grid.getAdapter().getCount());
    }

    @Test
    public void nearKeepsDriversWithinFiveKilometresOfTheType() throws Exception {
        open();
        // Without the permission the screen asks for it
        assertEquals(123, shadowOf(dashboard).getLastRequestedPermission().requestCode);

        setFix(-26.3054, 31.1367);
        shadowOf(dashboard).clickMenuItem(R.id.near);
        // From these coordinates, two drivers are within the five-kilometre reach.
        await(() -> grid.getAdapter().getCount() == 2);
        assertEquals(List.of("Sipho", "Thabo"), names());

        chooseType("Van");
        // The filters combine: near kept two drivers, and Van keeps one of those.
        await(() -> grid.getAdapter().getCount() == 1);
        assertEquals(List.of("Sipho"), names());
    }

    @Test
    public void nearWithoutAFixKeepsTheList() throws Exception {
        open();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        shadowOf(dashboard).clickMenuItem(R.id.near);
        // There is no await, because without a location the toast comes synchronously and all four
        // rows stay.
        assertEquals("Unable to get location", ShadowToast.getTextOfLatestToast());
        assertEquals(4, grid.getAdapter().getCount());
    }

    @Test
    public void exitClosesTheScreen() throws Exception {
        open();
        shadowOf(dashboard).clickMenuItem(R.id.exit);
        // The exit item finishes the dashboard.
        assertTrue(dashboard.isFinishing());
    }

    @Test
    public void tappingAPhoneOpensTheDialer() throws Exception {
        open();
        row(1).findViewById(R.id.driver_phone1_text_view).performClick();

        Intent dial = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dialer gets the row's number with the +268 prefix, so 76022222 becomes tel:+268
        // 76022222.
        assertEquals("tel:+268 76022222", dial.getDataString());
    }

    @Test
    public void requestButtonSendsTheRiderFixFromLocationActivity() throws Exception {
        open();
        row(0).findViewById(R.id.driver_request).performClick();
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        assertStarted(intent, LocationActivity.class);
        // The first row's driver id and the dashboard's own userID are handed on as extras.
        assertEquals("11", intent.getStringExtra("driverId"));
        assertEquals("1", intent.getStringExtra("userID"));

        setFix(-26.3054, 31.1367);
        LocationActivity location = Robolectric.buildActivity(LocationActivity.class, intent).setup().get();
        // The same intent then sends the request, and the test waits for the server's "Request
        // sent" reply.
        location.findViewById(R.id.Locate).performClick();
        awaitToast("Request sent");
    }
}
