/*
 * Robolectric tests that launch the main activity through AppHost against a stub server and drive
 * the home tab, the functions tab, sub-menus, launcher extras, pushes, favourites and the picture
 * loader. Afterwards they check what the screen, dialogs, the local database and the stub server
 * hold. The private helpers find views by their shown text or by resource id and poll for screen
 * text, so each test is a sequence of taps followed by waits. After each test, AppHost.crashes is
 * checked, so a crash recorded anywhere during the test fails it.
 */
package com.calrenix.myfami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.calrenix.myfami.fragment.FunctionsFragment;
import com.calrenix.myfami.fragment.HomeFragment;
import com.calrenix.myfami.fragment.MenuFragment;
import com.calrenix.myfami.fragment.WebFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * The home tab, the functions tab and sub-menus, and the shell's routing of app ids.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @After
    public void noCrash() {
        // The recorded list is the failure message, so a crash that did not stop the test body
        // still fails the test and shows what was caught.
        assertTrue(AppHost.crashes.toString(), AppHost.crashes.isEmpty());
    }

    private static boolean shows(MyFamiActivity main, String text) {
        // Polls the text of the whole decor view for up to 10 seconds and returns whether the text
        // appeared, so callers can assert on content that arrives asynchronously.
        return AppHost.waitFor(() -> AppHost.screenText(main.getWindow().getDecorView()).contains(text), 10000);
    }

    private static void search(MyFamiActivity main, String keyword) {
        EditText kw = main.findViewById(R.id.query_function_et_keyword);
        kw.setText(keyword);
        // Fires the search editor action on the keyword field instead of tapping a button, which
        // is how a search is started from this field.
        kw.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The condition never holds, so this only lets up to half a second pass for the results or
        // a dialog to appear.
        AppHost.waitFor(() -> false, 500);
    }

    @Test
    public void searchFindsFunctionsByName() throws Exception {
        MyFamiActivity main = AppHost.launch(null);
        AppHost.waitForPage(main, HomeFragment.class);
        View bar = main.findViewById(R.id.main_et_search);
        // Calls the search bar's focus listener by hand with hasFocus true, so the reaction to
        // focusing the bar runs at once without real focus handling.
        bar.getOnFocusChangeListener().onFocusChange(bar, true);
        search(main, "門市");
        assertTrue(shows(main, "門市查詢"));
        ListView result = main.findViewById(R.id.query_function_lv_result_detail);
        // The keyword 門市 matches two functions in the stub data, so the result list has exactly 2
        // rows.
        assertEquals(2, result.getAdapter().getCount());
        search(main, "火箭");
        // A keyword with no match shows the no-result message with the keyword quoted in it.
        assertTrue(shows(main, "查無「火箭」相關功能"));
        // one character is refused before asking the server
        search(main, "門");
        assertTrue(AppHost.dialogText().contains("至少兩個字元"));
    }

    private static View firstBonus(MyFamiActivity main) {
        // Waits until the home tab has added at least one bonus item; if none appears within 10
        // seconds, getChildAt(0) on the empty container returns null.
        AppHost.waitFor(() -> ((ViewGroup) main.findViewById(R.id.home_ll_bonus_items)).getChildCount() > 0, 10000);
        return ((ViewGroup) main.findViewById(R.id.home_ll_bonus_items)).getChildAt(0);
    }

    @Test
    public void bonusExchangeSpendsPointsUntilTheyRunOut() throws Exception {
        StubServer server = AppHost.server();
        MyFamiActivity main = AppHost.launch(null);
        AppHost.login(main, "0922333444", "pw2222");
        // The bill count is read before the exchange so that the later assert can check that it
        // grew by exactly one.
        int bills = server.members.members.get("0922333444").get("BILL_QTY").getAsInt();
        AppHost.tap(main, R.id.main_tv_home);
        AppHost.tap(firstBonus(main));
        assertTrue(AppHost.waitFor(() -> AppHost.dialogText().contains("兌換成功!"), 10000));
        // After one exchange the stub server holds 15 points for this member, and the second tap
        // must be refused with that same 15 in its message.
        assertEquals(15, server.members.members.get("0922333444").get("ACT_QTY").getAsInt());
        assertEquals(bills + 1, server.members.members.get("0922333444").get("BILL_QTY").getAsInt());
        // The success dialog is closed first, so the next dialogText reads the dialog of the
        // second exchange.
        AppHost.answerDialog(DialogInterface.BUTTON_NEGATIVE);
        AppHost.tap(firstBonus(main));
        assertTrue(AppHost.waitFor(() -> AppHost.dialogText().contains("點數不足，目前點數 15 點"), 10000));
    }

    @Test
    public void functionsTabAndSubMenusOpenFunctions() throws Exception {
        MyFamiActivity main = AppHost.launch(null);
        AppHost.tap(main, R.id.main_tv_function);
        AppHost.waitForPage(main, FunctionsFragment.class);
        assertTrue(shows(main, "交通票券"));
        tapFunction(main, "行動活動");
        WebFragment event = AppHost.waitForPage(main, WebFragment.class);
        // The event entry opens in the app as a web page whose URL ends with its app id path.
        assertTrue(AppHost.webUrl(event).endsWith("web/P0082"));
        AppHost.tap(main, R.id.main_tv_function);
        AppHost.waitForPage(main, FunctionsFragment.class);
        tapFunction(main, "門市服務");
        AppHost.waitForPage(main, MenuFragment.class);
        // a flag C entry opens the browser, and the sub-menu shows again
        tapFunction(main, "售票系統");
        // A browser launch shows up as the next started activity recorded by Robolectric's shadow;
        // its data URI ends with the C-prefixed id.
        assertTrue(org.robolectric.Shadows.shadowOf(main).getNextStartedActivity().getDataString().endsWith("web/C0030"));
        AppHost.waitForPage(main, MenuFragment.class);
        // openFunction is called directly with an app id, skipping the menus. The check uses
        // contains, so the URL may carry text after the id.
        main.openFunction("P0030");
        WebFragment presale = AppHost.waitForPage(main, WebFragment.class);
        assertTrue(AppHost.webUrl(presale).contains("web/P0030"));
    }

    /** taps the icon of the cell (functions tab, favourites or sub-menu) whose name shows the text */
    private static void tapFunction(MyFamiActivity main, String name) {
        // Finds the first TextView under the page container, in depth-first order, whose text
        // equals the name exactly; a name not on screen gives null here.
        android.widget.TextView label = textView(main.findViewById(R.id.main_fl_container), name);
        String entry = main.getResources().getResourceEntryName(label.getId());
        // Derives the icon id from the label's id name. For example, function_tv_name becomes
        // function_iv_img, while a name such as menu_tv_name or menu_tv_menu becomes menu_iv_menu.
        // The result is resolved by name in the app package, and getIdentifier gives 0 when no
        // such id exists.
        int icon = main.getResources().getIdentifier(entry.replace("function_tv_name", "function_iv_img").replace("tv_name", "iv_menu").replace("tv_menu", "iv_menu"), "id", main.getPackageName());
        View cell = label;
        // Climbs from the label through its parents until a view contains the icon, which is the
        // cell that holds both the label and the icon.
        while (cell.findViewById(icon) == null) {
            cell = (View) cell.getParent();
        }
        AppHost.tap(cell.findViewById(icon));
    }

    private static MyFamiActivity launchWith(String openId) throws Exception {
        Bundle extras = new Bundle();
        // The app id goes in the open_id extra, the way the launcher passes it to the activity.
        extras.putString("open_id", openId);
        return AppHost.launch(extras);
    }

    @Test
    public void openIdFromTheLauncherOpensTheFunction() throws Exception {
        // Logs in on a first launch; every later launch is a new activity that relies on the login
        // kept in the local database.
        AppHost.login(AppHost.launch(null), "0912345678", "abc123");
        AppHost.waitForPage(launchWith("P0003"), com.calrenix.myfami.fragment.PrepaidFragment.class);
        MyFamiActivity withQuery = launchWith("P0082?ref=push");
        WebFragment page = AppHost.waitForPage(withQuery, WebFragment.class);
        // A query after the id is kept and passed through to the end of the web URL unchanged.
        assertTrue(AppHost.webUrl(page), AppHost.webUrl(page).endsWith("web/P0082?ref=push"));
        AppHost.waitForPage(launchWith("P0082"), WebFragment.class);
        // an app id that no menu has shows the home tab
        AppHost.waitForPage(launchWith("Z9999"), HomeFragment.class);
        // a page for the browser: the browser opens, the shell shows the home tab
        Bundle ad = new Bundle();
        // The ad URL points at the stub server; the shell should hand it to the browser with a
        // TOKEN query appended.
        ad.putString("open_app_ad_url", AppHost.server().getBaseUrl() + "web/ad");
        MyFamiActivity withAd = AppHost.launch(ad);
        AppHost.waitForPage(withAd, HomeFragment.class);
        // The check uses startsWith because the value after TOKEN= depends on the login.
        assertTrue(org.robolectric.Shadows.shadowOf(withAd).getNextStartedActivity().getDataString().startsWith(AppHost.server().getBaseUrl() + "web/ad?TOKEN="));
        // the delivery mini-program opens (the member is logged in to it), then the home tab
        com.dorriza.unimini.JBUniMini.openedPages.clear();
        // The recorded mini-program pages were cleared just before, so the wait below only sees a
        // page opened by this launch; loginUser holds the member the plug-in was given.
        MyFamiActivity delivery = launchWith("P0088");
        assertTrue(AppHost.waitFor(() -> com.dorriza.unimini.JBUniMini.openedPages.contains("__UNI__D9B2868"), 10000));
        assertEquals("0912345678", com.dorriza.unimini.JBUniMini.loginUser);
        AppHost.waitForPage(delivery, HomeFragment.class);
    }

    @Test
    public void newsListAndMessageBoxWithItsUnreadDot() throws Exception {
        // a push arrives: it goes to the message box
        java.util.Map<String, String> data = new java.util.HashMap<String, String>();
        data.put("message", "您的包裹已到店");
        data.put("PUSH_EXPTIME", "209912312359");
        MyFamiActivity main = AppHost.launch(null);
        // Delivers the push by calling onMessageReceived directly on a Robolectric-built messaging
        // service, with the map as the message data.
        org.robolectric.Robolectric.setupService(com.calrenix.myfami.gcm.FCMBroadcastReceiver.class)
                .onMessageReceived(new com.google.firebase.messaging.RemoteMessage("sender", "data", data, null));
        // A new launch after the push makes a fresh activity, which shows the stored message and
        // its unread dot.
        main = AppHost.launch(null);
        AppHost.waitForPage(main, HomeFragment.class);
        // The unread dot must be visible before the message box is opened.
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_iv_notification_dot).getVisibility());
        AppHost.tap(main, R.id.main_iv_notification);
        assertTrue(shows(main, "您的包裹已到店"));

        AppHost.tap(main, R.id.main_tv_home);
        // The more-news link on the home tab opens the news list; both stub news items must show.
        AppHost.tap(main, R.id.home_tv_more_news);
        AppHost.waitForPage(main, com.calrenix.myfami.fragment.NewsFragment.class);
        assertTrue(shows(main, "夏日咖啡節"));
        assertTrue(shows(main, "新品上市影片"));
    }

    private static android.widget.TextView textView(View root, String text) {
        // contentEquals compares against the CharSequence from getText, which need not be a
        // String, so styled text still matches.
        if (root instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) root).getText())) {
            return (android.widget.TextView) root;
        }
        // Searches the children in order and returns the first match found at any depth, or null
        // when no TextView matches.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                android.widget.TextView found = textView(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void favouritesChosenOnTheFunctionsTabShowOnTheFavouritesPage() throws Exception {
        MyFamiActivity main = AppHost.launch(null);
        AppHost.tap(main, R.id.main_tv_function);
        AppHost.waitForPage(main, FunctionsFragment.class);
        assertTrue(shows(main, "洗衣服務"));
        // The edit button switches the tab into edit mode, where tapping an icon marks or unmarks
        // a favourite instead of opening it; the second tap on the edit button ends edit mode.
        AppHost.tap(main, R.id.function_list_tv_edit);
        tapFunction(main, "洗衣服務");
        tapFunction(main, "行動活動");
        AppHost.tap(main, R.id.function_list_tv_edit);
        // Favourites are stored as app ids, each followed by a comma, in the order chosen: P0005
        // for laundry and P0082 for the event.
        assertEquals("P0005,P0082,", com.calrenix.myfami.db.MyFamiDBHelper.getInstance().getParamValue("Favorite_Function"));
        // P0025 opens the favourites page, which must list both chosen functions.
        main.openFunction("P0025");
        AppHost.waitForPage(main, com.calrenix.myfami.fragment.FavoritesFragment.class);
        assertTrue(shows(main, "洗衣服務"));
        assertTrue(shows(main, "行動活動"));
        // one removed on the functions tab: the page opened again shows the other only
        AppHost.tap(main, R.id.main_tv_function);
        AppHost.waitForPage(main, FunctionsFragment.class);
        AppHost.tap(main, R.id.function_list_tv_edit);
        // Tapping a chosen function again in edit mode unmarks it.
        tapFunction(main, "洗衣服務");
        AppHost.tap(main, R.id.function_list_tv_edit);
        main.openFunction("P0025");
        AppHost.waitForPage(main, com.calrenix.myfami.fragment.FavoritesFragment.class);
        assertTrue(shows(main, "行動活動"));
        assertFalse(AppHost.screenText(main.getWindow().getDecorView()).contains("洗衣服務"));
    }

    @Test
    public void memberBarcodeAndChatBotFromTheHomeTab() throws Exception {
        MyFamiActivity main = AppHost.launch(null);
        AppHost.waitForPage(main, HomeFragment.class);
        // the two campaigns of M0012 fill two slots, and no empty one shows
        assertTrue(AppHost.waitFor(() -> main.findViewById(R.id.home_ll_cust_2).isShown(), 10000));
        assertTrue(main.findViewById(R.id.home_ll_cust_1).isShown());
        assertFalse(main.findViewById(R.id.home_ll_cust_3).isShown());
        // not logged in: the barcode asks for the login page
        AppHost.tap(main, R.id.main_iv_scan);
        AppHost.waitForPage(main, com.calrenix.myfami.fragment.LoginFragment.class);
        AppHost.login(main, "0912345678", "abc123");
        AppHost.tap(main, R.id.main_tv_home);
        AppHost.waitForPage(main, HomeFragment.class);
        AppHost.tap(main, R.id.main_iv_scan);
        // The barcode dialog shows the member code, the same value the database returns from
        // getCode after this login.
        assertTrue(AppHost.waitFor(() -> AppHost.dialogText().contains("2000912345678"), 10000));
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.ImageView code = d.findViewById(R.id.famiclub_iv_barcode);
        // A drawable on the barcode view shows that an image was set, not just the number.
        assertTrue(code.getDrawable() != null);
        // Closes the dialog so that the next tap reaches the activity.
        d.dismiss();
        // the chat-bot icon of campaign config M0012
        AppHost.tap(main, R.id.main_iv_family_girl);
        WebFragment chat = AppHost.waitForPage(main, WebFragment.class);
        // The chat page URL carries the campaign config path and a TOKEN query.
        assertTrue(AppHost.webUrl(chat), AppHost.webUrl(chat).contains("web/W0012/Webhook?TOKEN="));
    }

    @Test
    public void aPictureAskedForTwiceWhileItDownloadsReachesBoth() throws Exception {
        AppHost.launch(null);
        // A thread-safe list, since the handler appends on the main looper while the test reads
        // its size.
        java.util.List<Integer> answers = new java.util.concurrent.CopyOnWriteArrayList<Integer>();
        android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper()) {
            public void handleMessage(android.os.Message m) {
                // Records each message's what code; two DOWNLOAD_FINISH codes mean both requests
                // were answered.
                answers.add(m.what);
            }
        };
        // a picture server that answers only when told to
        try (java.net.ServerSocket slow = new java.net.ServerSocket(0)) {
            // Port 0 picks a free port. accept gives up after 10 seconds with a
            // SocketTimeoutException, so a load that never connects fails the test instead of
            // hanging it.
            slow.setSoTimeout(10000);
            String url = "http://127.0.0.1:" + slow.getLocalPort() + "/img/twice.png";
            // The first request connects to this socket server, and accept below takes that
            // connection.
            com.calrenix.myfami.util.ImageFactory.getInstance().loadUrlPic(url, handler);
            try (java.net.Socket first = slow.accept()) {
                // the first load downloads, the second one waits for it
                com.calrenix.myfami.util.ImageFactory.getInstance().loadUrlPic(url, handler);
                // Lets a second pass while the first download is still unanswered. Only one
                // connection is ever accepted, so a second download of its own would never be
                // served.
                AppHost.waitFor(() -> false, 1000);
                java.io.BufferedReader request = new java.io.BufferedReader(new java.io.InputStreamReader(first.getInputStream()));
                // Reads and drops the request lines up to the blank line that ends the HTTP
                // headers before replying.
                while (!request.readLine().isEmpty()) {
                }
                java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
                // Builds a real 8x8 PNG so that the loader can decode the body it receives.
                android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
                // An HTTP/1.0 reply without Content-Length; the body ends when the try block
                // closes the socket.
                first.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Type: image/png\r\n\r\n".getBytes());
                first.getOutputStream().write(png.toByteArray());
            }
        }
        assertTrue(AppHost.waitFor(() -> answers.size() == 2, 10000));
        // Both answers must be DOWNLOAD_FINISH, which shows that the waiting request got the
        // result of the first download.
        assertEquals(java.util.Arrays.asList(com.calrenix.myfami.util.ImageFactory.DOWNLOAD_FINISH, com.calrenix.myfami.util.ImageFactory.DOWNLOAD_FINISH), answers);
    }
}
