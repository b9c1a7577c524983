/*
 * Home-screen widget that shows a stored code as a CODE_128 barcode image with a caption, or an
 * empty-state message when no code is stored. Every broadcast enters onReceive, whose super call
 * first dispatches to onUpdate and the other lifecycle callbacks. On an update broadcast, onUpdate
 * pushes a bare layout to the ids named in the broadcast. onReceive then looks up every instance
 * of this provider, and initUI replaces that layout with the filled one. Tapping the barcode area
 * opens UpdateConfigActivity.
 */
package com.calrenix.myfami.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.google.zxing.BarcodeFormat;
import com.calrenix.myfami.R;
import com.calrenix.myfami.UpdateConfigActivity;
import com.calrenix.myfami.db.MyFamiDBHelper;

import tw.com.belnonex.util.Util;

public class BarcodeWidget extends AppWidgetProvider {
    private static final String TAG = "BarcodeWidget";

    private String ACTION_CALL_ACTIVITY;
    private Context context;

    @Override
    public void onEnabled(Context context) {
        Log.i(TAG, "======================= onEnabled() =======================");

        ACTION_CALL_ACTIVITY = context.getString(R.string.barcode_widget_call_action);

        super.onEnabled(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.i(TAG, "======================= onUpdate() =======================");

        this.context = context;

        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // Each listed id gets an unfilled copy of the layout here; for the same update broadcast,
        // onReceive then calls initUI, which overwrites it with the barcode or the empty message.
        for (int i = 0; i < appWidgetIds.length; i++) {
            appWidgetManager.updateAppWidget(appWidgetIds[i],
                    new RemoteViews(context.getPackageName(), R.layout.barcode_widget));
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        Log.i(TAG, "======================= onDeleted() =======================");
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        Log.i(TAG, "======================= onDisabled() =======================");
        super.onDisabled(context);
    }

    /**
     * Builds one RemoteViews from the code the database helper returns now and applies it to every
     * id in appWidgetIds, so an empty array changes nothing. updateAppWidget replaces the whole
     * widget view, which is why each branch below sets both visibilities instead of relying on an
     * earlier state.
     */
    public void initUI(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.i(TAG, "======================= initUI() =======================");

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.barcode_widget
        );

        MyFamiDBHelper db = MyFamiDBHelper.getInstance();
        String code = db.getCode();
        // A null or empty code hides the barcode block with INVISIBLE, which still keeps its space
        // in the layout, and shows the message. The click target set below is that hidden block,
        // so taps do nothing in this state.
        if (code == null || code.isEmpty()) {
            remoteViews.setViewVisibility(R.id.widget_ll_barcode, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.widget_tv_empty_msg, View.VISIBLE);
        } else {
            // The bitmap is rendered in this process and carried inside the RemoteViews, because
            // the widget host only applies the views and cannot run this code.
            Bitmap bitmap = Util.genBarcode(code, BarcodeFormat.CODE_128, 350, 80);
            remoteViews.setImageViewBitmap(R.id.widget_iv_barcode, bitmap);
            remoteViews.setTextViewText(R.id.widget_tv_barcode, "全家會員 - " + code);

            remoteViews.setViewVisibility(R.id.widget_ll_barcode, View.VISIBLE);
            // GONE takes the message out of the layout entirely, so it leaves no blank gap beside
            // the visible barcode.
            remoteViews.setViewVisibility(R.id.widget_tv_empty_msg, View.GONE);
        }

        Intent intent = new Intent(context, UpdateConfigActivity.class);
        PendingIntent pendingIntentTemp;
        // NEW_TASK is needed because a widget click starts the activity from outside any existing
        // activity task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // From Android 12 (S) a PendingIntent must state its mutability, so S and later use
        // FLAG_IMMUTABLE, which exists from M. Versions before M fall back to FLAG_UPDATE_CURRENT.
        // The intent carries no extras and uses request code 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntentTemp = PendingIntent.getActivity(context, 0,
                    intent, PendingIntent.FLAG_IMMUTABLE);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntentTemp = PendingIntent.getActivity(context, 0,
                    intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntentTemp = PendingIntent.getActivity(context, 0,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        remoteViews.setOnClickPendingIntent(R.id.widget_ll_barcode, pendingIntentTemp);

        for (int appWidgetId : appWidgetIds) {
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive must run first, because it routes the broadcast to onUpdate, onDeleted,
        // onEnabled or onDisabled. For an update, this puts the bare layout in place before initUI
        // below fills it.
        super.onReceive(context, intent);

        String action = intent.getAction();
        Log.d(TAG, "onReceive() action = " + action);

        if (AppWidgetManager.ACTION_APPWIDGET_ENABLED.equals(action)) {
        } else if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName componentName
                    = new ComponentName(context, BarcodeWidget.this.getClass());
            // The ids come from the provider component, not from the broadcast's extras. As a
            // result, every placed instance of this widget is refreshed, including any the
            // broadcast did not name. Other actions get only the handling done by super.
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
            initUI(context, appWidgetManager, appWidgetIds);
        } else if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
        } else if (AppWidgetManager.ACTION_APPWIDGET_DISABLED.equals(action)) {
        }
    }
}
