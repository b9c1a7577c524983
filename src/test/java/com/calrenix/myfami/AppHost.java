package com.calrenix.myfami;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.calrenix.myfami.util.Const;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Starts the app as the host does: the stand-in server, then the launcher, then the screen it
 * hands on to; and reads what the screen shows.
 */
public class AppHost {

    private static StubServer server;

    /** what crashed on the app's threads; the host records it instead of letting the crash handler end the JVM */
    public static final java.util.List<Throwable> crashes = new java.util.concurrent.CopyOnWriteArrayList<Throwable>();

    public static synchronized StubServer server() throws Exception {
        if (server == null) {
            server = new StubServer(0, new File("stubs/server/data"));
        }
        Const.VERSION_HOST_PATH = server.getBaseUrl();
        return server;
    }

    /** Runs the main looper until the condition holds; false after the time-out. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            // the app's clock goes with the wall clock, so its delayed work comes due
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** The activity the app asked the host to start next (waits for it), started. */
    public static <T extends Activity> T startNext(Class<T> type) {
        Application app = RuntimeEnvironment.getApplication();
        if (!waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 30000)) {
            throw new AssertionError("no activity started");
        }
        Intent next = shadowOf(app).getNextStartedActivity();
        if (!type.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("started " + next.getComponent().getClassName());
        }
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** From the launcher (with the extras a widget or notification gives) to the shell. */
    public static MyFamiActivity launch(android.os.Bundle extras) throws Exception {
        server();
        crashes.clear();
        // a new start is a new process: the database helper of an earlier test's app goes
        java.lang.reflect.Field db = com.calrenix.myfami.util.DBHelper.class.getDeclaredField("instance");
        db.setAccessible(true);
        db.set(null, null);
        // and so does its image loader, whose handlers belong to the earlier test's looper
        java.lang.reflect.Field images = com.calrenix.myfami.util.ImageFactory.class.getDeclaredField("factory");
        images.setAccessible(true);
        images.set(null, null);
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            e.printStackTrace();
            crashes.add(e);
        });
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (extras != null) {
            intent.putExtras(extras);
        }
        Robolectric.buildActivity(UpdateConfigActivity.class, intent).setup();
        return startNext(MyFamiActivity.class);
    }

    /** the page the shell shows */
    public static androidx.fragment.app.Fragment page(MyFamiActivity main) {
        return main.getSupportFragmentManager().findFragmentByTag("fragment");
    }

    /** Waits until the shell shows a page of that type, and returns it. */
    public static <T> T waitForPage(MyFamiActivity main, Class<T> type) {
        if (!waitFor(() -> type.isInstance(page(main)) && page(main).getView() != null, 20000)) {
            throw new AssertionError("shown: " + page(main));
        }
        waitFor(() -> false, 200);
        return type.cast(page(main));
    }

    /** Taps the view, then lets the app run. */
    public static void tap(View view) {
        if (!view.performClick()) {
            throw new AssertionError("nothing listens to " + view);
        }
        waitFor(() -> false, 300);
    }

    public static void tap(android.app.Activity activity, int id) {
        tap(activity.findViewById(id));
    }

    /** The JavaScript bridge of the web page the fragment shows, as the page calls it. */
    public static com.calrenix.myfami.fragment.WebNativePluginClass bridge(androidx.fragment.app.Fragment page) {
        android.webkit.WebView web = (android.webkit.WebView) page.getView().findViewById(R.id.webView);
        return (com.calrenix.myfami.fragment.WebNativePluginClass) shadowOf(web).getJavascriptInterface("NativeCodeFactory");
    }

    /** The URL the fragment's web page loaded last (a POST's URL too). */
    public static String webUrl(androidx.fragment.app.Fragment page) {
        android.webkit.WebView web = (android.webkit.WebView) page.getView().findViewById(R.id.webView);
        return shadowOf(web).getLastLoadedUrl();
    }

    /** Presses the button of the dialog showing (BUTTON_POSITIVE, BUTTON_NEGATIVE). */
    public static void answerDialog(int which) {
        waitFor(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null
                && org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000);
        android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(which).performClick();
        waitFor(() -> false, 300);
    }

    /** the message of the dialog showing, "" when none shows */
    public static String dialogText() {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) {
            return "";
        }
        return screenText(d.getWindow().getDecorView());
    }

    /** Runs what a web page does through the bridge, on a thread of its own as the WebView does. */
    public static void fromPage(Runnable call) throws InterruptedException {
        Thread page = new Thread(call);
        page.start();
        page.join(10000);
        waitFor(() -> false, 300);
    }

    /** Logs the member in from the member tab: the login page, its login call, the bridge's setToken. */
    public static void login(MyFamiActivity main, String phone, String password) throws Exception {
        tap(main, R.id.main_tv_member);
        tap(main, R.id.setup_ll_login);
        androidx.fragment.app.Fragment login = waitForPage(main, com.calrenix.myfami.fragment.LoginFragment.class);
        if (!webUrl(login).endsWith("web/login")) {
            throw new AssertionError(webUrl(login));
        }
        String token = server().members.tokenFor(phone, password);
        String code = server().members.members.get(phone).get("CODE").getAsString();
        bridge(login).setToken(token, code);
        waitFor(() -> false, 300);
    }

    /** the view with that id once it shows (waits up to 10 s) */
    public static View find(android.app.Activity activity, int id) {
        waitFor(() -> activity.findViewById(id) != null && activity.findViewById(id).isShown(), 10000);
        return activity.findViewById(id);
    }

    /** the list with that id once it shows with its adapter, its rows made */
    public static android.widget.ListView list(android.app.Activity activity, int id) {
        android.widget.ListView list = (android.widget.ListView) find(activity, id);
        waitFor(() -> list.getAdapter() != null, 10000);
        shadowOf(list).populateItems();
        return list;
    }

    /** types into the text field with that id once it shows */
    public static void type(android.app.Activity activity, int id, String text) {
        ((TextView) find(activity, id)).setText(text);
    }

    /** a new start with the member 0912345678 logged in */
    public static MyFamiActivity loggedIn() throws Exception {
        MyFamiActivity main = launch(null);
        login(main, "0912345678", "abc123");
        return main;
    }

    /** waits for a dialog whose text holds the words, and answers it with OK */
    public static void expectDialog(String words) {
        if (!waitFor(() -> dialogText().contains(words), 15000)) {
            throw new AssertionError(words + " / " + dialogText());
        }
        answerDialog(android.app.AlertDialog.BUTTON_POSITIVE);
    }

    /** ticks the clause shown and agrees */
    public static void agreeClause(android.app.Activity activity) {
        find(activity, R.id.clause_agree);
        // some clause pages have no box to tick
        android.widget.CheckBox read = activity.findViewById(R.id.clause_cb_readed);
        if (read != null) {
            read.setChecked(true);
        }
        tap(activity, R.id.clause_agree);
    }

    /** presses the device's Back key */
    public static void back(android.app.Activity activity) {
        activity.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        waitFor(() -> false, 300);
    }

    /** the page at the URL, as the server gives it */
    public static String fetch(String url) throws Exception {
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    /** the member's bill count on the server */
    public static int bills(String phone) throws Exception {
        return server().members.members.get(phone).get("BILL_QTY").getAsInt();
    }

    /** Every shown text under the view, one a line. */
    public static String screenText(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), sb);
            }
        }
    }
}
