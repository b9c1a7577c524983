/*
 * Robolectric tests that walk the laundry order from a logged-in main activity: location
 * permission, the clause, a service, garments, the sender, a voucher and a pick-up store, then the
 * order and its result page. The helpers wait for each view to exist in the fragment's current
 * layout before using it, since views appear only once their step is shown. Each outcome is
 * checked on screen and in the stub server's laundry orders and used vouchers, and in the member's
 * bill count.
 */
package com.calrenix.myfami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.calrenix.myfami.fragment.LaundryFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashSet;
import java.util.Set;

/**
 * The laundry order (P0005): service, garments, sender, voucher, pick-up store, order and log.
 */
@RunWith(RobolectricTestRunner.class)
public class LaundryTest {

    /**
     * Both location permissions, granted together to the application when a test needs them.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    @After
    public void noCrash() {
        assertTrue(AppHost.crashes.toString(), AppHost.crashes.isEmpty());
    }

    private static View view(LaundryFragment page, int id) {
        // Waits up to 10 seconds for the view to exist in the fragment's layout; if it never
        // appears, the lookup below returns null.
        AppHost.waitFor(() -> page.getView().findViewById(id) != null, 10000);
        return page.getView().findViewById(id);
    }

    private static void type(LaundryFragment page, int id, String text) {
        ((TextView) view(page, id)).setText(text);
    }

    /** adds garments by the row's + button: counts[i] of row i */
    private static void addGarments(LaundryFragment page, int... counts) {
        ListView list = (ListView) view(page, R.id.laundry_lv_list);
        // populateItems lays out the adapter's rows so that getChildAt(i) returns row i; without
        // it the list has no children to tap.
        shadowOf(list).populateItems();
        for (int i = 0; i < counts.length; i++) {
            for (int n = 0; n < counts[i]; n++) {
                // Each tap on a row's + button adds one garment of that row, so counts {0, 0, 0,
                // 1} adds one coat from row 3.
                AppHost.tap(list.getChildAt(i).findViewById(R.id.laundry_iv_add));
            }
        }
    }

    private static String result(LaundryFragment page) {
        // Waits for the result message view, then returns all the page's text, which the tests
        // search for the order number, total and garments.
        AppHost.waitFor(() -> page.getView().findViewById(R.id.laundry_tv_resultMsg_1) != null, 10000);
        return AppHost.screenText(page.getView());
    }

    private static Set<String> orders() throws Exception {
        // Copies the server's order ids. A later copy with this one removed leaves only the orders
        // created in between.
        return new HashSet<String>(AppHost.server().laundry.orders.keySet());
    }

    /** another store than the sender's: by city and district, confirmed on the map */
    private static void storeOnMap(LaundryFragment page) {
        AppHost.tap(view(page, R.id.laundry_et_store));
        // Item 1 of the store dialog is the search by city and district; the other test picks item
        // 0, the sending store.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AppHost.waitFor(() -> false, 300);
        Spinner area = (Spinner) view(page, R.id.s2s_sp_searchByArea);
        // Index 1 of the city spinner must be 台北市, which is checked right after.
        area.setSelection(1);
        AppHost.waitFor(() -> false, 300);
        assertEquals("台北市", area.getSelectedItem());
        Spinner district = (Spinner) view(page, R.id.s2s_sp_searchByCounties);
        // Selects 南港區 by value rather than by index, since its position depends on the district
        // list loaded for the city.
        for (int i = 0; i < district.getCount(); i++) {
            if ("南港區".equals(district.getItemAtPosition(i))) {
                district.setSelection(i);
            }
        }
        AppHost.waitFor(() -> false, 300);
        // Sends a touch down and a touch up 50 ms apart on the shop spinner; the tests then expect
        // 南港店 as the chosen store.
        long t = SystemClock.uptimeMillis();
        view(page, R.id.s2s_sp_searchByShop).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view(page, R.id.s2s_sp_searchByShop).dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        AppHost.tap(view(page, R.id.s2s_iv_okBT));
        // Confirming on the map brings up a dialog, answered with the positive button to keep the
        // store.
        AppHost.answerDialog(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void orderWithAStoreSearchedOnTheMap() throws Exception {
        MyFamiActivity main = AppHost.launch(null);
        AppHost.login(main, "0912345678", "abc123");
        int bills = AppHost.server().members.members.get("0912345678").get("BILL_QTY").getAsInt();
        main.openFunction("P0005");
        AppHost.waitFor(() -> false, 300);
        // Opening laundry first requests location permission with code 212; the page appears only
        // after the result is fed back.
        assertEquals(212, shadowOf(main).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        // Robolectric does not deliver a permission result by itself, so the activity's callback
        // is called directly with both permissions granted.
        main.onRequestPermissionsResult(212, LOCATION, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        LaundryFragment page = AppHost.waitForPage(main, LaundryFragment.class);
        ((CheckBox) view(page, R.id.clause_cb_readed)).setChecked(true);
        AppHost.tap(view(page, R.id.clause_agree));
        // the booked service: a day from the picker, then the price list
        AppHost.tap(view(page, R.id.laundry_iv_menu02));
        AppHost.tap(view(page, R.id.laundry_iv_okBT));
        addGarments(page, 2);
        // Two taps on row 0 give a garment count of 2.
        assertEquals("2", ((TextView) view(page, R.id.laundry_tv_count)).getText().toString());
        // two shirts (120) are below the minimum (200): cancelled, and a coat added (270)
        AppHost.tap(view(page, R.id.laundry_iv_ok));
        assertTrue(AppHost.dialogText().contains("未達最低金額"));
        // The negative button dismisses the minimum-amount dialog and stays on the garment list.
        AppHost.answerDialog(AlertDialog.BUTTON_NEGATIVE);
        addGarments(page, 0, 0, 0, 1);
        AppHost.tap(view(page, R.id.laundry_iv_ok));
        type(page, R.id.laundry_et_name, "王小明");
        type(page, R.id.laundry_et_phone, "0912345678");
        type(page, R.id.laundry_et_voucherNumber, "NOSUCH");
        // another store: by city and district, confirmed on the map
        storeOnMap(page);
        assertEquals("南港店", ((TextView) view(page, R.id.laundry_et_store)).getText().toString());
        // back from the sender goes to the garments; on again, the store is chosen anew
        page.backStep();
        assertTrue(view(page, R.id.laundry_tv_count).isShown());
        AppHost.tap(view(page, R.id.laundry_iv_ok));
        storeOnMap(page);
        assertEquals("南港店", ((TextView) view(page, R.id.laundry_et_store)).getText().toString());
        // an unknown voucher stops the order
        Set<String> before = orders();
        AppHost.tap(view(page, R.id.laundry_iv_next));
        assertTrue(AppHost.waitFor(() -> AppHost.dialogText().contains("查無此活動序號"), 10000));
        AppHost.answerDialog(AlertDialog.BUTTON_POSITIVE);
        // The refused voucher created no order on the server.
        assertEquals(before, orders());
        // With the voucher cleared, the same order goes through.
        type(page, R.id.laundry_et_voucherNumber, "");
        AppHost.tap(view(page, R.id.laundry_iv_next));
        String shown = result(page);
        Set<String> after = orders();
        after.removeAll(before);
        // Exactly one order is new, so next() takes its id.
        String order = after.iterator().next();
        assertTrue(shown, shown.contains("訂單編號：" + order) && shown.contains("$270元") && shown.contains("襯衫X2件") && shown.contains("外套X1件"));
        // The server got the store identifier of the shop chosen on the map with the order.
        assertEquals("001002", AppHost.server().laundry.orders.get(order));
        // A sent order adds one to the member's bill count on the server.
        assertEquals(bills + 1, AppHost.server().members.members.get("0912345678").get("BILL_QTY").getAsInt());
        // back from the result goes to the service choice
        page.backStep();
        // Back from the result returns to the service choice, so the first service icon shows
        // again.
        assertTrue(view(page, R.id.laundry_iv_menu01).isShown());
    }

    @Test
    public void voucherAndAStoreFromHistory() throws Exception {
        MyFamiActivity main = AppHost.launch(null);
        AppHost.login(main, "0922333444", "pw2222");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        com.calrenix.myfami.model.HistoryBean stored = new com.calrenix.myfami.model.HistoryBean();
        stored.type = 26;
        stored.text1 = "板橋店";
        stored.text2 = "002001";
        // A history entry of type 26 holds a store name and the store identifier, which the
        // store-history dialog lists and the order sends.
        com.calrenix.myfami.db.MyFamiDBHelper.getInstance().addHistory(stored);
        main.openFunction("P0005");
        LaundryFragment page = AppHost.waitForPage(main, LaundryFragment.class);
        // The clause is accepted only if its page shows.
        if (page.getView().findViewById(R.id.clause_cb_readed) != null) {
            ((CheckBox) view(page, R.id.clause_cb_readed)).setChecked(true);
            AppHost.tap(view(page, R.id.clause_agree));
        }
        AppHost.tap(view(page, R.id.laundry_iv_menu01));
        addGarments(page, 0, 0, 0, 2);
        AppHost.tap(view(page, R.id.laundry_iv_ok));
        type(page, R.id.laundry_et_name, "陳美華");
        type(page, R.id.laundry_et_phone, "0922333444");
        type(page, R.id.laundry_et_voucherNumber, "WASH299");
        // the sending store first, then a store from history: the history's store is the one sent
        AppHost.tap(view(page, R.id.laundry_et_store));
        // Item 0 of the store dialog is the sending store, which the history choice then replaces.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AppHost.tap(view(page, R.id.laundry_iv_storeHistory));
        ListView history = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.history_lv_user);
        shadowOf(history).populateItems();
        // Picks the first history row, the entry added above.
        AppHost.tap(history.getChildAt(0));
        assertEquals("板橋店", ((TextView) view(page, R.id.laundry_et_store)).getText().toString());
        Set<String> before = orders();
        AppHost.tap(view(page, R.id.laundry_iv_next));
        String shown = result(page);
        Set<String> after = orders();
        after.removeAll(before);
        // The new order carries the identifier from the history entry, not the sending store's.
        assertEquals("002001", AppHost.server().laundry.orders.get(after.iterator().next()));
        assertTrue(shown, shown.contains("活動序號：WASH299") && shown.contains("$299元") && shown.contains("外套X2件"));
        // the voucher is spent
        assertTrue(AppHost.server().laundry.usedVouchers.contains("WASH299"));
    }
}
