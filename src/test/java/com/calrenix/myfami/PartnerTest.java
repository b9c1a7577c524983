/*
 * Checks how MyFamiActivity hands off to partner apps and opens the FMBook web pages. install()
 * registers a package that has a launcher activity with Robolectric's package manager. This lets
 * the same app id be opened first without the partner app, when a store page is started, and then
 * with it, when the app itself is started. started() returns the next activity the code launched,
 * from the activity's queue or the application's. The FMBook test also changes the test server's
 * list of disabled apps, and clears it again before going on.
 */
package com.calrenix.myfami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.calrenix.myfami.fragment.FMBookFragment;
import com.calrenix.myfami.fragment.HomeFragment;
import com.cysario.familyCamSDK.FamilyCamWebFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Partner apps (FunPro P0009, HiTi P0024) and FMBook (P0059).
 */
@RunWith(RobolectricTestRunner.class)
public class PartnerTest {

    /**
     * Runs after every test and fails it if AppHost recorded a crash, with the crash list as the
     * message.
     */
    @After
    public void noCrash() {
        assertTrue(AppHost.crashes.toString(), AppHost.crashes.isEmpty());
    }

    /** installs a partner app with a launcher activity, and the given meta data */
    private static void install(String packageName, Bundle metaData) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // The given meta data, which may be null, is attached to the package's application info,
        // where a launch can read values such as the channel the HiTi test sets.
        info.applicationInfo.metaData = metaData;
        pm.installPackage(info);
        ComponentName launcher = new ComponentName(packageName, packageName + ".Main");
        pm.addActivityIfNotPresent(launcher);
        // The launcher activity needs an ACTION_MAIN filter with CATEGORY_LAUNCHER for the package
        // manager to resolve a launch intent for the package; the double-brace subclass just adds
        // the category inline.
        pm.addIntentFilterForActivity(launcher, new android.content.IntentFilter(Intent.ACTION_MAIN) {{
            addCategory(Intent.CATEGORY_LAUNCHER);
        }});
    }

    private static Intent started(MyFamiActivity main) {
        // Waits up to 10 s for a start on either queue, because a start can go through the
        // activity or the application context.
        AppHost.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null
                || shadowOf(main).peekNextStartedActivity() != null, 10000);
        // getNextStartedActivity removes the intent it returns, so each call hands back a new
        // start; the activity's queue is tried first.
        Intent i = shadowOf(main).getNextStartedActivity();
        return i != null ? i : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void funProBindsThenOpensOrOffersTheStore() throws Exception {
        MyFamiActivity main = AppHost.loggedIn();
        main.openFunction("P0009");
        AppHost.expectDialog("是否開啟合作夥伴應用程式");
        // not installed: its store page is offered
        AppHost.expectDialog("尚未安裝此應用程式");
        // With no app installed, the started intent is the store page, whose data ends with the
        // package id.
        assertTrue(started(main).getDataString().endsWith("id=com.funpro.app"));
        install("com.funpro.app", null);
        main.openFunction("P0009");
        AppHost.expectDialog("是否開啟合作夥伴應用程式");
        Intent open = started(main);
        assertEquals("com.funpro.app", open.getComponent().getPackageName());
        assertEquals("FAMILY", open.getStringExtra("MODE"));
        // SERVICE_USER_ID must equal the id the test server bound for this member when the partner
        // was opened.
        assertEquals(AppHost.server().partners.bound.get("0912345678"), open.getStringExtra("SERVICE_USER_ID"));
        AppHost.waitForPage(main, HomeFragment.class);
    }

    @Test
    public void installedPartnerAppOpensAfterTheDeclaration() throws Exception {
        MyFamiActivity main = AppHost.launch(null);
        // Opened without a login, the partner app is still started once the leave-the-app dialog
        // is answered.
        install("com.example.partner", null);
        main.openFunction("A0001");
        assertTrue(AppHost.waitFor(() -> AppHost.dialogText().contains("您即將離開本 App 前往「開啟合作 App」，是否繼續？"), 10000));
        AppHost.answerDialog(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("com.example.partner", started(main).getComponent().getPackageName());
    }

    @Test
    public void hitiOpensWithItsChannelOrTheStore() throws Exception {
        MyFamiActivity main = AppHost.loggedIn();
        main.openFunction("P0024");
        // HiTi goes straight to its store page when not installed, with no dialog waited for in
        // between.
        assertTrue(started(main).getDataString().endsWith("id=com.hiti.likoda"));
        Bundle meta = new Bundle();
        meta.putString("meta_data_channel_1", "myfamiport");
        // Installed with a channel value in its meta data, the app is then started with a
        // non-blank data extra.
        install("com.hiti.likoda", meta);
        main.openFunction("P0024");
        Intent open = started(main);
        assertEquals("com.hiti.likoda", open.getComponent().getPackageName());
        assertTrue(open.getStringExtra("data").trim().length() > 0);
    }

    @Test
    public void fmBookOpensItsPagesOrSaysTheServiceStopped() throws Exception {
        MyFamiActivity main = AppHost.loggedIn();
        // With P0059 disabled on the server the page shows its maintenance text; the finally block
        // re-enables it even when the assertion fails, so the rest of the test runs against an
        // enabled app.
        AppHost.server().members.disabledApps.add("P0059");
        try {
            main.openFunction("P0059");
            FMBookFragment stopped = AppHost.waitForPage(main, FMBookFragment.class);
            assertTrue(AppHost.waitFor(() -> AppHost.screenText(stopped.getView()).contains("系統維護中"), 10000));
        } finally {
            AppHost.server().members.disabledApps.clear();
        }
        main.openFunction("P0059");
        FamilyCamWebFragment book = AppHost.waitForPage(main, FamilyCamWebFragment.class);
        android.webkit.WebView web = book.getView().findViewById(R.id.view_web);
        // The first page loaded carries the member's session in Trans_info; the same URL with that
        // value replaced gets the re-login page.
        String first = shadowOf(web).getLastLoadedUrl();
        assertTrue(AppHost.fetch(first).contains("會員：0912345678"));
        assertTrue(AppHost.fetch(first.replaceAll("Trans_info=[^&]*", "Trans_info=garbage")).contains("請重新登入"));
        // a pay-bill scan, then a bookkeeping scan: each goes to its own page with the code
        String base = first.substring(0, first.indexOf("/bookkeep"));
        // A /cam URL given to the web client starts a scan, and the result fed back with request
        // code 49374 makes the page load the matching /qr page with the code; the same request
        // code is used for both scans.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, base + "/paybill/cam");
        book.onActivityResult(49374, android.app.Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "PB001"));
        String paid = shadowOf(web).getLastLoadedUrl();
        assertTrue(paid, paid.startsWith(base + "/paybill/qr?") && AppHost.fetch(paid).contains("繳費條碼：PB001"));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, base + "/bookkeep/cam");
        book.onActivityResult(49374, android.app.Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "BK002:9"));
        String kept = shadowOf(web).getLastLoadedUrl();
        assertTrue(kept, kept.startsWith(base + "/bookkeep/qr?") && AppHost.fetch(kept).contains("記帳條碼：BK002"));
        // opened by a notification, with no page below the book: back goes home
        Bundle open = new Bundle();
        open.putString("open_id", "P0059");
        // Clears the starts left from the earlier tests, so the launch below begins with empty
        // queues.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // A launch bundle with open_id opens the book directly, with no page below it, so back
        // goes to the home page.
        MyFamiActivity opened = AppHost.launch(open);
        AppHost.waitForPage(opened, FamilyCamWebFragment.class);
        AppHost.back(opened);
        AppHost.waitForPage(opened, HomeFragment.class);
    }

}
