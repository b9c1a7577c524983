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
            shadowOf(Looper.getMainLooper()).idle();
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
