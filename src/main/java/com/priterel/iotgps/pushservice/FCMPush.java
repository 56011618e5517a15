/*
 * Turns Firebase Cloud Messaging callbacks into app state and notifications. A new registration
 * token is logged and saved through DataManager. An incoming data message has its "msg" and "url"
 * entries shown as one system notification. Tapping that notification starts IntroActivity in a
 * fresh task with the url as an extra. The notification id and the PendingIntent request code are
 * both fixed, so a newer message replaces the one already shown instead of stacking.
 */
package com.priterel.iotgps.pushservice;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.priterel.iotgps.IntroActivity;
import com.priterel.iotgps.R;
import com.priterel.iotgps.service.DataManager;

public class FCMPush extends FirebaseMessagingService {


        private static final String TAG = "FCMPush";

    @Override //토큰 생기거나 변경될 때 호출
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.e(TAG, token);
        // setRefid is static, so getIntance() here only creates the singleton as a side effect;
        // the token is committed to shared preferences under the refid key, where getRefid reads
        // it.
        DataManager.getIntance().setRefid(this,token); // 전역변수 설정 메서드 호출
    }

    @Override //메세지 왔을 때 받는 부분
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.e("remote","remotefcm");
        // 메세지를 확인 ( 마음대로 정해서 넘겨주기 )
        Log.e("메시징 확인 ::",remoteMessage.getData().toString());
        // 메세지를 각각 나눠서 각각 객체변수에 저장
        String msg = remoteMessage.getData().get("msg");
        String url = remoteMessage.getData().get("url");
        sendNotification(msg,url);//알림처리
    }
    private void sendNotification(String msg, String url) {
        // URL 적용해서 보냄
        Intent intent = new Intent(this, IntroActivity.class);
        // IntroActivity receives the url under the "url" extra key; any reader there must use the
        // same key.
        intent.putExtra("url",url);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK); // 기존 Task의 Activity들을 모두 정리
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // 현재 설정된 Activity를 새로운 Task의 시작 Activity로 설정
        //PendingIntent.FLAG_IMMUTABLE : 수정 불가능한 PendingIntent, FLAG_UPDATE_CURRENT : 새 url로 extras 갱신
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // The app name serves as both the channel id and the title; on API 26+ the builder's
        // channel id must match the channel created below or the notification is not shown.
        String channelId = getString(R.string.app_name);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(getNotificationIcon())
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(msg)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        // pendingIntent 설정
                        .setContentIntent(pendingIntent);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Oreo 버전(API 26) 이상부터는 NotificationChannel 요구
        if (android.os.Build.VERSION.SDK_INT
                >= android.os.Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists keeps its current settings, so running
            // this on every message does not reset user choices.
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
        // With the fixed id 0, each new message replaces the previous notification rather than
        // adding another.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    /**
     * Always returns the noti_logo2 drawable as the small icon, whatever the API level.
     */
    private int getNotificationIcon() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
        }
        return R.drawable.noti_logo2;
    }

}
