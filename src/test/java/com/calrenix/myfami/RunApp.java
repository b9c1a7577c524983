package com.calrenix.myfami;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the program: the stand-in server in this process, then the app from its launcher under
 * Robolectric (the host), and prints what the screen shows. -Dopen_id=<app id> hands the launcher
 * an app id to open, as a widget or a notification does.
 *
 * mvn -q test-compile exec:exec [-Dopen_id=P0005]
 */
public class RunApp {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Session.class);
        for (org.junit.runner.notification.Failure f : result.getFailures()) {
            System.out.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Session {

        @Test
        public void run() throws Exception {
            String openId = System.getProperty("open_id", "");
            Bundle extras = new Bundle();
            if (!openId.isEmpty()) {
                extras.putString("open_id", openId);
            }
            MyFamiActivity main = AppHost.launch(extras);
            AppHost.waitFor(() -> false, 3000);
            System.out.println("---- screen ----");
            System.out.println(AppHost.screenText(main.getWindow().getDecorView()));
            System.out.println("---- stand-in server: " + AppHost.server().getBaseUrl());
        }
    }
}
