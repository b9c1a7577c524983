/*
 * Runs five bill and code payment flows through MyFamiActivity against the test server. start()
 * launches the activity, logs in, opens an app id, waits for its page and accepts the clause, in
 * that order. Each test reads AppHost.bills before acting and then checks the count after each
 * step. A step the server accepts adds one bill per item found, and a refused step adds none.
 * button and collect find a shown RadioButton by its label across the whole window, for area
 * buttons that are picked by name rather than by id.
 */
package com.calrenix.myfami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calrenix.myfami.fragment.EasyBillFragment;
import com.calrenix.myfami.fragment.FuelFeeFragment;
import com.calrenix.myfami.fragment.PincodeFragment;
import com.calrenix.myfami.fragment.PrepaidFragment;
import com.calrenix.myfami.fragment.TrafficFineFragment;
import com.calrenix.myfami.fragment.TransFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Code and bill payments: the payment code (P0041), prepaid items (P0003), traffic fines (P0006),
 * parking records (P0008) and the fuel fee (P0010), each from its app id to the member's bill.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    /**
     * Runs after every test and fails it if AppHost recorded a crash.
     */
    @After
    public void noCrash() {
        assertTrue(AppHost.crashes.toString(), AppHost.crashes.isEmpty());
    }

    /**
     * The steps depend on their order: the clause can only be accepted once waitForPage has the
     * page on screen.
     */
    private static MyFamiActivity start(String appId, Class<? extends Fragment> type) throws Exception {
        MyFamiActivity main = AppHost.launch(null);
        AppHost.login(main, "0912345678", "abc123");
        main.openFunction(appId);
        AppHost.waitForPage(main, type);
        AppHost.agreeClause(main);
        return main;
    }


    @Test
    public void payCodeTypedOrScanned() throws Exception {
        // The camera is granted before the page opens, so the scan tap starts the scanner
        // directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MyFamiActivity main = start("P0041", PincodeFragment.class);
        int before = AppHost.bills("0912345678");
        // A four-character code is refused with an error dialog; the fourteen-character code below
        // gets past that check, but the lookup finds no such code.
        AppHost.type(main, R.id.pincode_et_code, "AB12");
        AppHost.tap(main, R.id.pincode_ib_search);
        AppHost.expectDialog("錯誤");
        AppHost.type(main, R.id.pincode_et_code, "AAAAAAAAAAAAAA");
        AppHost.tap(main, R.id.pincode_ib_search);
        AppHost.expectDialog("查無此代碼繳費序號");
        AppHost.tap(main, R.id.pincode_ib_scan);
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        assertTrue(scan.getStringExtra("SCAN_FORMATS").contains("CODE_39"));
        // The scan result is delivered to the activity with request code 49374, and the scanned
        // code is what the next search looks up.
        main.onActivityResult(49374, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "AB123456789012"));
        AppHost.tap(main, R.id.pincode_ib_search);
        ListView detail = (ListView) AppHost.find(main, R.id.pincode_lv_detail);
        // Fills the list's rows so that screenText can read the bill lines and the total of 1250.
        shadowOf(detail).populateItems();
        String text = AppHost.screenText(detail);
        assertTrue(text, text.contains("台灣電力公司") && text.contains("1250") && text.contains("合計 1250 元"));
        assertEquals(before + 1, AppHost.bills("0912345678"));
        // back returns to the code, and only then leaves
        assertTrue(AppHost.page(main) instanceof PincodeFragment);
        // Back from the result shows the code field again on the same page, rather than leaving
        // the page.
        AppHost.back(main);
        assertTrue(AppHost.find(main, R.id.pincode_et_code).isShown());
        assertTrue(AppHost.page(main) instanceof PincodeFragment);
        // continue from the result goes to the code as well, and back there leaves
        AppHost.tap(main, R.id.pincode_ib_search);
        AppHost.tap(main, R.id.pincode_ib_continue);
        assertTrue(AppHost.find(main, R.id.pincode_et_code).isShown());
        AppHost.back(main);
        // Back from the code field now leaves the payment page.
        assertFalse(AppHost.page(main) instanceof PincodeFragment);
    }

    @Test
    public void prepaidItemsGoToTheBill() throws Exception {
        MyFamiActivity main = start("P0003", PrepaidFragment.class);
        int before = AppHost.bills("0912345678");
        ListView types = (ListView) AppHost.find(main, R.id.prepaid_lv_type);
        shadowOf(types).populateItems();
        // Tapping the first type fills the vendor list.
        AppHost.tap(types.getChildAt(0).findViewById(R.id.prepaid_ll_type01));
        ListView vendors = (ListView) AppHost.find(main, R.id.prepaid_lv_ventype);
        shadowOf(vendors).populateItems();
        View vendor = vendors.getChildAt(0).findViewById(R.id.prepaid_iv_type01);
        // The vendor's click listener is only set once its data has loaded, so the test waits up
        // to 10 s before tapping.
        AppHost.waitFor(() -> vendor.hasOnClickListeners(), 10000);
        AppHost.tap(vendor);
        ListView items = (ListView) AppHost.find(main, R.id.prepaid_lv_prepaid);
        shadowOf(items).populateItems();
        View row = items.getChildAt(0);
        // nothing chosen: refused on the device
        AppHost.tap(row.findViewById(R.id.prepaid_iv_addbill));
        AppHost.expectDialog("數量不可為0");
        // Two taps on plus give a quantity of 2 and a total of 300, so the first item costs 150.
        AppHost.tap(row.findViewById(R.id.prepaid_iv_plus));
        AppHost.tap(row.findViewById(R.id.prepaid_iv_plus));
        assertEquals("2", ((TextView) row.findViewById(R.id.prepaid_tv_size)).getText().toString());
        assertEquals("300", ((TextView) AppHost.find(main, R.id.prepaid_tv_total)).getText().toString());
        AppHost.tap(row.findViewById(R.id.prepaid_iv_addbill));
        AppHost.expectDialog("加入便利帳單儲存成功");
        assertEquals(before + 1, AppHost.bills("0912345678"));
    }

    /**
     * Searches from the root view, so buttons outside the parcel area are also found; it fails
     * with IndexOutOfBoundsException when no shown button has that label, and returns the first
     * one in view order when several do.
     */
    private static RadioButton button(MyFamiActivity main, String text) {
        List<RadioButton> found = new ArrayList<RadioButton>();
        collect(main.findViewById(R.id.trans_ll_1).getRootView(), text, found);
        return found.get(0);
    }

    /**
     * Walks the view tree depth first, adding a view before its children; it only adds
     * RadioButtons whose text equals the label exactly and that are shown on screen.
     */
    private static void collect(View v, String text, List<RadioButton> found) {
        if (v instanceof RadioButton && text.equals(((RadioButton) v).getText().toString()) && v.isShown()) {
            found.add((RadioButton) v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), text, found);
            }
        }
    }

    @Test
    public void trafficFinesByIdOrTicketAndTheHistory() throws Exception {
        MyFamiActivity main = start("P0006", TrafficFineFragment.class);
        int before = AppHost.bills("0912345678");
        // Searching before any type is chosen brings up a dialog; only its non-empty text is
        // checked.
        AppHost.tap(main, R.id.ticket_iv_search);
        assertTrue(AppHost.dialogText().length() > 0);
        AppHost.answerDialog(AlertDialog.BUTTON_POSITIVE);
        ((RadioButton) AppHost.find(main, R.id.ticket_rg_63)).setChecked(true);
        AppHost.tap(main, R.id.ticket_iv_search);
        // under 18: refused on the device
        AppHost.type(main, R.id.ticket_et_id, "A123456789");
        // This birthday is refused on the device: the dialog appears and the bill count stays
        // unchanged.
        AppHost.type(main, R.id.ticket_et_birthday, "1000101");
        AppHost.tap(main, R.id.ticket_iv_search);
        assertTrue(AppHost.dialogText().length() > 0);
        AppHost.answerDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(before, AppHost.bills("0912345678"));
        // With an accepted birthday the server finds fines and adds two bills.
        AppHost.type(main, R.id.ticket_et_birthday, "0790101");
        AppHost.tap(main, R.id.ticket_iv_search);
        AppHost.waitFor(() -> AppHost.dialogText().length() > 0, 10000);
        assertEquals(before + 2, AppHost.bills("0912345678"));
        // fines found lead to the bill
        AppHost.answerDialog(AlertDialog.BUTTON_POSITIVE);
        AppHost.waitForPage(main, EasyBillFragment.class);
        // the next visit offers the last type and ID again; a ticket with a plate of another car finds nothing
        main.openFunction("P0006");
        AppHost.waitForPage(main, TrafficFineFragment.class);
        // On the next visit the last type is checked again, and the next search offers the last
        // ID.
        assertTrue(((RadioButton) AppHost.find(main, R.id.ticket_rg_63)).isChecked());
        AppHost.tap(main, R.id.ticket_iv_search);
        assertEquals("A123456789", ((TextView) AppHost.find(main, R.id.ticket_et_id)).getText().toString());
        // Back returns to the type choice, so that a different type can be picked.
        AppHost.back(main);
        ((RadioButton) AppHost.find(main, R.id.ticket_rg_66)).setChecked(true);
        AppHost.tap(main, R.id.ticket_iv_search);
        ((RadioButton) AppHost.find(main, R.id.ticket_rg_1)).setChecked(true);
        AppHost.type(main, R.id.ticket_et_id, "TA1234567");
        AppHost.type(main, R.id.ticket_et_carno, "XYZ-0001");
        AppHost.tap(main, R.id.ticket_iv_search);
        AppHost.waitFor(() -> AppHost.dialogText().length() > 0, 10000);
        // The plate of another car finds nothing, so the count stays at before + 2; the plate
        // ABC-1234 then adds a third bill.
        assertEquals(before + 2, AppHost.bills("0912345678"));
        AppHost.answerDialog(AlertDialog.BUTTON_POSITIVE);
        AppHost.type(main, R.id.ticket_et_carno, "ABC-1234");
        AppHost.tap(main, R.id.ticket_iv_search);
        AppHost.waitFor(() -> AppHost.dialogText().length() > 0, 10000);
        assertEquals(before + 3, AppHost.bills("0912345678"));
    }

    @Test
    public void parkingRecordsPerArea() throws Exception {
        MyFamiActivity main = start("P0008", TransFragment.class);
        int before = AppHost.bills("0912345678");
        // 22 areas come from the server; 21 fit
        assertTrue(AppHost.find(main, R.id.trans_rb_21).isShown());
        assertTrue(AppHost.find(main, R.id.trans_ll_7).isShown());
        // Searching with no area chosen is refused with a dialog.
        AppHost.tap(main, R.id.trans_iv_search);
        AppHost.expectDialog("您尚未選擇區域");
        // Areas are picked by label, because their buttons are looked up by text rather than by
        // id.
        AppHost.tap(button(main, "台北市"));
        AppHost.tap(button(main, "新北市"));
        ((RadioButton) AppHost.find(main, R.id.trans_rg_c)).setChecked(true);
        // The plate is typed in lower case.
        AppHost.type(main, R.id.trans_et_carno, "abc-1234");
        AppHost.tap(main, R.id.trans_iv_search);
        ListView counts = (ListView) AppHost.find(main, R.id.trans_lv_counts);
        shadowOf(counts).populateItems();
        String text = AppHost.screenText(counts);
        assertTrue(text, text.contains("台北市\n3 筆記錄") && text.contains("新北市\n1 筆記錄"));
        // Three records in one area and one in the other add four bills, one for each record.
        assertEquals(before + 4, AppHost.bills("0912345678"));
        // back to the choice, which is kept
        AppHost.tap(main, R.id.hg_iv_continue);
        assertTrue(button(main, "台北市").isChecked());
    }

    @Test
    public void fuelFeeByIdAndPlate() throws Exception {
        MyFamiActivity main = start("P0010", FuelFeeFragment.class);
        int before = AppHost.bills("0912345678");
        AppHost.type(main, R.id.ff_et_id, "A12345");
        AppHost.tap(main, R.id.ff_iv_search);
        // A six-character ID is refused, and a well-formed ID with nothing due gets "查無資料".
        AppHost.expectDialog("身分證字號/統一編號錯誤");
        AppHost.type(main, R.id.ff_et_id, "B223456789");
        AppHost.tap(main, R.id.ff_iv_search);
        AppHost.expectDialog("查無資料");
        // The ID is typed in lower case but offered again in upper case, A123456789, on the next
        // visit.
        AppHost.type(main, R.id.ff_et_id, "a123456789");
        AppHost.type(main, R.id.ff_et_carno, "ABC-1234");
        AppHost.tap(main, R.id.ff_iv_search);
        AppHost.expectDialog("您有待繳費資料");
        assertEquals(before + 1, AppHost.bills("0912345678"));
        AppHost.waitForPage(main, EasyBillFragment.class);
        // the ID and plate are offered again
        main.openFunction("P0010");
        AppHost.waitForPage(main, FuelFeeFragment.class);
        assertEquals("A123456789", ((TextView) AppHost.find(main, R.id.ff_et_id)).getText().toString());
        // The ID history button exists once an ID has been stored.
        assertNotNull(AppHost.find(main, R.id.ff_iv_idHistory));
    }
}
