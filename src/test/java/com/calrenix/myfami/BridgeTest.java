/*
 * Drives the app through AppHost to a logged-in shell, opens web pages by app id and calls the
 * NativeCodeFactory bridge from a separate thread, as a page's script would. It then reads what
 * the app hands back, which is the last javascript: URL loaded into the page's WebView. Each test
 * begins with its own launch through AppHost.loggedIn or AppHost.launch. Results of scanner,
 * camera and permission flows are fed back by calling the shell's onActivityResult directly.
 */
package com.calrenix.myfami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;

import com.calrenix.myfami.db.MyFamiDBHelper;
import com.calrenix.myfami.fragment.EasyBillFragment;
import com.calrenix.myfami.fragment.HomeFragment;
import com.calrenix.myfami.fragment.LoginFragment;
import com.calrenix.myfami.fragment.WebFragment;
import com.calrenix.myfami.fragment.WebNativePluginClass;
import com.changingtec.cgimagerecognitioncore.control.CGImage;
import com.changingtec.cgimagerecognitioncore.control.recognizer.CGRecognizerCallback;

import core_d.IdCardRecognizer;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Web pages by their flags and the NativeCodeFactory bridge, called as the pages call it.
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    /**
     * Runs after each test. AppHost.launch clears the crash list and records app-thread throwables
     * instead of ending the JVM, so a non-empty list means something in this test threw, and its
     * toString becomes the failure message.
     */
    @After
    public void noCrash() {
        assertTrue(AppHost.crashes.toString(), AppHost.crashes.isEmpty());
    }


    /**
     * Asks the shell to open the function with that app id. It then waits up to 20 s for a
     * WebFragment whose view exists, and the waitForPage call fails the test if another page type
     * shows instead.
     */
    private static WebFragment open(MyFamiActivity main, String appId) {
        main.openFunction(appId);
        return AppHost.waitForPage(main, WebFragment.class);
    }

    /** what the app last handed the page's JavaScript */
    private static String lastScript(WebFragment page) {
        // Bridge callbacks answer by loading a javascript: URL, so the last loaded URL holds the
        // call. If none comes within 5 s, the page's ordinary URL is returned and shows up in the
        // caller's failed assertion.
        AppHost.waitFor(() -> AppHost.webUrl(page).startsWith("javascript:"), 5000);
        return AppHost.webUrl(page);
    }

    @Test
    public void flagsDecideHowThePageOpens() throws Exception {
        MyFamiActivity main = AppHost.loggedIn();
        // The token is read from the app's own database after login, and is URL-encoded in UTF-8
        // below so that it matches the query string the app builds.
        String token = MyFamiDBHelper.getInstance().getToken();
        // W: the page as it is; S: the member's token goes with it
        assertTrue(AppHost.webUrl(open(main, "P0082")).endsWith("web/P0082"));
        String secure = AppHost.webUrl(open(main, "P0044"));
        assertTrue(secure, secure.contains("web/P0044?TOKEN=" + java.net.URLEncoder.encode(token, "UTF-8") + "&APP_ID=P0044"));
        // C: the device's browser
        main.openFunction("C0030");
        // Opening in the browser starts an ACTION_VIEW activity rather than showing a page, so the
        // intent is taken from the application's queue of started activities, not from the
        // fragment manager.
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().endsWith("web/C0030"));
        // and the shell shows the page before it again
        assertTrue(AppHost.waitFor(() -> AppHost.page(main).getView().findViewById(R.id.webView) != null
                && AppHost.webUrl(AppHost.page(main)).contains("web/P0044"), 5000));
        // the bill page
        main.goToBill();
        // The bill page is its own fragment type, and its URL carries the TOKEN query parameter as
        // well.
        EasyBillFragment bill = AppHost.waitForPage(main, EasyBillFragment.class);
        assertTrue(AppHost.webUrl(bill).contains("web/SYS00/BILL_UX?TOKEN="));
    }

    @Test
    public void tokenParamsAndTempParamsReachThePage() throws Exception {
        MyFamiActivity main = AppHost.loggedIn();
        WebFragment page = open(main, "P0082");
        WebNativePluginClass bridge = AppHost.bridge(page);
        // Each call runs on its own thread, which is joined for up to 10 s. The main looper then
        // idles 300 ms, so the app's reply has been loaded before lastScript reads it.
        AppHost.fromPage(() -> bridge.getToken("onToken"));
        // Only the start of the token is compared: an M, the member's phone and a space. The rest
        // is not checked.
        assertTrue(lastScript(page).startsWith("javascript:onToken(\"M0912345678 "));
        AppHost.fromPage(() -> bridge.setParam("CARD", "4711"));
        AppHost.fromPage(() -> bridge.getParam("CARD", "onParam"));
        assertEquals("javascript:onParam(\"4711\")", lastScript(page));
        AppHost.fromPage(() -> bridge.setTmpParam("UUPON_MEMBERNO", "K001"));
        AppHost.fromPage(() -> bridge.getTmpParam("UUPON_MEMBERNO", "onTmp"));
        assertEquals("javascript:onTmp(\"K001\")", lastScript(page));
        // A temp param that was never set still triggers the callback, with an empty string
        // argument rather than null.
        AppHost.fromPage(() -> bridge.getTmpParam("NOT_SET", "onTmp"));
        assertEquals("javascript:onTmp(\"\")", lastScript(page));
        // plus-pay set by a page changes the wallet tab
        AppHost.fromPage(() -> bridge.setParam("W0014", "{\"APP_ID\":\"W0014\",\"PLUS_TYPE\":\"1\"}"));
        assertTrue(AppHost.waitFor(() -> "付款碼".equals(((android.widget.TextView) main.findViewById(R.id.main_tv_famipay)).getText().toString()), 5000));
    }

    @Test
    public void scanResultGoesBackToThePage() throws Exception {
        MyFamiActivity main = AppHost.loggedIn();
        WebFragment page = open(main, "P0082");
        WebNativePluginClass bridge = AppHost.bridge(page);
        // Type 1 starts the scanner for a result, asking for QR codes only.
        AppHost.fromPage(() -> bridge.getBarcode("1", "onScan"));
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("QR_CODE", scan.getStringExtra("SCAN_FORMATS"));
        // The scanner never runs here. Its result is delivered straight to the shell with that
        // request code and a SCAN_RESULT extra, and the app must pass it on to onScan.
        main.onActivityResult(49374, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "FM123456"));
        assertEquals("javascript:onScan(\"FM123456\")", lastScript(page));
    }

    @Test
    public void locationNeedsThePermission() throws Exception {
        MyFamiActivity main = AppHost.loggedIn();
        WebFragment page = open(main, "P0082");
        WebNativePluginClass bridge = AppHost.bridge(page);
        AppHost.fromPage(() -> bridge.getCurrentPosition("onPos"));
        // Without the permission the callback still fires, with the text null for both
        // coordinates.
        assertEquals("javascript:onPos(\"null\",\"null\")", lastScript(page));
        // never asked before: the permission prompt, not the app's settings
        AppHost.fromPage(() -> bridge.getGPS("onGps"));
        assertTrue(java.util.Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(25.033);
        here.setLongitude(121.565);
        // A last known network location is set on the LocationManager shadow, so the next call
        // passes 25.033 and 121.565 to the page as strings.
        shadowOf((LocationManager) main.getSystemService(Activity.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        AppHost.fromPage(() -> bridge.getCurrentPosition("onPos"));
        assertEquals("javascript:onPos(\"25.033\",\"121.565\")", lastScript(page));
    }

    @Test
    public void faceAndIdCardCapturesGoBackToThePage() throws Exception {
        MyFamiActivity main = AppHost.loggedIn();
        // The camera permission is granted before the call, and the test expects the capture
        // activity to be started for a result at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        WebFragment page = open(main, "P0082");
        WebNativePluginClass bridge = AppHost.bridge(page);
        AppHost.fromPage(() -> bridge.P0062_PARAM("face", "{\"token\":\"T1\"}", "onFace"));
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(5235, started.requestCode);
        // The capture activity is built from the very intent the app started, so any extras the
        // app put there reach it.
        org.robolectric.android.controller.ActivityController<TakeFaceActivity> camera =
                Robolectric.buildActivity(TakeFaceActivity.class, started.intent).setup();
        AppHost.tap(camera.get(), R.id.button);
        assertTrue(camera.get().isFinishing());
        // Tapping the capture button finishes the screen with a result. Its code and intent are
        // handed to the shell as the system would hand them back.
        main.onActivityResult(5235, shadowOf(camera.get()).getResultCode(), shadowOf(camera.get()).getResultIntent());
        String script = lastScript(page);
        // Either key order of the JSON handed to onFace is accepted, as long as it holds an image
        // entry.
        assertTrue(script, script.startsWith("javascript:onFace(\"{\\\"token\\\":\\\"T1\\\",\\\"image\\\":\\\"") || script.startsWith("javascript:onFace(\"{\\\"image"));
        // the ID card: the recognizer reads the capture, then the picture goes to the page
        AppHost.fromPage(() -> bridge.P0062_PARAM("id", "{\"token\":\"T2\"}", "onId"));
        // The ID card flow is checked only by the callback name and by the URL containing T2 and
        // image.
        assertTrue(AppHost.waitFor(() -> AppHost.webUrl(page).startsWith("javascript:onId("), 5000));
        assertTrue(AppHost.webUrl(page).contains("T2") && AppHost.webUrl(page).contains("image"));
    }

    @Test
    public void idCardRecognizerReportsTheSideAndTheEngineResult() throws Exception {
        // No login is needed: the recognizer only needs an activity in its init map.
        MyFamiActivity main = AppHost.launch(null);
        Bitmap card = Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A blank 320×200 bitmap compressed to JPEG gives real image bytes, so the engine reports
        // the size, 320x200, as the Content of its first field.
        card.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // The one-slot array lets the anonymous callback hand its result out. Errors are stored as
        // the code followed by the message, so a prefix check on the code works.
        String[] got = new String[1];
        CGRecognizerCallback keep = new CGRecognizerCallback() {
            public void success(String result) {
                got[0] = result;
            }

            public void error(int code, String result) {
                got[0] = code + result;
            }
        };
        Map<String, Object> withActivity = new HashMap<>();
        withActivity.put("activity", main);
        // not started: refused
        IdCardRecognizer back = new IdCardRecognizer(new CGImage(jpeg.toByteArray(), 1));
        assertEquals(25016, back.init(new HashMap<>()));
        back.execute(keep);
        assertTrue(got[0], got[0].startsWith("25001"));
        // started: the back side, the engine's fields
        assertEquals(0, back.init(withActivity));
        back.execute(keep);
        JSONObject result = new JSONObject(got[0]);
        assertEquals("back", result.getString("CardSide"));
        assertEquals(0, result.getInt("Code"));
        assertEquals("320x200", result.getJSONArray("FieldList").getJSONObject(0).getString("Content"));
        // a buffer that is no picture: the engine's failure, no fields
        IdCardRecognizer front = new IdCardRecognizer(new CGImage(new byte[]{1, 2, 3}, 0));
        front.init(withActivity);
        front.execute(keep);
        result = new JSONObject(got[0]);
        assertEquals("front", result.getString("CardSide"));
        assertEquals(-1, result.getInt("Code"));
        assertEquals(0, result.getJSONArray("FieldList").length());
    }

    @Test
    public void pageNavigatesTheApp() throws Exception {
        MyFamiActivity main = AppHost.loggedIn();
        WebFragment page = open(main, "P0082");
        WebNativePluginClass bridge = AppHost.bridge(page);
        // The name coupon opens the page for app id Z0004.
        AppHost.fromPage(() -> bridge.goFunction("coupon"));
        WebFragment coupons = AppHost.waitForPage(main, WebFragment.class);
        assertTrue(AppHost.webUrl(coupons).contains("web/Z0004"));
        // a page on an ordinary web view asking the wallet to retry changes nothing
        AppHost.fromPage(() -> AppHost.bridge(coupons).mfpSetAction("P0032_ACT", "1"));
        // Comparing the fragment itself shows that the very same instance is still shown.
        assertEquals(coupons, AppHost.page(main));
        AppHost.fromPage(() -> AppHost.bridge(coupons).goHome());
        AppHost.waitForPage(main, HomeFragment.class);
        // the page asks for a login, and gets the token when it is done
        WebFragment again = open(main, "P0082");
        // goLogin swaps in the login page. setToken from that page must then bring back the same
        // fragment instance, again, and hand it the token through the onLogin callback.
        AppHost.fromPage(() -> AppHost.bridge(again).goLogin("W0001", "onLogin"));
        LoginFragment login = AppHost.waitForPage(main, LoginFragment.class);
        String token = AppHost.server().members.tokenFor("0912345678", "abc123");
        AppHost.fromPage(() -> AppHost.bridge(login).setToken(token, "2000912345678"));
        assertTrue(AppHost.waitFor(() -> AppHost.page(main) == again, 5000));
        assertEquals("javascript:onLogin(\"" + token + "\")", lastScript(again));
        // closing the page goes back
        AppHost.fromPage(() -> AppHost.bridge(again).closeWindow());
        // closeWindow leaves the page, and the wait ends as soon as another fragment is shown, or
        // after 5 s.
        AppHost.waitFor(() -> AppHost.page(main) != again, 5000);
    }
}
