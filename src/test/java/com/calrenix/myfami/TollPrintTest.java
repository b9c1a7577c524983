/*
 * Tests of the eTag functions and of cloud print, all driven through AppHost. Each test opens a
 * function by its code with openFunction, waits for that function's fragment and agrees to its
 * clause. It then types into and taps views by id, and checks dialogs, the member's bill count or
 * the stub server's toll area. topUp is the shared query, balance and top-up flow. Both the P0019
 * and the P0026 fragments must pass it. share and uploaded feed a file to cloud print and collect
 * what the upload reports.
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
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calrenix.myfami.fragment.CloudPrintFragment;
import com.calrenix.myfami.fragment.ETagFragment;
import com.calrenix.myfami.fragment.ETagKTDFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/**
 * eTag: the saved tags (P0018), the top-up (P0019, and P0026 with MMK_ID KTD), unpaid tolls
 * (P0020); cloud print of a shared file (P0013).
 */
@RunWith(RobolectricTestRunner.class)
public class TollPrintTest {

    @After
    public void noCrash() {
        assertTrue(AppHost.crashes.toString(), AppHost.crashes.isEmpty());
    }


    /** the query, balance and top-up pages, as P0019 and P0026 both show them */
    private static void topUp(MyFamiActivity main, Fragment page) throws Exception {
        // An unknown plate is queried first. The lookup fails with a dialog, which must be
        // dismissed before the query can be repeated.
        AppHost.type(main, R.id.etag_query_et_carno, "ZZZ-0000");
        AppHost.type(main, R.id.etag_query_et_id, "A123456789");
        AppHost.tap(main, R.id.etag_query_ib_query);
        assertTrue(AppHost.waitFor(() -> AppHost.dialogText().contains("查無此 eTag 帳戶"), 10000));
        AppHost.answerDialog(AlertDialog.BUTTON_POSITIVE);
        // Only the plate is retyped. The ID typed above stays in its field and is reused by the
        // second query.
        AppHost.type(main, R.id.etag_query_et_carno, "ABC-1234");
        AppHost.tap(main, R.id.etag_query_ib_query);
        assertEquals("350", ((TextView) AppHost.find(main, R.id.etag_balance_tv_amount1)).getText().toString());
        assertEquals("128", ((TextView) AppHost.find(main, R.id.etag_balance_tv_amount2)).getText().toString());
        AppHost.tap(main, R.id.etag_balance_ib_prepaid);
        Spinner amounts = (Spinner) AppHost.find(main, R.id.etag_prepaid_ev_value);
        // The top-up page offers ten amounts.
        assertEquals(10, amounts.getCount());
        // back goes through the pages, then forward again
        AppHost.back(main);
        assertTrue(AppHost.find(main, R.id.etag_balance_ib_prepaid).isShown());
        AppHost.back(main);
        assertTrue(AppHost.find(main, R.id.etag_query_ib_query).isShown());
        // After two Backs the same fragment instance is still shown. So Back steps between the
        // pages inside the one fragment instead of leaving it.
        assertEquals(page, AppHost.page(main));
        // The query is sent again without retyping, which works only because the fields kept their
        // values through the Backs.
        AppHost.tap(main, R.id.etag_query_ib_query);
        AppHost.tap(AppHost.find(main, R.id.etag_balance_ib_prepaid));
        ((Spinner) AppHost.find(main, R.id.etag_prepaid_ev_value)).setSelection(4);
        // The bill count is read before ordering, so the check after the order is relative to
        // whatever bills the member already had.
        int before = AppHost.bills("0912345678");
        AppHost.tap(main, R.id.etag_prepaid_ib_check);
        assertTrue(AppHost.dialogText().contains("500元整"));
        AppHost.answerDialog(AlertDialog.BUTTON_POSITIVE);
        // Confirming creates a bill: a pending-payment dialog appears, and the member has exactly
        // one more bill.
        assertTrue(AppHost.waitFor(() -> AppHost.dialogText().contains("您有待繳費資料"), 10000));
        assertEquals(before + 1, AppHost.bills("0912345678"));
    }

    @Test
    public void topUpAndItsVariant() throws Exception {
        MyFamiActivity main = AppHost.loggedIn();
        main.openFunction("P0019");
        ETagFragment page = AppHost.waitForPage(main, ETagFragment.class);
        AppHost.agreeClause(main);
        topUp(main, page);
        main.openFunction("P0026");
        // P0026 has its own fragment class. topUp compares the shown page against this instance,
        // not against the P0019 one.
        ETagKTDFragment ktd = AppHost.waitForPage(main, ETagKTDFragment.class);
        AppHost.agreeClause(main);
        topUp(main, ktd);
    }

    @Test
    public void unpaidTollsByPlateAndIdEnd() throws Exception {
        MyFamiActivity main = AppHost.loggedIn();
        main.openFunction("P0020");
        AppHost.waitForPage(main, ETagFragment.class);
        AppHost.agreeClause(main);
        int before = AppHost.bills("0912345678");
        AppHost.type(main, R.id.etag_pay_et_carno, "KLM-5678");
        // The second field takes only the last four digits of the ID. A plate and ID end that
        // don't match end in a "查無" dialog.
        AppHost.type(main, R.id.etag_pay_et_id, "5678");
        AppHost.tap(main, R.id.etag_pay_ib_query);
        assertTrue(AppHost.waitFor(() -> AppHost.dialogText().contains("查無"), 10000));
        AppHost.answerDialog(AlertDialog.BUTTON_POSITIVE);
        AppHost.type(main, R.id.etag_pay_et_carno, "ABC-1234");
        AppHost.type(main, R.id.etag_pay_et_id, "6789");
        AppHost.tap(main, R.id.etag_pay_ib_query);
        // The matching pair brings up a dialog with the amount 128, and one bill is added for the
        // member.
        assertTrue(AppHost.waitFor(() -> AppHost.dialogText().contains("128"), 10000));
        assertEquals(before + 1, AppHost.bills("0912345678"));
    }

    @Test
    public void savedTagsAfterTheCamera() throws Exception {
        // Launched without logging in, since saved tags need no member.
        MyFamiActivity main = AppHost.launch(null);
        main.openFunction("P0018");
        // A condition that is never true turns waitFor into a plain 300 ms pause, giving the
        // fragment time to ask for the camera.
        AppHost.waitFor(() -> false, 300);
        // The function asks for the camera under request code 202. The grant is then reported back
        // by calling onRequestPermissionsResult with that same code, as the system would.
        assertEquals(202, shadowOf(main).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main.onRequestPermissionsResult(202, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        ETagFragment page = AppHost.waitForPage(main, ETagFragment.class);
        assertTrue(AppHost.find(main, R.id.etag_scan_tv_empty).isShown());
        // only an eTag code is taken
        AppHost.tap(main, R.id.etag_scan_ib_scan);
        // The scan result is delivered straight through onActivityResult, as a scanner's result
        // intent would arrive. The first code is refused with a dialog. The second is accepted and
        // fills the barcode field.
        main.onActivityResult(49374, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "4710088432158"));
        assertTrue(AppHost.dialogText().contains("eTag條碼錯誤"));
        AppHost.answerDialog(AlertDialog.BUTTON_POSITIVE);
        main.onActivityResult(49374, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "0999812345678"));
        AppHost.type(main, R.id.etag_scan_et_carno, "ABC-1234");
        AppHost.type(main, R.id.etag_scan_et_note, "家用車");
        AppHost.tap(main, R.id.etag_scan_ib_ok);
        ListView list = (ListView) AppHost.find(main, R.id.etag_scan_lv_list);
        // populateItems makes the ListView create its rows, so getChildAt(0) returns a real row to
        // click.
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals("0999812345678", ((TextView) AppHost.find(main, R.id.etag_scan_tv_barcode)).getText().toString());
        // the last tag deleted: the list is empty again, and one Back leaves
        AppHost.tap(main, R.id.etag_scan_tv_edit);
        AppHost.tap(main, R.id.etag_scan_iv_delete);
        AppHost.answerDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(AppHost.find(main, R.id.etag_scan_tv_empty).isShown());
        // After the last tag is deleted, the list is either gone from the hierarchy or hidden.
        assertTrue(main.findViewById(R.id.etag_scan_lv_list) == null || !main.findViewById(R.id.etag_scan_lv_list).isShown());
        AppHost.back(main);
        // A single Back has left the saved-tags page.
        assertTrue(AppHost.page(main) != page);
    }

    /**
     * Writes the content into the app's external files folder and hands an ACTION_SEND carrying
     * that file's Uri to the already running activity through onNewIntent.
     */
    private static void share(MyFamiActivity main, String name, byte[] content) throws Exception {
        File file = new File(main.getExternalFilesDir(null), name);
        Files.write(file.toPath(), content);
        Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        main.onNewIntent(send);
    }

    /**
     * Taps upload and waits up to 40 seconds for the summary dialog. It closes the dialog with its
     * negative button and returns the dialog text joined with the text of the file list. Callers
     * can then check both the success count and the message shown for each file.
     */
    private static String uploaded(MyFamiActivity main) {
        AppHost.find(main, R.id.cloud_print_iv_upload);
        AppHost.tap(main, R.id.cloud_print_iv_upload);
        assertTrue(AppHost.waitFor(() -> AppHost.dialogText().contains("總共傳送"), 40000));
        String summary = AppHost.dialogText();
        AppHost.answerDialog(AlertDialog.BUTTON_NEGATIVE);
        return summary + AppHost.screenText(main.findViewById(R.id.cloud_print_ll_file_list));
    }

    @Test
    public void aFileSharedToTheAppNotRunningIsListedAndUploaded() throws Exception {
        // Logging in first stores a member session, which the new activity below relies on when it
        // uploads.
        AppHost.loggedIn();
        // a new process that the share starts: the shell without the launcher's parameters
        com.calrenix.myfami.model.AppIniHelper.init();
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "notes.pdf");
        Files.write(file.toPath(), "%PDF-1.4 notes".getBytes());
        Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        // The activity is built with the share intent as its starting intent, not given it through
        // onNewIntent. setup() runs it through create, start and resume.
        MyFamiActivity main = org.robolectric.Robolectric.buildActivity(MyFamiActivity.class, send).setup().get();
        AppHost.waitForPage(main, CloudPrintFragment.class);
        AppHost.agreeClause(main);
        String done = uploaded(main);
        // The summary must report one success, and the server's print log must hold the shared
        // file's name as a value.
        assertTrue(done, done.contains("成功1筆") && AppHost.server().tolls.printLog.containsValue("notes.pdf"));
        // two files copied together, with one modification time: the chooser lists both
        File folder = android.os.Environment.getExternalStorageDirectory();
        folder.mkdirs();
        for (String name : new String[]{"a.pdf", "b.pdf"}) {
            Files.write(new File(folder, name).toPath(), "%PDF-1.4".getBytes());
            // Both files get the same modification time, so the chooser can't tell them apart by
            // time.
            new File(folder, name).setLastModified(1700000000000L);
        }
        AppHost.tap(main, R.id.cloud_print_iv_reselect);
        // Reselect opens an AlertDialog whose list is the file chooser. Its rows are created
        // before the text is read.
        ListView chooser = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getListView();
        shadowOf(chooser).populateItems();
        String listed = AppHost.screenText(chooser);
        assertTrue(listed, listed.contains("a.pdf") && listed.contains("b.pdf"));
    }

    @Test
    public void sharedFilesArePrintedOrRefused() throws Exception {
        MyFamiActivity main = AppHost.loggedIn();
        // A ".exe" file starting with "MZ" is shared. The refusal message comes from the server,
        // not from the app.
        share(main, "setup.exe", "MZ".getBytes());
        AppHost.waitForPage(main, CloudPrintFragment.class);
        AppHost.agreeClause(main);
        // a type the service can't print: the server's own message shows
        String refused = uploaded(main);
        assertTrue(refused, refused.contains("成功0筆") && refused.contains("本服務不支援此檔案格式上傳"));
        // Stored documents are counted before the PDF is shared, so the next check is relative.
        int stored = AppHost.server().tolls.documents.size();
        share(main, "menu.pdf", "%PDF-1.4 menu".getBytes());
        AppHost.waitForPage(main, CloudPrintFragment.class);
        String done = uploaded(main);
        assertTrue(done, done.contains("成功1筆"));
        assertEquals(stored + 1, AppHost.server().tolls.documents.size());
        stubserver.TollArea tolls = AppHost.server().tolls;
        // printLog maps each PIN to the file name it was logged under. The PIN for menu.pdf is
        // found by searching its values, giving an empty string if it isn't there.
        String pincode = tolls.printLog.keySet().stream().filter(p -> "menu.pdf".equals(tolls.printLog.get(p))).findFirst().orElse("");
        // logged under its own name, stored as day-of-month plus the extension, one dot
        assertTrue(tolls.documents.get(pincode), tolls.documents.get(pincode).matches("\\d{1,2}\\.pdf"));
        // with a top-up too, the bill page lists both orders: the print with its PIN and end date
        main.openFunction("P0019");
        ETagFragment topUp = AppHost.waitForPage(main, ETagFragment.class);
        AppHost.agreeClause(main);
        topUp(main, topUp);
        main.goToBill();
        // goToBill opens the bill page. Its web URL is fetched from the stub server, so the check
        // reads the HTML the page would load.
        String bill = AppHost.fetch(AppHost.webUrl(AppHost.waitForPage(main, com.calrenix.myfami.fragment.EasyBillFragment.class)));
        // Splitting at "<li>" gives one piece per order. The piece that carries the print's PIN
        // must also name the file and have an end date in the form yyyy/MM/dd.
        String print = java.util.Arrays.stream(bill.split("<li>")).filter(e -> e.contains("PINCODE：" + pincode)).findFirst().orElse("");
        assertTrue(bill, print.contains("FILE_NAME：menu.pdf") && print.matches("(?s).*VALID_END_DATE：\\d{4}/\\d{2}/\\d{2}.*"));
        // The top-up made by topUp, the fifth amount, shows on the same page as an order of 500
        // with MMK_ID KT6.
        assertTrue(bill, bill.contains("MMK_ID：KT6") && bill.contains("AMOUNT：500"));
    }
}
