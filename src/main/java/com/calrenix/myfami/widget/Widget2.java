/*
 * Home-screen shortcut widget with a fixed icon and label; a tap opens UpdateConfigActivity with
 * extras whose "open_id" is "C0030". Each broadcast is first dispatched by the base class. An
 * update broadcast then makes onReceive collect every instance of this provider and hand them to
 * initUI, which applies one shared view.
 */
package com.calrenix.myfami.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import com.calrenix.myfami.R;
import com.calrenix.myfami.UpdateConfigActivity;

public class Widget2 extends AppWidgetProvider {
    private static final String TAG = "Widget1";

    private String ACTION_CALL_ACTIVITY;
    private Context context;

    @Override
    public void onEnabled(Context context) {
        Log.i(TAG, "======================= onEnabled() =======================");

        ACTION_CALL_ACTIVITY = context.getString(R.string.barcode_widget_call_action);

        super.onEnabled(context);
    }


    /**
     * Creates a fresh, complete view each time, because updateAppWidget swaps out the whole widget
     * view. Passing no ids updates nothing.
     */
    public void initUI(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // 创建一个RemoteViews对象，用于更新Widget的外观
        RemoteViews views = new RemoteViews(context.getPackageName(), com.calrenix.myfami.R.layout.widget_icon);
        views.setImageViewResource(R.id.widget_iv_icon, com.calrenix.myfami.R.drawable.famiport_widget_icon);
        views.setTextViewText(R.id.widget_tv_name,"隨買跨店取");
        // Only "open_url", "open_id" and "pre_id" are sent. Unlike Widget1 and Widget4,
        // "open_add_id" and "open_app_ad_url" are absent from the intent rather than empty.
        Bundle bundle = new Bundle();
        bundle.putString("open_url", "");
        bundle.putString("open_id","C0030");
        bundle.putString("pre_id", "");
        // 创建一个Intent，启动自定义Activity
        Intent intent = new Intent(context, UpdateConfigActivity.class);
        // A widget click has no calling activity, so NEW_TASK is required. CLEAR_TOP removes any
        // activities stacked above an existing UpdateConfigActivity in that task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtras(bundle);
        PendingIntent pendingIntentTemp;
        // Request code 902 keeps this PendingIntent distinct from the other shortcut widgets.
        // PendingIntent matching ignores extras, so reusing a code with FLAG_IMMUTABLE would
        // return an earlier widget's intent with its "open_id". Android S and later also demand
        // the mutability flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntentTemp = PendingIntent.getActivity(context, 902,
                    intent, PendingIntent.FLAG_IMMUTABLE);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntentTemp = PendingIntent.getActivity(context, 902,
                    intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntentTemp = PendingIntent.getActivity(context, 902,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // 设置按钮的点击事件
        views.setOnClickPendingIntent(R.id.widget_layout, pendingIntentTemp);

        // 更新Widget的外观
        for (int appWidgetId : appWidgetIds) {
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class routes lifecycle broadcasts before the action is inspected, and the
        // update action is the only one handled further here.
        super.onReceive(context, intent);

        String action = intent.getAction();
        Log.d(TAG, "onReceive() action = " + action);

        if (AppWidgetManager.ACTION_APPWIDGET_ENABLED.equals(action)) {
        } else if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName componentName
                    = new ComponentName(context, Widget2.this.getClass());
            // Ids are taken from the provider component, so every placed copy of this widget is
            // refreshed, whether or not the broadcast listed it.
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
            initUI(context, appWidgetManager, appWidgetIds);
        } else if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
        } else if (AppWidgetManager.ACTION_APPWIDGET_DISABLED.equals(action)) {
        }
    }
}
