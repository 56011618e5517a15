/*
 * Startup screen that first fetches the Firebase Cloud Messaging registration token and stores it
 * through DataManager. It then requests the runtime permissions that match the device's Android
 * version, and opens LoginActivity once the permission result allows it. Any "url" extra this
 * activity received is passed on to LoginActivity. The handled flag lets one permission outcome
 * lead to either the login screen or the settings dialog, never both and never twice. testNoti
 * builds a local notification that opens LoginActivity.
 */
package com.priterel.iotgps;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.priterel.iotgps.dialog.Dialogs;
import com.priterel.iotgps.service.DataManager;

public class IntroActivity extends AppCompatActivity {
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult to
     * recognise the answer.
     */
    private final int MY_PERMISSION_REQUEST_MANDATORY = 100;
    Handler handler = new Handler();
    /**
     * Opens LoginActivity and closes this screen; onDestroy removes any pending post of it from
     * handler.
     */
    Runnable loginRunnable = new Runnable(){
        public void run(){
            Intent intent = new Intent(IntroActivity.this, LoginActivity.class);
            startActivity(intent);
            finish();
        }
    };
    /**
     * Starts empty, so onCreate takes the token-fetch branch; it holds the FCM token after a
     * successful fetch.
     */
    String token = "";
    /**
     * Set once the result has opened login or shown the settings dialog, so later loop steps and
     * later results do nothing more.
     */
    boolean handled = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        Log.e("token", token);
        if(token.equals(""))
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(@NonNull Task<String> task) {
                    // The permission step below runs whether or not the fetch succeeded; on
                    // failure no refid is stored here.
                    if (!task.isSuccessful()) {
                        Log.w("FIREBASE", "Fetching FCM registration token failed", task.getException());
                    } else {
                        // Get new FCM registration token
                        token = task.getResult();
                        DataManager.setRefid(IntroActivity.this, token);
                        Log.e("tokenfcm", token);
                    }
                    // API 33 and up adds POST_NOTIFICATIONS, 31–32 add Bluetooth scan and connect,
                    // 23–30 use the base set, and older devices, which have no runtime
                    // permissions, go straight to login.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // 안드로이드 13 이상
                        checkPermission(MANDATORY_PERMISSIONS3);
                    }else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) { // 안드로이드 12
                        checkPermission(MANDATORY_PERMISSIONS2);
                    }
                    else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        checkPermission(MANDATORY_PERMISSIONS);
                    }
                    else {
                        setLoginMove();
                    }
                }
            });
        else{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // 안드로이드 13 이상
                checkPermission(MANDATORY_PERMISSIONS3);
            }else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) { // 안드로이드 12
                checkPermission(MANDATORY_PERMISSIONS2);
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                checkPermission(MANDATORY_PERMISSIONS);
            }
            else {
                setLoginMove();
            }
        }
    }
    /**
     * Positions matter: onRequestPermissionsResult reads grantResults[1], [2] and [3], here fine
     * location, coarse location and storage, but in the two longer sets Bluetooth scan, Bluetooth
     * connect and fine location.
     */
    public static final String[] MANDATORY_PERMISSIONS = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    public static final String[] MANDATORY_PERMISSIONS2 = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    public static final String[] MANDATORY_PERMISSIONS3 = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.POST_NOTIFICATIONS
    };

    /**
     * Asks for the whole set in one request; the answer comes back to onRequestPermissionsResult
     * with the same request code.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void checkPermission(String[] strings) {
        requestPermissions(strings, MY_PERMISSION_REQUEST_MANDATORY);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode , String[] permissions, int[] grantResults)
    {
        if (requestCode == MY_PERMISSION_REQUEST_MANDATORY) {
            // A granted entry opens login only if entry 1 is also granted; a denied entry shows
            // the dialog only if entry 1, 2 or 3 is denied. Example on API 33: phone state and
            // Bluetooth scan granted opens login at i = 0; phone state granted but scan denied
            // skips login at i = 0, then shows the dialog at i = 1.
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    if(grantResults[1] == PackageManager.PERMISSION_GRANTED && handled == false) {
                        setLoginMove();
                        handled = true;
                    }
                    Log.i("Per", "Permission[" + permissions[i] + "] = PERMISSION_GRANTED");
                } else {
                    if(handled == false){
                        if(grantResults[2] == PackageManager.PERMISSION_DENIED || grantResults[3] == PackageManager.PERMISSION_DENIED || grantResults[1] == PackageManager.PERMISSION_DENIED) {
                            Dialogs dialogs = new Dialogs(this);
                            dialogs.setType(Dialogs.PERMISSION1);
                            // Opens the system app-management settings list and closes this
                            // screen, so login is not reached from this path.
                            dialogs.setPositiveButton(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                                    startActivity(intent);
                                    finish();
                                }
                            });
                            dialogs.show();
                            handled = true;
                        }
                        Log.i("Per", "permission[" + permissions[i] + "] always deny");
                    }
                }
            }
        }
    }

    /**
     * Copies an incoming "url" extra unchanged for LoginActivity, which stores it in DataManager;
     * this screen finishes so Back does not return to it.
     */
    public void setLoginMove(){
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if(getIntent().getStringExtra("url") != null){
            intent.putExtra("url", getIntent().getStringExtra("url"));
        }
        startActivity(intent);
        finish();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        handler.removeCallbacks(loginRunnable);
    }

    /**
     * Uses notification id 0, so a repeat call replaces the earlier one; tapping opens
     * LoginActivity in a cleared new task and autoCancel dismisses it.
     */
    public void testNoti(){
        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE);

        // The app name serves as the channel id, so the builder and the channel below must use
        // this same string.
        String id = getString(R.string.app_name);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);


        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, id)
                        .setSmallIcon(getNotificationIcon())
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText("테스트")
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setColor(Color.RED)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

// Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(id,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        notificationManager.notify(0 , notificationBuilder.build());
    }

    /**
     * Returns the same drawable on every API level.
     */
    private int getNotificationIcon() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
        }
        return R.drawable.noti_logo2;
    }
}
