/*
 * Wallet tests, partly through the app's screens and partly by calling the stub server's P0032 API
 * the way a wallet page's script does. The member store on the stub server is read directly to
 * check cards, balances and status codes. pageCall is the shared request builder: it adds the
 * member's token, encodes the body and returns the parsed reply. The last two tests drive the
 * mini-program payment module and the wallet SDK's card binding with no login.
 */
package com.calrenix.myfami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.calrenix.myfami.db.MyFamiDBHelper;
import com.calrenix.myfami.fragment.FamiPayFragment;
import com.calrenix.myfami.fragment.HomeFragment;
import com.calrenix.myfami.fragment.WebFragment;
import com.calrenix.myfami.uni.UniPayModule;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import io.dcloud.feature.uniapp.common.UniSDKInstance;
import my.com.elnefen.SSMobileWalletKit.ui.SSBindCardActivity;
import my.com.elnefen.SSMobileWalletKit.ui.SSCardIOActivity;
import my.com.elnefen.SSMobileWalletKit.util.cardscan.CardBindHelper;
import my.com.elnefen.SSMobileWalletKit.util.cardscan.WalletSession;
import my.com.elnefen.SSMobileWalletKit.vo.SSDesignVO;

/**
 * The wallet: cards (default, delete, edit, open), the payment password first, add value and
 * transfer as the wallet's pages do them, and the mini-program's payment page.
 */
@RunWith(RobolectricTestRunner.class)
public class WalletTest {

    @After
    public void noCrash() {
        assertTrue(AppHost.crashes.toString(), AppHost.crashes.isEmpty());
    }

    /** what a wallet page's script sends: json_info with the member's token */
    private static JsonObject pageCall(String key, String json) throws Exception {
        // Uses the token the app stored in its local database at login, so the call acts as the
        // member who is logged in.
        return pageCall(MyFamiDBHelper.getInstance().getToken(), key, json);
    }

    /**
     * Adds TOKEN to the JSON, Base64-encodes its UTF-8 bytes and sends that URL-encoded as the
     * json_info form field. setDoOutput makes the connection a POST. The reply body is parsed as a
     * JSON object, whose STATUS_CODE the tests compare.
     */
    private static JsonObject pageCall(String token, String key, String json) throws Exception {
        // Gson's parseString is lenient, which lets the tests write bodies such as {PWD:'12ab'}
        // with single quotes and unquoted names.
        JsonObject o = JsonParser.parseString(json).getAsJsonObject();
        o.addProperty("TOKEN", token);
        HttpURLConnection c = (HttpURLConnection) new URL(AppHost.server().getBaseUrl() + "api/P0032/" + key).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("json_info=" + URLEncoder.encode(Base64.getEncoder().encodeToString(o.toString().getBytes(StandardCharsets.UTF_8)), "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static JsonArray cards(String member) {
        try {
            return AppHost.server().members.members.get(member).getAsJsonArray("CARDS");
        } catch (Exception e) {
            // Any exception while reading, such as for an unknown member, fails the test as an
            // assertion.
            throw new AssertionError(e);
        }
    }

    private static ListView cardList(FamiPayFragment wallet) {
        AppHost.waitFor(() -> wallet.getView().findViewById(R.id.famipay_lv_cards) != null, 10000);
        ListView list = (ListView) wallet.getView().findViewById(R.id.famipay_lv_cards);
        // Waits up to 10 seconds for the list view, then makes it create its rows so getChildAt
        // finds them. It is called again after each change, since the list may be rebuilt.
        shadowOf(list).populateItems();
        return list;
    }

    @Test
    public void cardsFromTheMemberTab() throws Exception {
        MyFamiActivity main = AppHost.launch(null);
        AppHost.login(main, "0912345678", "abc123");
        AppHost.tap(main, R.id.setup_ll_creditcard);
        FamiPayFragment wallet = AppHost.waitForPage(main, FamiPayFragment.class);
        ListView list = cardList(wallet);
        assertEquals(2, list.getAdapter().getCount());
        // the second card becomes the default
        AppHost.tap(list.getChildAt(1).findViewById(R.id.famipay_ll_default));
        // CARD_STATUS "1" marks the default card on the server, and the card that was first drops
        // to "0".
        AppHost.waitFor(() -> "1".equals(cards("0912345678").get(1).getAsJsonObject().get("CARD_STATUS").getAsString()), 10000);
        assertEquals("0", cards("0912345678").get(0).getAsJsonObject().get("CARD_STATUS").getAsString());
        // the first is deleted after the confirmation
        list = cardList(wallet);
        AppHost.tap(list.getChildAt(0).findViewById(R.id.famipay_iv_delete));
        AppHost.answerDialog(AlertDialog.BUTTON_POSITIVE);
        // The delete goes to the server after the confirmation. Once the server holds two cards,
        // C2 is first.
        AppHost.waitFor(() -> cards("0912345678").size() == 2, 10000);
        assertEquals("C2", cards("0912345678").get(0).getAsJsonObject().get("CARD_ID").getAsString());
        ListView after = cardList(wallet);
        assertTrue(AppHost.waitFor(() -> after.getAdapter().getCount() == 1, 5000));
        // a card opens its edit page; the page's "cards" action comes back to the list
        shadowOf(after).populateItems();
        AppHost.tap(after.getChildAt(0));
        // The card's tap loads its edit page, with its CARD_ID passed in the query.
        assertTrue(AppHost.webUrl(wallet).endsWith("web/P0032/CARD_EDIT?CARD_ID=C2"));
        // fromPage runs the bridge call as the page's script would. Action "2" on P0032_ACT
        // returns to the card list.
        AppHost.fromPage(() -> AppHost.bridge(wallet).mfpSetAction("P0032_ACT", "2"));
        assertEquals(1, cardList(wallet).getAdapter().getCount());
        // a card still to be opened is opened from the fast-bind page
        AppHost.tap(main, R.id.main_tv_member);
        AppHost.tap(main, R.id.setup_ll_fast_bind);
        AppHost.tap(main, R.id.setup_ll_open_card);
        FamiPayFragment open = AppHost.waitForPage(main, FamiPayFragment.class);
        ListView toOpen = cardList(open);
        assertEquals(1, toOpen.getAdapter().getCount());
        AppHost.tap(toOpen.getChildAt(0).findViewById(R.id.famipay_ll_open_card));
        // The dialog is answered with its negative button, and the card is still opened: OPEN
        // becomes "1" on the server.
        AppHost.answerDialog(AlertDialog.BUTTON_NEGATIVE);
        AppHost.waitFor(() -> "1".equals(cards("0912345678").get(1).getAsJsonObject().get("OPEN").getAsString()), 10000);
        // With nothing left to open, the page shows its empty view.
        assertTrue(AppHost.waitFor(() -> open.getView().findViewById(R.id.famipay_tv_empty).getVisibility() == View.VISIBLE, 5000));
    }

    @Test
    public void passwordFirstThenAddValueAndTransfer() throws Exception {
        MyFamiActivity main = AppHost.launch(null);
        AppHost.login(main, "0922333444", "pw2222");
        // no payment password yet: the wallet shows the password page instead of its home
        AppHost.tap(main, R.id.setup_ll_emoney);
        FamiPayFragment wallet = AppHost.waitForPage(main, FamiPayFragment.class);
        // webUrl is null until the web view loads a page, so it is tested first.
        assertTrue(AppHost.waitFor(() -> AppHost.webUrl(wallet) != null && AppHost.webUrl(wallet).endsWith("web/P0032/FLOW_4"), 10000));
        assertEquals("0001", pageCall("PWD_SET", "{PWD:'12ab'}").get("STATUS_CODE").getAsString());
        // A four-character password with letters gets 0001. Six digits get 0000, and that password
        // is used for the transfers below.
        assertEquals("0000", pageCall("PWD_SET", "{PWD:'135790'}").get("STATUS_CODE").getAsString());
        // Action "1" moves the wallet from the password page to FLOW_11.
        AppHost.fromPage(() -> AppHost.bridge(wallet).mfpSetAction("P0032_ACT", "1"));
        assertTrue(AppHost.waitFor(() -> AppHost.webUrl(wallet).endsWith("web/P0032/FLOW_11"), 10000));
        // without an opened card nothing is added; the transfer needs the password and the balance
        assertEquals("0003", pageCall("ADD_VALUE", "{CARD_ID:'C1',AMOUNT:'500'}").get("STATUS_CODE").getAsString());
        int mine = AppHost.server().members.members.get("0922333444").get("EMONEY_AMT").getAsInt();
        int theirs = AppHost.server().members.members.get("0912345678").get("EMONEY_AMT").getAsInt();
        AppHost.tap(main, R.id.main_tv_member);
        AppHost.tap(main, R.id.setup_ll_fp_wallet_transfer);
        WebFragment transfer = AppHost.waitForPage(main, WebFragment.class);
        assertTrue(AppHost.webUrl(transfer).endsWith("web/P0032/WALLET_TRANSFER"));
        // Each transfer breaks one condition: one more than the balance gets 0006, a wrong
        // password gets 0005, and an unknown phone gets 0004.
        assertEquals("0006", pageCall("TRANSFER", "{TO_PHONE:'0912345678',AMOUNT:'" + (mine + 1) + "',PWD:'135790'}").get("STATUS_CODE").getAsString());
        assertEquals("0005", pageCall("TRANSFER", "{TO_PHONE:'0912345678',AMOUNT:'1',PWD:'000000'}").get("STATUS_CODE").getAsString());
        assertEquals("0004", pageCall("TRANSFER", "{TO_PHONE:'0999999999',AMOUNT:'1',PWD:'135790'}").get("STATUS_CODE").getAsString());
        // back on the member tab's page shows the member tab
        AppHost.back(main);
        AppHost.waitForPage(main, com.calrenix.myfami.fragment.SetupFragment.class);
        assertTrue(main.findViewById(R.id.setup_ll_login).isShown());
        // the other member adds value from an opened card (in steps of 100) and gives some
        String other = AppHost.server().members.tokenFor("0912345678", "abc123");
        // 150 gets 0001 and 500 gets 0000, since value is added in steps of 100.
        assertEquals("0001", pageCall(other, "ADD_VALUE", "{CARD_ID:'C2',AMOUNT:'150'}").get("STATUS_CODE").getAsString());
        assertEquals("0000", pageCall(other, "ADD_VALUE", "{CARD_ID:'C2',AMOUNT:'500'}").get("STATUS_CODE").getAsString());
        assertEquals("0000", pageCall(other, "TRANSFER", "{TO_PHONE:'0922333444',AMOUNT:'200',PWD:'246810'}").get("STATUS_CODE").getAsString());
        // Plus 500 added, minus 200 given: theirs + 300.
        assertEquals(theirs + 300, AppHost.server().members.members.get("0912345678").get("EMONEY_AMT").getAsInt());
        // the home tab shows the new balance
        AppHost.tap(main, R.id.main_tv_home);
        HomeFragment home = AppHost.waitForPage(main, HomeFragment.class);
        // The "%,d" format groups thousands in the default locale. For example, a balance of 1300
        // after the transfer shows as "1,300".
        String balance = String.format("%,d", mine + 200);
        assertTrue(AppHost.waitFor(() -> AppHost.screenText(home.getView()).contains(balance), 10000));
    }

    @Test
    public void miniProgramPaymentOpensItsPostedPage() throws Exception {
        MyFamiActivity main = AppHost.launch(null);
        UniPayModule module = new UniPayModule();
        // The module needs an SDK instance wrapping the activity before startPayWebView can start
        // the next activity from it.
        module.mWXSDKInstance = new UniSDKInstance(main);
        module.startPayWebView("gw", "a b&c", AppHost.server().getBaseUrl() + "web/P0071/pay");
        Intent pay = shadowOf(main).getNextStartedActivity();
        // The body is form-encoded under the key s: the space becomes "+" and "&" becomes "%26".
        assertEquals("s=a+b%26c", pay.getStringExtra("open_body"));
        // A second activity built from that intent opens a WebFragment on the given pay URL.
        MyFamiActivity paying = Robolectric.buildActivity(MyFamiActivity.class, pay).setup().get();
        WebFragment page = AppHost.waitForPage(paying, WebFragment.class);
        assertTrue(AppHost.webUrl(page).endsWith("web/P0071/pay"));
    }

    @Test
    public void cardBindingAsTheWalletSdkStartsIt() {
        // A plain Activity stands as the SDK's current context, with no app shell around it.
        android.app.Activity activity = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        // README's example: the SDK's part, then the camera check
        WalletSession.getInstance().setDesignVO(new SSDesignVO(activity));
        WalletSession.getInstance().setCurrentContext(activity);
        CardBindHelper.getInstance().checkCameraAndScan();
        // without the camera permission the card is typed in; with it, it is scanned
        assertEquals(SSBindCardActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        CardBindHelper.getInstance().checkCameraAndScan();
        Intent scan = shadowOf(activity).getNextStartedActivity();
        assertEquals(SSCardIOActivity.class.getName(), scan.getComponent().getClassName());
        // The scan intent carries logo bytes taken from the design set on the session, and they
        // must not be empty.
        assertTrue(scan.getByteArrayExtra("Intent_Design_Img_Logo").length > 0);
    }
}
