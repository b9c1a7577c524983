/*
 * Turns incoming cloud-messaging payloads into status-bar notifications that open
 * UpdateConfigActivity. onReceive takes the payload fields from the intent extras and passes them
 * to sendNotification. That method picks a text-only custom layout when the device is older than
 * Jelly Bean or no image URL is given, and otherwise a layout with a downloaded picture. Both
 * builders copy the link fields into a Bundle under new keys, wrap the activity intent in a
 * PendingIntent and post on the "myfami_channel" channel. The picture path posts only after the
 * image loader calls back.
 */
package com.calrenix.myfami.gcm;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.calrenix.myfami.R;
import com.calrenix.myfami.UpdateConfigActivity;
import com.calrenix.myfami.util.ImageFactory;

import tw.com.belnonex.util.Util;

public class GcmBroadcastReceiver extends BroadcastReceiver {
	static final String TAG = "GcmBroadcastReceiver";

	public GcmBroadcastReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The message type separates real payloads from other GCM events: only
		// MESSAGE_TYPE_MESSAGE produces a notification, and anything else is just acknowledged.
		GoogleCloudMessaging gcm = GoogleCloudMessaging
				.getInstance(context);
		String messageType = gcm.getMessageType(intent);

		if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
			// get payload data
			Bundle data = intent.getExtras();
			String message = data.getString("message");
			String linkUrl = data.getString("LINK_URL");
			String linkAppId = data.getString("LINK_APP_ID");
			String msgImgUrl = data.getString("IMG");
			String openApp = data.getString("OPEN_APP_ID");
			String openAppUrl = data.getString("OPEN_APP_ID_URL");
			String preid = data.getString("PRE_ID");
			sendNotification(context, message, linkUrl, linkAppId, msgImgUrl,
					openApp, openAppUrl, preid);
		}
		// The result code is set on every path, including ignored message types.
		setResultCode(Activity.RESULT_OK);
	}

	public static void sendNotification(Context context, String msg,
			String msgUrl, String msgAppId, String msgImgUrl, String openApp,
			String openAppUrl, String preid) {
		// Example: on SDK 15 the text layout is used even when IMG holds a URL, because the
		// picture path needs Jelly Bean.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN || Util.isBlank(msgImgUrl)){
			sendNotificationMsg(context, msg, msgUrl, msgAppId, openApp,
					openAppUrl, preid);
		} else{
			sendNotificationImg(context, msg, msgUrl, msgAppId, openApp,
					openAppUrl, preid, msgImgUrl);
		}
	}

	/**
	 * 無圖片或 Android 4.1 以前版本適用
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private static void sendNotificationMsg(Context context, String msg,
			String msgUrl, String msgAppId, String openApp, String openAppUrl,
			String preid) {
		// Payload names are renamed here: LINK_URL becomes open_url, LINK_APP_ID becomes open_id,
		// OPEN_APP_ID becomes open_add_id, OPEN_APP_ID_URL becomes open_app_ad_url, and PRE_ID
		// becomes pre_id. Code reading the activity's extras must use the new keys.
		Bundle bundle = new Bundle();
		bundle.putString("open_url", msgUrl);
		bundle.putString("open_id", msgAppId);
		bundle.putString("open_add_id", openApp);
		bundle.putString("open_app_ad_url", openAppUrl);
		bundle.putString("pre_id", preid);
		Intent i = new Intent(context, UpdateConfigActivity.class);
		// With CLEAR_TOP plus SINGLE_TOP, an UpdateConfigActivity already on top is reused and
		// gets the intent through onNewIntent rather than being recreated.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		i.putExtras(bundle);
		// The random value is both the PendingIntent request code and the notification id, ranging
		// from 0 to Integer.MAX_VALUE - 1. Each push therefore gets its own notification and its
		// own PendingIntent, and its extras are not merged into an earlier one.
		int id = (int) (Math.random() * Integer.MAX_VALUE);
		PendingIntent contentIntent = null;
		// Android 12 and later require a PendingIntent to declare mutability, hence
		// FLAG_IMMUTABLE; the flag does not exist below Marshmallow, so those devices get
		// FLAG_UPDATE_CURRENT.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			contentIntent = PendingIntent.getActivity(context, id, i,
					PendingIntent.FLAG_IMMUTABLE);
		} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			contentIntent = PendingIntent.getActivity(context, id, i,
					PendingIntent.FLAG_IMMUTABLE);
		} else{
			contentIntent = PendingIntent.getActivity(context, id, i,
					PendingIntent.FLAG_UPDATE_CURRENT);
		}

		RemoteViews remoteView = new RemoteViews(context.getPackageName(),
				R.layout.gcm_layout2);
		remoteView.setTextViewText(R.id.gcm_msg, msg);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.app_logo)
				.setContent(remoteView);
		mBuilder.setAutoCancel(true);
		mBuilder.setContentIntent(contentIntent);

		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// From Oreo on, a notification without a channel is not shown, so the channel is created
		// and assigned before notify. Re-creating an existing channel id keeps the importance it
		// was first created with.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			NotificationChannel channel = new NotificationChannel("myfami_channel", "MyFami Channel", NotificationManager.IMPORTANCE_HIGH);
			mNotificationManager.createNotificationChannel(channel);
			mBuilder.setChannelId("myfami_channel");
		}
		mNotificationManager.notify(id, mBuilder.build());
	}

	/**
	 * Android 4.1 以後版本適用
	 */
	private static void sendNotificationImg(final Context ctx, String msg,
			String msgUrl, String msgAppId, String openApp, String openAppUrl,
			String preid, String msgImgUrl) {
		Bundle bundle = new Bundle();
		bundle.putString("open_url", msgUrl);
		bundle.putString("open_id", msgAppId);
		bundle.putString("open_add_id", openApp);
		bundle.putString("open_app_ad_url", openAppUrl);
		bundle.putString("pre_id", preid);
		Intent i = new Intent(ctx, UpdateConfigActivity.class);
		i.putExtras(bundle);
		// addParentStack puts the parent activities declared for UpdateConfigActivity under it, so
		// Back leads to the parent instead of leaving the app.
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(ctx);
		stackBuilder.addParentStack(UpdateConfigActivity.class);
		stackBuilder.addNextIntent(i);
		// Used as both the request code and the notification id, as in the text path; it is final
		// so the Handler callback can post with it.
		final int id = (int) (Math.random() * Integer.MAX_VALUE);
		// Example: on SDK 30 the flags are FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE, and on SDK 21
		// only FLAG_UPDATE_CURRENT.
		PendingIntent contentIntent = stackBuilder.getPendingIntent(id, PendingIntent.FLAG_UPDATE_CURRENT
				| (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
		final RemoteViews expandedView = new RemoteViews(ctx.getPackageName(),
				R.layout.gcm_layout);
		expandedView.setTextViewText(R.id.gcm_msg, msg);
		// Built before the picture exists; the expanded view is attached later in the callback.
		// setChannelId has no effect before Oreo.
		final Notification notificationImg = new NotificationCompat.Builder(ctx)
				.setSmallIcon(R.drawable.app_logo)
				.setAutoCancel(true)
				.setContentIntent(contentIntent)
				.setContentText(msg)
				.setChannelId("myfami_channel").build();

		// Nothing is posted until ImageFactory delivers a Message to this Handler, whose obj is
		// cast to Bitmap. The no-argument Handler binds to the Looper of the thread running
		// onReceive.
		ImageFactory.getInstance().loadUrlPic(msgImgUrl, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Inside this callback msg is the Message, which shadows the text parameter.
				expandedView.setImageViewBitmap(R.id.gcm_img, (Bitmap) msg.obj);
				notificationImg.bigContentView = expandedView;
				NotificationManager mNotificationManager = (NotificationManager) ctx
						.getSystemService(Context.NOTIFICATION_SERVICE);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
					NotificationChannel channel = new NotificationChannel("myfami_channel", "MyFami Channel", NotificationManager.IMPORTANCE_DEFAULT);
					mNotificationManager.createNotificationChannel(channel);
				}
				mNotificationManager.notify(id, notificationImg);
			}
		});
	}
}
