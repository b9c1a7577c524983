/*
 * Drives the partner points features end to end against the server's points area: exchanging
 * member points for vouchers, reading the partner balance, and exchanging bonus PINs for products.
 * Each test logs in through AppHost, opens a function by its app id, and plays the partner's login
 * page through partnerLogin. Assertions check both the screen and the server's state, such as
 * points left, stock used and PIN use counts. They also check that each exchange adds exactly one
 * bill for the member. The @After check fails a test during which AppHost recorded any crash.
 */
package com.calrenix.myfami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calrenix.myfami.fragment.BonusPinFragment;
import com.calrenix.myfami.fragment.HomeFragment;
import com.calrenix.myfami.fragment.UUPONFragment;
import com.calrenix.myfami.fragment.UUPONQueryFragment;
import com.calrenix.myfami.fragment.WebFragment;
import com.calrenix.myfami.fragment.WebNativePluginClass;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.PointsArea;

/**
 * Points exchange (P0015), the partner's balance (P0022) and bonus PINs (P0017).
 */
@RunWith(RobolectricTestRunner.class)
public class PointsTest {

    /**
     * Runs after every test, so a crash caught by AppHost fails the test even when its own
     * assertions passed; the failure message lists the recorded crashes.
     */
    @After
    public void noCrash() {
        assertTrue(AppHost.crashes.toString(), AppHost.crashes.isEmpty());
    }

    /** what the partner's login page does once the member agrees */
    private static void partnerLogin(WebFragment page, String memberNo, String error) throws Exception {
        // The bridge is only touched once the web view's URL carries the UUPON_LOGIN token query;
        // waiting up to 10 seconds for it keeps the parameters from landing on an earlier page.
        assertTrue(AppHost.waitFor(() -> AppHost.webUrl(page) != null && AppHost.webUrl(page).contains("UUPON_LOGIN?TOKEN="), 10000));
        WebNativePluginClass bridge = AppHost.bridge(page);
        // Both values are written through the page's own bridge before closeWindow, so they are
        // already in place when the login window closes.
        AppHost.fromPage(() -> {
            bridge.setTmpParam("UUPON_ERR_MSG", error);
            bridge.setTmpParam("UUPON_MEMBERNO", memberNo);
            bridge.closeWindow();
        });
    }


    @Test
    public void exchangePointsForVouchers() throws Exception {
        PointsArea points = AppHost.server().points;
        MyFamiActivity main = AppHost.loggedIn();
        // The member's bill count before the exchange; the exchange must raise it by exactly one.
        int bills = AppHost.bills("0912345678");
        main.openFunction("P0015");
        UUPONFragment page = AppHost.waitForPage(main, UUPONFragment.class);
        // Picks the first type of the first category; the clause must then be agreed before the
        // partner login web view appears.
        AppHost.tap(AppHost.list(main, R.id.uupon_lv_category).getChildAt(0).findViewById(R.id.prepaid_ll_type01));
        AppHost.agreeClause(main);
        AppHost.waitFor(() -> AppHost.page(main).getView().findViewById(R.id.webView) != null, 5000);
        partnerLogin(page, "UP0912345678", "");
        // Once member UP0912345678 is logged in at the partner, the exchangeable points come from
        // the server: 3000 here.
        assertEquals("3000", ((TextView) AppHost.find(main, R.id.uupon_tv_act_exg)).getText().toString());
        View rice = AppHost.list(main, R.id.uupon_lv_list).getChildAt(1);
        // two in stock: a third is refused
        AppHost.tap(rice.findViewById(R.id.uupon_iv_plus));
        AppHost.tap(rice.findViewById(R.id.uupon_iv_plus));
        AppHost.tap(rice.findViewById(R.id.uupon_iv_plus));
        // The third tap raises a dialog with any text; after it is answered, the quantity stays at
        // the two in stock.
        assertTrue(AppHost.dialogText().length() > 0);
        AppHost.answerDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals("2", ((TextView) rice.findViewById(R.id.uupon_tv_size)).getText().toString());
        // Two of the second item cost 500 points, which the confirmation dialog shows; 3000 minus
        // 500 leaves 2500 on the server, and item T02 counts two used.
        AppHost.tap(main, R.id.uupon_iv_exchang);
        AppHost.expectDialog("500點");
        AppHost.expectDialog("兌換成功");
        assertEquals(2500, (int) points.points.get("UP0912345678"));
        assertEquals(2, (int) points.used.get("T02"));
        assertEquals(bills + 1, AppHost.bills("0912345678"));

        // the balance page shows what is left; one Back returns to the page before it
        androidx.fragment.app.Fragment before = AppHost.waitForPage(main, com.calrenix.myfami.fragment.EasyBillFragment.class);
        main.openFunction("P0022");
        UUPONQueryFragment query = AppHost.waitForPage(main, UUPONQueryFragment.class);
        partnerLogin(query, "UP0912345678", "");
        // The balance is shown with a thousands separator, so the 2500 points left read as
        // "2,500".
        assertTrue(AppHost.waitFor(() -> "2,500".equals(((TextView) main.findViewById(R.id.uupon_tv_point)).getText().toString()), 10000));
        AppHost.back(main);
        assertEquals(before, AppHost.page(main));
        // the login page's error leaves the balance page with its message
        main.openFunction("P0022");
        UUPONQueryFragment refused = AppHost.waitForPage(main, UUPONQueryFragment.class);
        // An empty member number together with an error message turns into a dialog with that
        // message, and the balance page is closed, so the current page is no longer refused.
        partnerLogin(refused, "", "會員資料異常");
        AppHost.expectDialog("會員資料異常");
        assertTrue(AppHost.page(main) != refused);
    }

    @Test
    public void bonusPinsRegisteredAndStoredAreExchanged() throws Exception {
        PointsArea points = AppHost.server().points;
        // Stores one PIN for the member on the server before login, so the stored list starts with
        // exactly one row.
        points.memberPins.computeIfAbsent("0912345678", k -> new java.util.ArrayList<String>()).add("PN1234567890AB");
        MyFamiActivity main = AppHost.loggedIn();
        int bills = AppHost.bills("0912345678");
        main.openFunction("P0017");
        AppHost.waitForPage(main, BonusPinFragment.class);
        // a stored PIN, chosen from the list after a new start, exchanges under its own activity
        ListView pins = AppHost.list(main, R.id.bonus_pin_lv_datas);
        assertEquals(1, pins.getAdapter().getCount());
        AppHost.tap(pins.getChildAt(0).findViewById(R.id.bonus_pin_iv_exchang));
        AppHost.tap(AppHost.find(main, R.id.clause_agree));
        // the rows the list shows after its layout, as the user sees them
        ListView products = (ListView) AppHost.find(main, R.id.bonus_pin_lv_list);
        // Only laid-out rows are children of the list, so the taps wait until both product rows
        // exist.
        AppHost.waitFor(() -> products.getChildCount() == 2, 10000);
        // One of the first product and two of the second: three in all, which the server records
        // as three uses of the stored PIN.
        AppHost.tap(products.getChildAt(0).findViewById(R.id.bonus_pin_iv_plus));
        AppHost.tap(products.getChildAt(1).findViewById(R.id.bonus_pin_iv_plus));
        AppHost.tap(products.getChildAt(1).findViewById(R.id.bonus_pin_iv_plus));
        AppHost.tap(main, R.id.bonus_pin_iv_exchang);
        AppHost.answerDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(AppHost.waitFor(() -> AppHost.dialogText().contains("兌換成功"), 10000));
        assertEquals(3, (int) points.pinUsed.get("PN1234567890AB"));
        assertEquals(bills + 1, AppHost.bills("0912345678"));
        // continuing shows the PIN page, which one Back leaves
        AppHost.answerDialog(AlertDialog.BUTTON_NEGATIVE);
        AppHost.find(main, R.id.bonus_pin_et_pin_code);
        // a PIN the partner doesn't know is refused; a known one is registered
        AppHost.type(main, R.id.bonus_pin_et_pin_code, "zzzzzzzzzzzz");
        AppHost.tap(main, R.id.bonus_pin_iv_save);
        assertTrue(AppHost.waitFor(() -> AppHost.dialogText().length() > 0, 10000));
        AppHost.answerDialog(AlertDialog.BUTTON_POSITIVE);
        // Typed in lower case but found on the server as AB12CD34EF56, so the PIN is registered in
        // upper case.
        AppHost.type(main, R.id.bonus_pin_et_pin_code, "ab12cd34ef56");
        AppHost.tap(main, R.id.bonus_pin_iv_save);
        assertTrue(AppHost.waitFor(() -> points.memberPins.get("0912345678").contains("AB12CD34EF56"), 10000));
        // One Back from the PIN page reaches the home page.
        AppHost.back(main);
        AppHost.waitForPage(main, HomeFragment.class);
    }
}
