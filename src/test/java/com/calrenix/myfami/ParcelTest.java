/*
 * Drives the store-to-store parcel and gift-card printing flows end to end through MyFamiActivity
 * under Robolectric. Each test works against the test server reached through AppHost.server(), and
 * reads a member's bill count or a card's print count before and after, so each check is relative.
 * openGranted opens an app id, checks the permission request code and feeds back a grant.
 * agreeClause, type, text and chooseItem drive the page's own views and the latest dialog. In
 * payAtPickUpReusesContactsAndShops, the contacts and shop that MyFamiDBHelper stores from the
 * first parcel are what the second form offers.
 */
package com.calrenix.myfami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calrenix.myfami.barcode.GiftCardCaptureActivity;
import com.calrenix.myfami.db.MyFamiDBHelper;
import com.calrenix.myfami.fragment.PrintCardFragment;
import com.calrenix.myfami.fragment.S2SFragment;
import com.calrenix.myfami.fragment.S2SGFFragment;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Store-to-store parcels (P0001, P0035) and gift-card printing (P0043), from the menu's app id
 * through the permission, the clause, the form, the store search and map, to the server's order.
 */
@RunWith(RobolectricTestRunner.class)
public class ParcelTest {

    /**
     * Runs after every test, so a crash caught by AppHost fails the test even when all its
     * assertions passed; the list of crashes is the failure message.
     */
    @After
    public void noCrash() {
        assertTrue(AppHost.crashes.toString(), AppHost.crashes.isEmpty());
    }

    /** opens the app id, which asks for its permission; grants it as the user would */
    private static <T extends Fragment> T openGranted(MyFamiActivity main, String appId, String permission, int code, Class<T> type) {
        // openFunction asks for the permission instead of opening the page; the 300 ms wait, on a
        // condition that never holds, just lets the main looper process the request.
        main.openFunction(appId);
        AppHost.waitFor(() -> false, 300);
        // The request code must match the one passed in, for example 205 for P0001, since the
        // result below is delivered with that same code.
        assertEquals(code, shadowOf(main).getLastRequestedPermission().requestCode);
        // The grant is set in the shadow application first, so any permission check the page makes
        // afterwards also sees it as granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        main.onRequestPermissionsResult(code, new String[]{permission}, new int[]{PackageManager.PERMISSION_GRANTED});
        return AppHost.waitForPage(main, type);
    }

    /**
     * Accepts the clause over a page by ticking the read box and then tapping agree, in that
     * order.
     */
    private static void agreeClause(Fragment page) {
        ((CheckBox) page.getView().findViewById(R.id.clause_cb_readed)).setChecked(true);
        AppHost.tap(page.getView().findViewById(R.id.clause_agree));
    }

    /**
     * Sets the whole value at once without key events, so any text watcher sees the full string in
     * one change.
     */
    private static void type(Fragment page, int id, String text) {
        ((TextView) page.getView().findViewById(id)).setText(text);
    }

    private static String text(Fragment page, int id) {
        // Fails with a ClassCastException if the id is not a TextView, and with a
        // NullPointerException if the page has no such view.
        return ((TextView) page.getView().findViewById(id)).getText().toString();
    }

    /**
     * Clicks the item at the index in the most recent AlertDialog, then gives the looper 300 ms to
     * handle it; in the shop dialog the tests use item 0 to search and item 1 for the stored
     * shops.
     */
    private static void chooseItem(int index) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        AppHost.waitFor(() -> false, 300);
    }

    private static JsonObject member(String phone) throws Exception {
        // Returns null for a phone that is not a member, which makes the caller's get("BILL_QTY")
        // throw.
        return AppHost.server().members.members.get(phone);
    }

    @Test
    public void sendAParcelFromTheMenu() throws Exception {
        MyFamiActivity main = AppHost.launch(null);
        AppHost.login(main, "0912345678", "abc123");
        // Read before the order, so the check at the end is relative: a member who starts with 3
        // bills must end with 4.
        int bills = member("0912345678").get("BILL_QTY").getAsInt();
        S2SFragment page = openGranted(main, "P0001", Manifest.permission.ACCESS_FINE_LOCATION, 205, S2SFragment.class);
        agreeClause(page);
        type(page, R.id.s2s_et_fromName, "王小明");
        type(page, R.id.s2s_et_fromPhone, "0912345678");
        type(page, R.id.s2s_et_toName, "陳小華");
        type(page, R.id.s2s_et_toPhone, "0987");
        // a mobile number that is too short is checked before anything is sent
        AppHost.tap(page.getView().findViewById(R.id.s2s_iv_next));
        // Passing the dialog text as the message shows what the wrong dialog said if the assertion
        // fails.
        assertTrue(AppHost.dialogText(), AppHost.dialogText().contains("收件人手機"));
        AppHost.answerDialog(AlertDialog.BUTTON_POSITIVE);
        type(page, R.id.s2s_et_toPhone, "0987654321");
        // the store: searched by its id, which is padded to six digits, and confirmed on the map
        AppHost.tap(page.getView().findViewById(R.id.s2s_tv_shop));
        chooseItem(0);
        // The id "1001" is padded to six digits, so it is stored as "001001", the value checked
        // among the stored shop ids at the end.
        type(page, R.id.s2s_et_shopId, "1001");
        AppHost.tap(page.getView().findViewById(R.id.s2s_iv_searchById));
        // the only shop with that id goes straight to the map
        AppHost.tap(page.getView().findViewById(R.id.s2s_iv_okBT));
        // Confirming the map's OK sets the shop's name on the form, which the next line checks.
        AppHost.answerDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals("信義店", text(page, R.id.s2s_tv_shop));
        AppHost.tap(page.getView().findViewById(R.id.s2s_iv_next));
        // Waits up to 10 s, because the result view only appears once the order has come back from
        // the server.
        AppHost.waitFor(() -> page.getView().findViewById(R.id.s2s_tv_result) != null, 10000);
        String result = text(page, R.id.s2s_tv_result);
        // The fee for P0001 is 60; the pay-at-pickup parcel in the next test shows 75.
        assertTrue(result, result.contains("訂單編號：P0001") && result.contains("信義店") && result.contains("運費：60 元"));
        assertEquals(bills + 1, member("0912345678").get("BILL_QTY").getAsInt());
        // the contacts and the shop are stored for the next parcel
        assertEquals("陳小華", MyFamiDBHelper.getInstance().getHistoryUsers(1).get(0).value1);
        assertTrue(MyFamiDBHelper.getInstance().getHistoryShopIds().contains("001001"));
    }

    @Test
    public void payAtPickUpReusesContactsAndShops() throws Exception {
        MyFamiActivity main = AppHost.launch(null);
        AppHost.login(main, "0922333444", "pw2222");
        // The permission is granted before the page opens, so openFunction goes straight to the
        // page and no permission result has to be fed back, unlike in openGranted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // a first parcel stores the contacts and the shop; a refused one stores nothing
        main.openFunction("P0001");
        S2SFragment first = AppHost.waitForPage(main, S2SFragment.class);
        agreeClause(first);
        type(first, R.id.s2s_et_fromName, "林大同");
        type(first, R.id.s2s_et_fromPhone, "0922333444");
        type(first, R.id.s2s_et_toName, "黃美玲");
        type(first, R.id.s2s_et_toPhone, "0955111222");
        AppHost.tap(first.getView().findViewById(R.id.s2s_tv_shop));
        chooseItem(0);
        type(first, R.id.s2s_et_shopName, "信義");
        AppHost.tap(first.getView().findViewById(R.id.s2s_iv_searchByName));
        AppHost.tap(first.getView().findViewById(R.id.s2s_iv_okBT));
        AppHost.answerDialog(AlertDialog.BUTTON_POSITIVE);
        AppHost.tap(first.getView().findViewById(R.id.s2s_iv_next));
        // The first order must finish before P0035 opens, because its stored receiver and shop are
        // what the second form offers.
        AppHost.waitFor(() -> first.getView().findViewById(R.id.s2s_tv_result) != null, 10000);

        main.openFunction("P0035");
        S2SGFFragment page = AppHost.waitForPage(main, S2SGFFragment.class);
        agreeClause(page);
        // the sender is filled in; the receiver comes from the stored contacts, the shop from the stored shops
        assertEquals("林大同", text(page, R.id.s2s_et_fromName));
        AppHost.tap(page.getView().findViewById(R.id.s2s_iv_toHistory));
        ListView contacts = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.history_lv_user);
        // Under Robolectric the list has no child views until populateItems lays them out, so
        // getChildAt(0) would be null without it.
        shadowOf(contacts).populateItems();
        AppHost.tap(contacts.getChildAt(0));
        // Tapping the first stored contact fills in the receiver's phone from the first parcel.
        assertEquals("0955111222", text(page, R.id.s2s_et_toPhone));
        AppHost.tap(page.getView().findViewById(R.id.s2s_tv_shop));
        chooseItem(1);
        ListView shops = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.s2s_lv_shop);
        shadowOf(shops).populateItems();
        AppHost.tap(shops.getChildAt(0));
        AppHost.tap(page.getView().findViewById(R.id.s2s_iv_okBT));
        AppHost.answerDialog(AlertDialog.BUTTON_POSITIVE);
        // For P0035, next leads to a payment step rather than straight to the result.
        AppHost.tap(page.getView().findViewById(R.id.s2s_iv_next));
        // the payment: an amount past the limit is refused by the server
        AppHost.waitFor(() -> page.getView().findViewById(R.id.s2s_dp_bank) != null, 10000);
        // The amount 25000 gets past the form and is refused by the server, whose message the wait
        // below looks for.
        type(page, R.id.s2s_et_price, "25000");
        type(page, R.id.s2s_et_branch, "0012");
        type(page, R.id.s2s_et_accountName, "林大同");
        type(page, R.id.s2s_et_accountNo, "123456789012");
        AppHost.tap(page.getView().findViewById(R.id.s2s_iv_send));
        AppHost.waitFor(() -> AppHost.dialogText().contains("代收金額須為"), 10000);
        AppHost.answerDialog(AlertDialog.BUTTON_POSITIVE);
        // Only the amount is changed; the branch, account name and number typed before are kept
        // for the second send.
        type(page, R.id.s2s_et_price, "1500");
        AppHost.tap(page.getView().findViewById(R.id.s2s_iv_send));
        AppHost.waitFor(() -> page.getView().findViewById(R.id.s2s_tv_result) != null, 10000);
        String result = text(page, R.id.s2s_tv_result);
        // The bank line joins the bank picker's selection, which is left unchanged, with the
        // branch, the account number and the account name in brackets.
        assertTrue(result, result.contains("訂單編號：P0035") && result.contains("運費：75 元")
                && result.contains("代收金額：1500 元") && result.contains("臺灣銀行 0012 123456789012（林大同）"));
        // a stored shop deleted from the list is gone
        AppHost.tap(page.getView().findViewById(R.id.s2s_iv_new));
        AppHost.tap(page.getView().findViewById(R.id.s2s_tv_shop));
        chooseItem(1);
        AlertDialog stored = ShadowAlertDialog.getLatestAlertDialog();
        // Deleting takes the dialog's delete first, then the row's own delete, then a positive
        // answer to the confirmation.
        AppHost.tap(stored.findViewById(R.id.history_tv_delete));
        ListView list = (ListView) stored.findViewById(R.id.s2s_lv_shop);
        shadowOf(list).populateItems();
        AppHost.tap(list.getChildAt(0).findViewById(R.id.history_tv_delete));
        AppHost.answerDialog(AlertDialog.BUTTON_POSITIVE);
        // The empty check relies on both orders having stored one and the same shop, so deleting
        // row 0 removes every stored shop.
        assertTrue(MyFamiDBHelper.getInstance().getHistoryShopIds().isEmpty());
    }

    @Test
    public void printAScannedGiftCard() throws Exception {
        MyFamiActivity main = AppHost.launch(null);
        AppHost.login(main, "0912345678", "abc123");
        PrintCardFragment page = openGranted(main, "P0043", Manifest.permission.CAMERA, 214, PrintCardFragment.class);
        // an unknown card is refused
        type(page, R.id.print_card_et_no, "GC0000");
        AppHost.tap(page.getView().findViewById(R.id.print_card_iv_print));
        AppHost.waitFor(() -> AppHost.dialogText().contains("查無此卡號"), 10000);
        AppHost.answerDialog(AlertDialog.BUTTON_POSITIVE);
        // the scanner reads CODE_39 and hands its code back to the page
        AppHost.tap(page.getView().findViewById(R.id.print_card_iv_scan));
        // The scan tap starts the capture activity for a result, so the intent is taken from the
        // activity's queue of started activities.
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(GiftCardCaptureActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals("CODE_39", scan.getStringExtra("SCAN_FORMATS"));
        // Hands back the result the capture activity would give, with the code in SCAN_RESULT; the
        // page then copies it into the number field.
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "GC500A0001"));
        AppHost.waitFor(() -> false, 300);
        assertEquals("GC500A0001", text(page, R.id.print_card_et_no));
        // getOrDefault covers a card that has never been printed, whose count starts at 0.
        int printed = AppHost.server().parcels.prints.getOrDefault("GC500A0001", 0);
        AppHost.tap(page.getView().findViewById(R.id.print_card_iv_print));
        AppHost.waitFor(() -> page.getView().findViewById(R.id.print_card_tv_result) != null, 10000);
        String result = text(page, R.id.print_card_tv_result);
        // (?s) lets .* run across line breaks; the result must show a 12-digit print code followed
        // by a validity line with any text.
        assertTrue(result, result.matches("(?s)禮物卡（500 元）\n列印代碼：\\d{12}\n有效期限：.*"));
        assertEquals(printed + 1, (int) AppHost.server().parcels.prints.get("GC500A0001"));
    }

    @Test
    public void refusedPermissionGoesHome() throws Exception {
        MyFamiActivity main = AppHost.launch(null);
        AppHost.login(main, "0912345678", "abc123");
        main.openFunction("P0035");
        AppHost.waitFor(() -> false, 300);
        // Denying the location permission for P0035, requested with code 206, opens the home page
        // instead of the parcel form.
        assertEquals(206, shadowOf(main).getLastRequestedPermission().requestCode);
        main.onRequestPermissionsResult(206, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        AppHost.waitForPage(main, com.calrenix.myfami.fragment.HomeFragment.class);
    }
}
