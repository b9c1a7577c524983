package com.calrenix.myfami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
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

    @After
    public void noCrash() {
        assertTrue(AppHost.crashes.toString(), AppHost.crashes.isEmpty());
    }

    private static MyFamiActivity start(String appId, Class<? extends Fragment> type) throws Exception {
        MyFamiActivity main = AppHost.launch(null);
        AppHost.login(main, "0912345678", "abc123");
        main.openFunction(appId);
        Fragment page = AppHost.waitForPage(main, type);
        AppHost.waitFor(() -> page.getView().findViewById(R.id.clause_agree) != null, 5000);
        ((CheckBox) page.getView().findViewById(R.id.clause_cb_readed)).setChecked(true);
        AppHost.tap(page.getView().findViewById(R.id.clause_agree));
        return main;
    }

    private static View find(MyFamiActivity main, int id) {
        AppHost.waitFor(() -> main.findViewById(id) != null && main.findViewById(id).isShown(), 10000);
        return main.findViewById(id);
    }

    private static void type(MyFamiActivity main, int id, String text) {
        ((TextView) find(main, id)).setText(text);
    }

    private static int bills() throws Exception {
        return AppHost.server().members.members.get("0912345678").get("BILL_QTY").getAsInt();
    }

    /** waits for a dialog whose text holds the words, and closes it */
    private static void expectDialog(String words) {
        assertTrue(words + " / " + AppHost.dialogText(), AppHost.waitFor(() -> AppHost.dialogText().contains(words), 10000));
        AppHost.answerDialog(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void payCodeTypedOrScanned() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MyFamiActivity main = start("P0041", PincodeFragment.class);
        int before = bills();
        type(main, R.id.pincode_et_code, "AB12");
        AppHost.tap(main, R.id.pincode_ib_search);
        expectDialog("錯誤");
        type(main, R.id.pincode_et_code, "AAAAAAAAAAAAAA");
        AppHost.tap(main, R.id.pincode_ib_search);
        expectDialog("查無此代碼繳費序號");
        AppHost.tap(main, R.id.pincode_ib_scan);
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        assertTrue(scan.getStringExtra("SCAN_FORMATS").contains("CODE_39"));
        main.onActivityResult(49374, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "AB123456789012"));
        AppHost.tap(main, R.id.pincode_ib_search);
        ListView detail = (ListView) find(main, R.id.pincode_lv_detail);
        shadowOf(detail).populateItems();
        String text = AppHost.screenText(detail);
        assertTrue(text, text.contains("台灣電力公司") && text.contains("1250") && text.contains("合計 1250 元"));
        assertEquals(before + 1, bills());
        // back returns to the code, and only then leaves
        assertTrue(AppHost.page(main) instanceof PincodeFragment);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(find(main, R.id.pincode_et_code).isShown());
        assertTrue(AppHost.page(main) instanceof PincodeFragment);
    }

    @Test
    public void prepaidItemsGoToTheBill() throws Exception {
        MyFamiActivity main = start("P0003", PrepaidFragment.class);
        int before = bills();
        ListView types = (ListView) find(main, R.id.prepaid_lv_type);
        shadowOf(types).populateItems();
        AppHost.tap(types.getChildAt(0).findViewById(R.id.prepaid_ll_type01));
        ListView vendors = (ListView) find(main, R.id.prepaid_lv_ventype);
        shadowOf(vendors).populateItems();
        View vendor = vendors.getChildAt(0).findViewById(R.id.prepaid_iv_type01);
        AppHost.waitFor(() -> vendor.hasOnClickListeners(), 10000);
        AppHost.tap(vendor);
        ListView items = (ListView) find(main, R.id.prepaid_lv_prepaid);
        shadowOf(items).populateItems();
        View row = items.getChildAt(0);
        // nothing chosen: refused on the device
        AppHost.tap(row.findViewById(R.id.prepaid_iv_addbill));
        expectDialog("數量不可為0");
        AppHost.tap(row.findViewById(R.id.prepaid_iv_plus));
        AppHost.tap(row.findViewById(R.id.prepaid_iv_plus));
        assertEquals("2", ((TextView) row.findViewById(R.id.prepaid_tv_size)).getText().toString());
        assertEquals("300", ((TextView) find(main, R.id.prepaid_tv_total)).getText().toString());
        AppHost.tap(row.findViewById(R.id.prepaid_iv_addbill));
        expectDialog("加入便利帳單儲存成功");
        assertEquals(before + 1, bills());
    }

    private static RadioButton button(MyFamiActivity main, String text) {
        List<RadioButton> found = new ArrayList<RadioButton>();
        collect(main.findViewById(R.id.trans_ll_1).getRootView(), text, found);
        return found.get(0);
    }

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
        int before = bills();
        AppHost.tap(main, R.id.ticket_iv_search);
        assertTrue(AppHost.dialogText().length() > 0);
        AppHost.answerDialog(AlertDialog.BUTTON_POSITIVE);
        ((RadioButton) find(main, R.id.ticket_rg_63)).setChecked(true);
        AppHost.tap(main, R.id.ticket_iv_search);
        // under 18: refused on the device
        type(main, R.id.ticket_et_id, "A123456789");
        type(main, R.id.ticket_et_birthday, "1000101");
        AppHost.tap(main, R.id.ticket_iv_search);
        assertTrue(AppHost.dialogText().length() > 0);
        AppHost.answerDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(before, bills());
        type(main, R.id.ticket_et_birthday, "0790101");
        AppHost.tap(main, R.id.ticket_iv_search);
        AppHost.waitFor(() -> AppHost.dialogText().length() > 0, 10000);
        assertEquals(before + 2, bills());
        // fines found lead to the bill
        AppHost.answerDialog(AlertDialog.BUTTON_POSITIVE);
        AppHost.waitForPage(main, EasyBillFragment.class);
        // the next visit offers the last type and ID again; a ticket with a plate of another car finds nothing
        main.openFunction("P0006");
        AppHost.waitForPage(main, TrafficFineFragment.class);
        assertTrue(((RadioButton) find(main, R.id.ticket_rg_63)).isChecked());
        AppHost.tap(main, R.id.ticket_iv_search);
        assertEquals("A123456789", ((TextView) find(main, R.id.ticket_et_id)).getText().toString());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ((RadioButton) find(main, R.id.ticket_rg_66)).setChecked(true);
        AppHost.tap(main, R.id.ticket_iv_search);
        ((RadioButton) find(main, R.id.ticket_rg_1)).setChecked(true);
        type(main, R.id.ticket_et_id, "TA1234567");
        type(main, R.id.ticket_et_carno, "XYZ-0001");
        AppHost.tap(main, R.id.ticket_iv_search);
        AppHost.waitFor(() -> AppHost.dialogText().length() > 0, 10000);
        assertEquals(before + 2, bills());
        AppHost.answerDialog(AlertDialog.BUTTON_POSITIVE);
        type(main, R.id.ticket_et_carno, "ABC-1234");
        AppHost.tap(main, R.id.ticket_iv_search);
        AppHost.waitFor(() -> AppHost.dialogText().length() > 0, 10000);
        assertEquals(before + 3, bills());
    }

    @Test
    public void parkingRecordsPerArea() throws Exception {
        MyFamiActivity main = start("P0008", TransFragment.class);
        int before = bills();
        // 22 areas come from the server; 21 fit
        assertTrue(find(main, R.id.trans_rb_21).isShown());
        assertTrue(find(main, R.id.trans_ll_7).isShown());
        AppHost.tap(main, R.id.trans_iv_search);
        expectDialog("您尚未選擇區域");
        AppHost.tap(button(main, "台北市"));
        AppHost.tap(button(main, "新北市"));
        ((RadioButton) find(main, R.id.trans_rg_c)).setChecked(true);
        type(main, R.id.trans_et_carno, "abc-1234");
        AppHost.tap(main, R.id.trans_iv_search);
        ListView counts = (ListView) find(main, R.id.trans_lv_counts);
        shadowOf(counts).populateItems();
        String text = AppHost.screenText(counts);
        assertTrue(text, text.contains("台北市\n3 筆記錄") && text.contains("新北市\n1 筆記錄"));
        assertEquals(before + 4, bills());
        // back to the choice, which is kept
        AppHost.tap(main, R.id.hg_iv_continue);
        assertTrue(button(main, "台北市").isChecked());
    }

    @Test
    public void fuelFeeByIdAndPlate() throws Exception {
        MyFamiActivity main = start("P0010", FuelFeeFragment.class);
        int before = bills();
        type(main, R.id.ff_et_id, "A12345");
        AppHost.tap(main, R.id.ff_iv_search);
        expectDialog("身分證字號/統一編號錯誤");
        type(main, R.id.ff_et_id, "B223456789");
        AppHost.tap(main, R.id.ff_iv_search);
        expectDialog("查無資料");
        type(main, R.id.ff_et_id, "a123456789");
        type(main, R.id.ff_et_carno, "ABC-1234");
        AppHost.tap(main, R.id.ff_iv_search);
        expectDialog("您有待繳費資料");
        assertEquals(before + 1, bills());
        AppHost.waitForPage(main, EasyBillFragment.class);
        // the ID and plate are offered again
        main.openFunction("P0010");
        AppHost.waitForPage(main, FuelFeeFragment.class);
        assertEquals("A123456789", ((TextView) find(main, R.id.ff_et_id)).getText().toString());
        assertNotNull(find(main, R.id.ff_iv_idHistory));
    }
}
