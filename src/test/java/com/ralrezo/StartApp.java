/*
 * The launcher intent is resolved through the package manager and its activity is built with
 * Robolectric. If that start launched another activity, it is treated as the permission prompt: it
 * is built, all four permissions are granted and a granted result is delivered to it. The main
 * activity then resumes and the looper drains. Last, the screen's title, its visible non-empty
 * texts and the latest toast are printed.
 */
package com.ralrezo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app in its host, Robolectric: launches the manifest's launcher activity, answers the
 * permission prompt as a user tapping Allow, and prints what the screen then shows.
 * Run it with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * The same four permissions that setUpDevice grants.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS};

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The activity class comes from the launch intent's component, so no screen is named here.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        Activity main = controller.get();

        // The permission prompt: Dexter's own activity, answered Allow for each permission.
        Intent prompt = shadowOf(app).getNextStartedActivity();
        // Null means the launch started no other activity, and the screen is printed as it is.
        if (prompt != null) {
            // Pausing the main activity first lets the later resume run its onResume, as on a
            // device where the prompt covers it.
            controller.pause();
            Activity dexter = Robolectric.buildActivity(
                    Class.forName(prompt.getComponent().getClassName()).asSubclass(Activity.class), prompt).setup().get();
            // Granting on the shadow application makes later permission checks pass;
            // onRequestPermissionsResult only delivers the answer to the prompt.
            shadowOf(app).grantPermissions(PERMISSIONS);
            int[] granted = new int[PERMISSIONS.length];
            // One PERMISSION_GRANTED for each requested permission, in the same order.
            java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            dexter.onRequestPermissionsResult(42, PERMISSIONS, granted);
            dexter.finish();
            controller.resume();
            shadowOf(Looper.getMainLooper()).idle();
        }

        System.out.println("Screen: " + main.getClass().getSimpleName() + ", title: " + main.getTitle());
        print(main.getWindow().getDecorView());
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
    }

    /**
     * Walks the view tree depth first and prints each visible TextView with text, buttons
     * included; a group that is not visible hides its whole subtree.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
