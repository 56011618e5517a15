package com.priterel.iotgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.priterel.iotgps.dialog.Dialogs;
import com.priterel.iotgps.pushservice.FCMPush;
import com.priterel.iotgps.service.DataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;

/** Start (IntroActivity) and push notifications (FCMPush). */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private IntroActivity answerPermissions(Intent intent, int phoneState, int answer) {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(intro).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, answer);
        results[0] = phoneState;
        intro.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return intro;
    }

    @Test
    public void allowedPermissionsOpenLoginWithTheUrl() throws Exception {
        IntroActivity intro = answerPermissions(new Intent(app, IntroActivity.class).putExtra("url", "http://127.0.0.1/push"),
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        assertFalse(DataManager.getRefid(app).isEmpty());
        assertTrue(Arrays.asList(shadowOf(intro).getLastRequestedPermission().requestedPermissions)
                .contains(android.Manifest.permission.POST_NOTIFICATIONS));
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("http://127.0.0.1/push", next.getStringExtra("url"));
        assertTrue(intro.isFinishing());

        Field instance = FirebaseMessaging.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, new FirebaseMessaging() {
            @Override
            public Task<String> getToken() {
                return Tasks.forException(new IOException("no network"));
            }
        });
        try {
            intro = answerPermissions(new Intent(app, IntroActivity.class), PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
            assertEquals(LoginActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        } finally {
            instance.set(null, null);
        }
    }

    @Test
    public void refusedPermissionsAskToOpenSettingsOrLeave() {
        IntroActivity intro = answerPermissions(new Intent(app, IntroActivity.class), PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED);
        Dialogs dialog = (Dialogs) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.per1), ((TextView) dialog.findViewById(R.id.tv_msg)).getText().toString());
        assertEquals(app.getString(R.string.ok2), ((TextView) dialog.findViewById(R.id.btn_ok)).getText().toString());
        assertEquals(app.getString(R.string.cancel2), ((TextView) dialog.findViewById(R.id.btn_cancel)).getText().toString());
        dialog.findViewById(R.id.btn_ok).performClick();
        assertEquals(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS, shadowOf(intro).getNextStartedActivity().getAction());
        assertTrue(intro.isFinishing());

        intro = answerPermissions(new Intent(app, IntroActivity.class), PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertFalse(next != null && Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS.equals(next.getAction()));
        assertTrue(intro.isFinishing());

        intro = answerPermissions(new Intent(app, IntroActivity.class), PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED);
        assertEquals(LoginActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Dialogs plain = new Dialogs(host);
        plain.show();
        plain.findViewById(R.id.btn_cancel).performClick();
        assertFalse(plain.isShowing() || host.isFinishing());
    }

    private Notification onlyNotification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        return shadowOf(manager).getAllNotifications().get(0);
    }

    @Test
    public void testNotiPostsANotification() {
        Robolectric.buildActivity(IntroActivity.class).create().get().testNoti();
        assertEquals(app.getString(R.string.app_name), onlyNotification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void pushMessageNotifiesAndOpensIntroWithTheLatestUrl() {
        for (String url : new String[]{"http://127.0.0.1/zone", "http://127.0.0.1/battery"}) {
            Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("msg", "GPS at " + url).putExtra("url", url);
            Robolectric.buildService(FCMPush.class, message).create().startCommand(0, 1);
        }
        Notification notification = onlyNotification();
        assertEquals("GPS at http://127.0.0.1/battery", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(IntroActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("http://127.0.0.1/battery", tap.getStringExtra("url"));
    }

    @Test
    public void newTokenIsStored() {
        Intent newToken = new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra(FirebaseMessagingService.EXTRA_TOKEN, "token-2");
        Robolectric.buildService(FCMPush.class, newToken).create().startCommand(0, 1);
        assertEquals("token-2", DataManager.getRefid(app));
    }
}
