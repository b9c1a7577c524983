/*
 * Covers the ways into the app from outside its screens: push messages through the FCM receiver
 * and the legacy GCM receiver, the member-code and shortcut home-screen widgets, deep links
 * handled by ChangeTestUrlActivity, and the crash handler's log and restart. Robolectric shadows
 * of the notification, widget, alarm and activity managers record what the app posts or schedules.
 * The tests read the pending intents kept there through savedIntent and replay them: a
 * notification's tap goes through AppHost.launch, and the crash restart goes through
 * UpdateConfigActivity. The deep-link test changes static fields of Const and restores them in
 * finally so that later code sees the original values.
 */
package com.calrenix.myfami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import com.calrenix.myfami.db.MyFamiDBHelper;
import com.calrenix.myfami.fragment.LaundryFragment;
import com.calrenix.myfami.gcm.FCMBroadcastReceiver;
import com.calrenix.myfami.widget.BarcodeWidget;
import com.calrenix.myfami.widget.Widget1;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import com.calrenix.myfami.util.Const;

import tw.com.belnonex.CrashHandler;
import tw.com.belnonex.util.Util;

/**
 * A push message's notification and its tap, the member-code widget, a shortcut widget, the
 * app's deep links and its restart after a crash.
 */
@RunWith(RobolectricTestRunner.class)
public class PushWidgetTest {

    /**
     * Runs after every test; a crash recorded by AppHost fails it with the list of crashes as
     * message.
     */
    @After
    public void noCrash() {
        assertTrue(AppHost.crashes.toString(), AppHost.crashes.isEmpty());
    }

    /**
     * A PendingIntent does not expose its intent; Robolectric's shadow keeps the one it was built
     * from, so its extras can be read or started.
     */
    private static Intent savedIntent(PendingIntent pending) {
        return shadowOf(pending).getSavedIntent();
    }

    @Test
    public void pushShowsANotificationThatOpensItsFunction() throws Exception {
        AppHost.loggedIn();
        // LINK_APP_ID names the function a tap must open, and message is the text kept in the
        // message box; the RemoteMessage is built straight from this map and handed to
        // onMessageReceived, with no Firebase delivery involved.
        Map<String, String> data = new HashMap<String, String>();
        data.put("message", "洗衣服務限時優惠");
        data.put("LINK_APP_ID", "P0005");
        data.put("MSG_ID", "M1");
        new FCMBroadcastReceiver().onMessageReceived(new RemoteMessage("sender", null, data, null));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification may be posted after onMessageReceived returns, so its arrival is
        // awaited before it is read.
        AppHost.waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1, 10000);
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        Intent tap = savedIntent(shown.contentIntent);
        // The app id travels from LINK_APP_ID to the open_id extra of the tap intent.
        assertEquals("P0005", tap.getStringExtra("open_id"));
        // the message box keeps it
        assertTrue(MyFamiDBHelper.getInstance().getMessages().toString().contains("洗衣服務限時優惠"));
        // the tap opens the laundry through the launcher activity
        MyFamiActivity opened = AppHost.launch(tap.getExtras());
        AppHost.waitForPage(opened, LaundryFragment.class);
        // a message with a picture is shown too, and so is one through the legacy receiver
        data.put("IMG", AppHost.server().getBaseUrl() + "img/push.png");
        new FCMBroadcastReceiver().onMessageReceived(new RemoteMessage("sender", null, data, null));
        assertTrue(AppHost.waitFor(() -> shadowOf(nm).getAllNotifications().size() == 2, 10000));
        // the message box lists the newest first
        assertTrue(MyFamiDBHelper.getInstance().getMessages().get(0).contains("push.png"));
        // An ordered broadcast to the legacy receiver with the same kind of extras must post a
        // third notification.
        opened.sendOrderedBroadcast(new Intent(opened, com.calrenix.myfami.gcm.GcmBroadcastReceiver.class)
                .putExtra("message", "帳單繳費提醒").putExtra("LINK_APP_ID", "P0041"), null);
        assertTrue(AppHost.waitFor(() -> shadowOf(nm).getAllNotifications().size() == 3, 10000));
    }

    @Test
    public void memberCodeWidgetFollowsTheLogin() throws Exception {
        MyFamiActivity main = AppHost.launch(null);
        AppWidgetManager awm = AppWidgetManager.getInstance(main);
        // Robolectric creates a widget instance of the BarcodeWidget provider and returns its id,
        // which later reads of its view use.
        int id = shadowOf(awm).createWidget(BarcodeWidget.class, R.layout.barcode_widget);
        // The update broadcast makes the provider draw the widget; the waitFor with a condition
        // that never holds only lets 300 ms pass.
        main.sendBroadcast(new Intent(main, BarcodeWidget.class).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
        AppHost.waitFor(() -> false, 300);
        // Logged out, the widget shows the log-in prompt instead of a barcode; screenText ends
        // each text with a newline.
        assertEquals("請先登入會員，即可顯示會員條碼\n", AppHost.screenText(shadowOf(awm).getViewFor(id)));
        AppHost.login(main, "0912345678", "abc123");
        // Logging in updates the widget with no further broadcast, showing the member barcode
        // 2000912345678 for phone 0912345678.
        assertTrue(AppHost.waitFor(() -> AppHost.screenText(shadowOf(awm).getViewFor(id)).equals("全家會員 - 2000912345678\n"), 10000));
        // a shortcut widget opens its function through the launcher
        int wallet = shadowOf(awm).createWidget(Widget1.class, R.layout.widget_icon);
        View root = shadowOf(awm).getViewFor(wallet);
        // The inflated root may itself be widget_layout or may contain it, so both cases are
        // handled before the click.
        View icon = root.getId() == R.id.widget_layout ? root : root.findViewById(R.id.widget_layout);
        icon.performClick();
        // The shortcut widget starts the launcher with open_id P0032.
        assertEquals("P0032", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("open_id"));
    }

    @Test
    public void deepLinksOpenAFunctionOrPointAtAnotherHost() throws Exception {
        AppHost.launch(null);
        // A myfami link hands its host, P0005, to the next activity as open_id.
        Robolectric.buildActivity(ChangeTestUrlActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("myfami://P0005"))).setup();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("P0005", next.getStringExtra("open_id"));
        // VERSION_HOST_PATH is static; the original is kept so finally can put it back.
        String host = Const.VERSION_HOST_PATH;
        try {
            Robolectric.buildActivity(ChangeTestUrlActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("myfamitest://127.0.0.1:9/app/"))).setup();
            assertEquals("http://127.0.0.1:9/app/", Const.VERSION_HOST_PATH);
            assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getExtras().isEmpty());
        } finally {
            Const.VERSION_HOST_PATH = host;
            // TEST_FLAG is reset to false as well, alongside the host path.
            Const.TEST_FLAG = false;
        }
    }

    @Test
    public void crashIsLoggedAndTheLauncherComesBackWithItsMessage() throws Exception {
        // the handler the application installed as it started (the host's launch records crashes instead)
        Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
        // The application installed CrashHandler as the default handler when it started; the test
        // uses it directly on one thread only.
        assertTrue(installed instanceof CrashHandler);
        AppHost.launch(null);
        // External storage is marked mounted before the crash; the log is then looked for under
        // Util.getLocalPath().
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Thread app = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        // Only this thread gets the handler, so the exception reaches CrashHandler without passing
        // through AppHost's crash record.
        app.setUncaughtExceptionHandler(installed);
        // the handler ends the process; the host keeps its JVM
        System.setSecurityManager(new SecurityManager() {
            // Any other permission check passes, which also lets finally remove this manager.
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                // A System.exit call from the handler throws in the crashing thread instead of
                // stopping the JVM.
                throw new SecurityException("exit " + status);
            }
        });
        try {
            app.start();
            app.join();
        } finally {
            // Removed in finally so that the tests after this one run with no security manager.
            System.setSecurityManager(null);
        }
        // Exactly one file whose name starts with crash- must exist, and it must hold the
        // exception's message.
        File[] logs = new File(Util.getLocalPath()).listFiles((dir, name) -> name.startsWith("crash-"));
        assertEquals(1, logs.length);
        assertTrue(new String(java.nio.file.Files.readAllBytes(logs[0].toPath())).contains("boom"));
        Context context = RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The handler schedules an alarm to restart the app; its intent carries the crash message
        // as the ToastMsg extra.
        Intent restart = savedIntent(shadowOf(alarms).getNextScheduledAlarm().operation);
        String message = context.getString(R.string.dialog_msg_err_crash);
        assertEquals(message, restart.getStringExtra("ToastMsg"));
        // Replaying the restart intent on UpdateConfigActivity shows that message as a toast, and
        // MyFamiActivity must be the next activity started.
        Robolectric.buildActivity(UpdateConfigActivity.class, restart).setup();
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        AppHost.startNext(MyFamiActivity.class);
    }
}
