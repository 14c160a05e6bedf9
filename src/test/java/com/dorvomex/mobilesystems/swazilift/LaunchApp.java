/*
 * Starts MainActivity with the package's launch intent and prints every visible text view, depth
 * first, to standard output.
 */
package com.dorvomex.mobilesystems.swazilift;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example, not part of the test run: starts the app in its host, Robolectric, as the
 * launcher does, and prints what the screen shows. -Dswazilift.server points it at the backend.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() {
        Application app = RuntimeEnvironment.getApplication();
        // Resolved from the manifest's launcher entry. If there is none it is null, and
        // getComponent below throws.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // With the property unset, this prints the argument unchanged.
        System.out.println("Backend: " + Backend.url("https://api.example/"));
        System.out.println("Launching " + launcher.getComponent().getClassName());
        // MainActivity is built directly; the printed launcher name only reports which activity
        // the manifest would start.
        print(Robolectric.buildActivity(MainActivity.class, launcher).setup().get().findViewById(android.R.id.content));
    }

    private static void print(View view) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            TextView text = (TextView) view;
            // A view with empty text prints its hint in brackets, so blank fields still show their
            // label.
            System.out.println(view.getClass().getSimpleName() + ": " + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        }
        // Children are visited even when their group is hidden; only text views are filtered by
        // visibility.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
