/*
 * Receives Firebase push messages and turns app data payloads into notifications. Marketing Cloud
 * pushes go to that SDK once it is ready. Any other push with a data map has its target ids picked
 * from preferred keys with fallbacks, is posted as a notification, and is then saved through the
 * database helper. sendNotification chooses an image layout when an image URL is given, otherwise
 * a text layout, and both open UpdateConfigActivity with the same five extras. New tokens are
 * written to preferences through GCMHelper.storeRegistrationId.
 */
package com.calrenix.myfami.gcm;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.salesforce.marketingcloud.MarketingCloudSdk;
import com.salesforce.marketingcloud.messages.push.PushMessageManager;
import com.calrenix.myfami.R;
import com.calrenix.myfami.UpdateConfigActivity;
import com.calrenix.myfami.db.MyFamiDBHelper;

import datetime.util.StringUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import tw.com.belnonex.InitApplication;
import tw.com.belnonex.util.LogFactory;
import tw.com.belnonex.util.Util;

public class FCMBroadcastReceiver extends FirebaseMessagingService {
    private final String TAG="FCMBroadcastReceiver";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        Log.d(TAG, "FCM Message type: " + remoteMessage.getMessageType());
        // Opens the "vue" log before the data payload is written to it below.
        LogFactory.startLog("vue");
        // This check comes first, so a Marketing Cloud push produces no app notification and no
        // saved message.
        if (PushMessageManager.isMarketingCloudPush(remoteMessage)) {
            // The message is handled inside the ready callback, not directly, so handling waits
            // until the SDK is available.
            MarketingCloudSdk.requestSdk(new MarketingCloudSdk.WhenReadyListener() {
                @Override
                public void ready(MarketingCloudSdk marketingCloudSdk) {
                    marketingCloudSdk.getPushMessageManager().handleMessage(remoteMessage);
                }
            });

        } else {
            // Check if message contains a data payload.
            if (remoteMessage.getData().size() > 0) {
                // A raw map whose values are cast to String below; a missing key yields null,
                // which is passed on as a null extra or text.
                Map FCMData = remoteMessage.getData();
                LogFactory.log("vue", "fcm data:" + new Gson().toJson(FCMData));

                // Prefer APP_ID / ACTION_ID, fall back to OPEN_APP_ID / OPEN_APP_ID_URL
                String msgOpenAddId ="",msgOpenAppAdUrl = "";
                // APP_ID wins only when it is present and not blank. For example, APP_ID "" and
                // OPEN_APP_ID "X" give "X". If neither key is set, the value is null. ACTION_ID
                // and OPEN_APP_ID_URL below follow the same rule.
                if(FCMData.containsKey("APP_ID") && !StringUtil.isBlank((String)FCMData.get("APP_ID"))){
                    msgOpenAddId = (String)FCMData.get("APP_ID");
                }else{
                    msgOpenAddId = (String)FCMData.get("OPEN_APP_ID");
                }
                if(FCMData.containsKey("ACTION_ID") && !StringUtil.isBlank((String)FCMData.get("ACTION_ID"))){
                    msgOpenAppAdUrl = (String)FCMData.get("ACTION_ID");
                }else{
                    msgOpenAppAdUrl = (String)FCMData.get("OPEN_APP_ID_URL");
                }
                // The application instance serves as the context because the notification may
                // outlive this service call.
                sendNotification(InitApplication.getInstance(),(String) FCMData.get("message"),(String) FCMData.get("LINK_URL"),(String) FCMData.get("LINK_APP_ID"),(String) FCMData.get("IMG"),
                        msgOpenAddId,msgOpenAppAdUrl, (String) FCMData.get("PRE_ID"));

                //update database info
                MyFamiDBHelper.getInstance().saveMessage(FCMData);
            }

            // Check if message contains a notification payload.
            if (remoteMessage.getNotification() != null) {
                // A notification payload is only logged here; this code builds no notification
                // from it.
                Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            }
        }
    }

    @Override
    public void onNewToken(String newToken) {
        Log.d(TAG, "Refreshed token: " + newToken);
        // Only stores the token locally with the current versionCode; sending it to the push
        // server happens in GCMHelper.registerInBackground, which this method does not call.
        GCMHelper.storeRegistrationId(InitApplication.getInstance(), newToken);

    }

    /**
     * Takes the image path only on Jelly Bean or later and only when a non-blank photo URL is
     * given; otherwise it posts a text-only notification.
     */
    @SuppressLint("NewApi")
    public static void sendNotification(Context context,String msgInfo, String msgOpenUrl, String msgOpenId, String msgPhotoUrl,String msgOpenAddId,String msgOpenAppAdUrl,String msgPreId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && !Util.isBlank(msgPhotoUrl)){
            sendNotificationImg(context, msgInfo, msgOpenUrl, msgOpenId, msgPhotoUrl, msgOpenAddId, msgOpenAppAdUrl, msgPreId);
        }else{
            sendNotificationMsg(context, msgInfo, msgOpenUrl, msgOpenId, msgOpenAddId, msgOpenAppAdUrl, msgPreId);
        }
    }

    /**
     * Text-only variant: the collapsed view is the custom gcm_layout2 view with the message text.
     */
    private static void sendNotificationMsg(Context context,String msgInfo, String msgOpenUrl, String msgOpenId,String msgOpenAddId,String msgOpenAppAdUrl,String msgPreId) {
        Bundle extras = new Bundle();
        extras.putString("open_url", msgOpenUrl);
        extras.putString("open_id", msgOpenId);
        extras.putString("open_add_id", msgOpenAddId);
        extras.putString("open_app_ad_url",msgOpenAppAdUrl);
        extras.putString("pre_id", msgPreId);
        Intent resultIntent = new Intent(context, UpdateConfigActivity.class);
        // NEW_TASK is needed because the activity may be started from a non-activity context such
        // as this service.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        resultIntent.putExtras(extras);
        // A random id serves as both the PendingIntent request code and the notification id, so
        // each notification gets its own intent extras and does not replace an earlier
        // notification.
        int notificationID = (int) (Math.random() * Integer.MAX_VALUE);
        PendingIntent pending=null;
        // Android S and later reject a PendingIntent that declares no mutability flag.
        // FLAG_IMMUTABLE exists from M on.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            pending = PendingIntent.getActivity(context, notificationID, resultIntent, PendingIntent.FLAG_IMMUTABLE);
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pending = PendingIntent.getActivity(context, notificationID, resultIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pending = PendingIntent.getActivity(context, notificationID, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        RemoteViews richView = new RemoteViews(context.getPackageName(), R.layout.gcm_layout2);
        richView.setTextViewText(R.id.gcm_msg, msgInfo);
        // The builder gets no channel here; on O and later the channel is set further down before
        // build().
        final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.app_logo).setContent(richView);
        mBuilder.setAutoCancel(true);

        mBuilder.setContentIntent(pending);

        // Gets an instance of the NotificationManager service
        final NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not add a second channel, so this
            // can run for every notification.
            NotificationChannel channel = new NotificationChannel("myfami_channel","MyFami Channel", NotificationManager.IMPORTANCE_HIGH);
            mNotifyMgr.createNotificationChannel(channel);
            mBuilder.setChannelId("myfami_channel");
        }
        // Builds the notification and issues it.
        mNotifyMgr.notify(notificationID, mBuilder.build());
    }

    /**
     * Image variant: the TaskStackBuilder adds UpdateConfigActivity's declared parents, so
     * pressing Back from it returns through that stack instead of leaving the app.
     */
    private static void sendNotificationImg(Context context,String msgInfo, String msgOpenUrl, String msgOpenId, String msgPhotoUrl, String msgOpenAddId,String msgOpenAppAdUrl,String msgPreId) {
        Bundle extras = new Bundle();
        extras.putString("open_url", msgOpenUrl);
        extras.putString("open_id", msgOpenId);
        extras.putString("open_add_id", msgOpenAddId);
        extras.putString("open_app_ad_url",msgOpenAppAdUrl);
        extras.putString("pre_id", msgPreId);
        Intent resultIntent = new Intent(context, UpdateConfigActivity.class);
        resultIntent.putExtras(extras);
        // Build a back stack for the notification
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(UpdateConfigActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        int notificationID = (int) (Math.random() * Integer.MAX_VALUE);
        // UPDATE_CURRENT replaces the extras of a matching PendingIntent; IMMUTABLE is added only
        // from M on, where that flag exists.
        PendingIntent pending = stackBuilder.getPendingIntent(notificationID, PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
        RemoteViews richView = new RemoteViews(context.getPackageName(), R.layout.gcm_layout);
        richView.setTextViewText(R.id.gcm_msg, msgInfo);

        // setChannelId is applied only on O and later; older versions ignore it.
        final Notification notification = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.app_logo)
                .setAutoCancel(true)
                .setContentIntent(pending)
                .setContentText(msgInfo).setChannelId("myfami_channel").build();

        // The image is downloaded on the calling thread, which blocks until the download ends; a
        // failed download passes null.
        richView.setImageViewBitmap(R.id.gcm_img, getBitmapfromUrl(msgPhotoUrl));
        // The rich view is set as the expanded content after build(); the collapsed notification
        // shows only the content text.
        notification.bigContentView = richView;
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("myfami_channel", "MyFami Channel", NotificationManager.IMPORTANCE_DEFAULT);
            mNotifyMgr.createNotificationChannel(channel);
        }

        // Builds the notification and issues it.
        mNotifyMgr.notify(notificationID, notification);
    }

    /**
     * Returns the decoded bitmap, or null when the URL, connection or read fails. decodeStream
     * also returns null for data it cannot decode. The nested finally blocks close the stream
     * before disconnecting.
     */
    public static Bitmap getBitmapfromUrl(String imageUrl) {
        try {
            URL url = new URL(imageUrl);
            HttpURLConnection connection = (HttpURLConnection) url
                    .openConnection();
            try {
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                try {
                    Bitmap bitmap = BitmapFactory.decodeStream(input);
                    return bitmap;
                } finally {
                    input.close();
                }
            } finally {
                connection.disconnect();
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
