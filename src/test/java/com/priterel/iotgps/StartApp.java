/*
 * Launches the app as its launcher entry would and prints what a user would see. It resolves the
 * manifest's launcher activity and builds it through resume, then runs queued main-looper work. It
 * grants every permission in the last recorded request and prints the activity started after that.
 */
package com.priterel.iotgps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

/**
 * Starts the app here as a user would (see README): the backend stand-in, then the launcher
 * activity from the manifest; allows the permissions it asks for and prints each screen shown.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Reading PORT initialises TestSupport, whose static block starts the login server and
        // sets WEBDefine.URL before any activity exists. PORT comes from freePort() rather than a
        // constant, so this read does trigger that initialisation.
        System.out.println("Backend stand-in: http://127.0.0.1:" + TestSupport.PORT + "/mobile/");
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity intro = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        System.out.println("Screen: " + intro.getClass().getSimpleName());
        shadowOf(Looper.getMainLooper()).idle();
        // This is null if the activity asked for no permission, and the next line then throws
        // NullPointerException.
        ShadowActivity.PermissionsRequest request = shadowOf(intro).getLastRequestedPermission();
        System.out.println("Asks for: " + Arrays.toString(request.requestedPermissions));
        int[] allowed = new int[request.requestedPermissions.length];
        Arrays.fill(allowed, PackageManager.PERMISSION_GRANTED);
        intro.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, allowed);
        Intent next = shadowOf(intro).getNextStartedActivity();
        System.out.println("Screen: " + next.getComponent().getClassName());
    }
}
