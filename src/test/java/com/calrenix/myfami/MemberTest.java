/*
 * Robolectric tests for login, logout, the login check that gates the wallet, and the member tab,
 * run against the stub server's member data. They log in through AppHost, then check the token and
 * member code in the local database, which page the shell opens, and what the stub server records
 * for tokens, disabled apps and push settings.
 */
package com.calrenix.myfami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.calrenix.myfami.db.MyFamiDBHelper;
import com.calrenix.myfami.fragment.FamiPayFragment;
import com.calrenix.myfami.fragment.LogoutFragment;
import com.calrenix.myfami.fragment.SetupFragment;
import com.calrenix.myfami.fragment.WebFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * Log in, the login check, log out and the member tab.
 */
@RunWith(RobolectricTestRunner.class)
public class MemberTest {

    @After
    public void noCrash() {
        assertTrue(AppHost.crashes.toString(), AppHost.crashes.isEmpty());
    }

    @Test
    public void loginPageGivesTheTokenAndMemberTabReturns() throws Exception {
        MyFamiActivity main = AppHost.launch(null);
        AppHost.login(main, "0912345678", "abc123");
        MyFamiDBHelper db = MyFamiDBHelper.getInstance();
        // The stored token is M, the phone number and a space, followed by the rest of what the
        // stub server hands out.
        assertTrue(db.getToken().startsWith("M0912345678 "));
        assertEquals("2000912345678", db.getCode());
        AppHost.waitForPage(main, SetupFragment.class);
        // the login page refuses a wrong password or an empty field
        assertNull(AppHost.server().members.tokenFor("0912345678", "wrong"));
        assertNull(AppHost.server().members.tokenFor("", ""));
    }

    @Test
    public void loginCheckFollowsTheServersReply() throws Exception {
        StubServer server = AppHost.server();
        MyFamiActivity main = AppHost.launch(null);
        // not logged in: the wallet asks for the login page
        AppHost.tap(main, R.id.main_iv_famipay);
        AppHost.waitForPage(main, com.calrenix.myfami.fragment.LoginFragment.class);

        AppHost.login(main, "0912345678", "abc123");
        AppHost.tap(main, R.id.main_iv_famipay);
        FamiPayFragment wallet = AppHost.waitForPage(main, FamiPayFragment.class);
        // SSNO is filled in after the wallet opens, so the test waits until it is non-empty, then
        // it must equal the phone number.
        assertTrue(AppHost.waitFor(() -> !MyFamiDBHelper.getInstance().getParamValue("SSNO").isEmpty(), 10000));
        assertEquals("0912345678", MyFamiDBHelper.getInstance().getParamValue("SSNO"));

        // the service stopped: its page says so
        server.members.disabledApps.add("P0032");
        try {
            // The wallet page is opened directly through changeFragment, so the login check runs
            // again for a new page.
            main.changeFragment(new FamiPayFragment(11));
            FamiPayFragment stopped = AppHost.waitForPage(main, FamiPayFragment.class);
            assertTrue(AppHost.waitFor(() -> AppHost.screenText(stopped.getView()).contains("系統維護中"), 10000));
        } finally {
            server.members.disabledApps.clear();
        }

        // a token the server no longer knows is deleted, and the login page opens
        server.members.tokens.clear();
        main.changeFragment(new FamiPayFragment(11));
        AppHost.waitForPage(main, com.calrenix.myfami.fragment.LoginFragment.class);
        assertFalse(MyFamiDBHelper.getInstance().hasToken());
    }

    @Test
    public void memberWhoMustReadTheNoteGetsTheNotePage() throws Exception {
        MyFamiActivity main = AppHost.launch(null);
        AppHost.login(main, "0933000111", "note33");
        AppHost.tap(main, R.id.main_iv_famipay);
        // Waits for a WebFragment that is not the wallet page itself and whose view exists before
        // reading its URL.
        assertTrue(AppHost.waitFor(() -> AppHost.page(main) instanceof WebFragment
                && !(AppHost.page(main) instanceof FamiPayFragment) && AppHost.page(main).getView() != null, 10000));
        assertTrue(AppHost.webUrl(AppHost.page(main)).endsWith("web/SYS00/LOGIN_NOTE"));
    }

    @Test
    public void logoutSignsOutOnTheServerAndDeletesTheToken() throws Exception {
        MyFamiActivity main = AppHost.launch(null);
        AppHost.login(main, "0912345678", "abc123");
        // The token is read before logout, so the server can be asked about it afterwards.
        String token = MyFamiDBHelper.getInstance().getToken();
        AppHost.waitForPage(main, SetupFragment.class);
        AppHost.tap(main, R.id.setup_ll_login);
        AppHost.answerDialog(DialogInterface.BUTTON_POSITIVE);
        LogoutFragment logout = AppHost.waitForPage(main, LogoutFragment.class);
        assertTrue(AppHost.webUrl(logout).endsWith("web/logout"));
        // the page signs out on the server, then closes
        assertTrue(AppHost.server().members.logout(token));
        // closeWindow on the page's bridge closes the logout page, after which the local token
        // must be gone.
        AppHost.bridge(logout).closeWindow();
        AppHost.waitForPage(main, SetupFragment.class);
        assertFalse(MyFamiDBHelper.getInstance().hasToken());
        // A second sign-out returns false, since the server no longer knows the token.
        assertFalse(AppHost.server().members.logout(token));
    }

    @Test
    public void memberTabShowsTheSummaryAndPlusPayFollowsTheServer() throws Exception {
        MyFamiActivity main = AppHost.launch(null);
        AppHost.login(main, "0922333444", "pw2222");
        // the home tab fetches the member's summary; the member tab shows it
        AppHost.tap(main, R.id.main_tv_home);
        AppHost.tap(main, R.id.main_tv_member);
        SetupFragment setup = AppHost.waitForPage(main, SetupFragment.class);
        String points = AppHost.server().members.members.get("0922333444").get("ACT_QTY").getAsString();
        // The member tab's text must begin with the member's points from the server, followed by a
        // newline.
        assertTrue(AppHost.screenText(setup.getView()), AppHost.screenText(setup.getView()).startsWith(points + "\n"));
        // the carrier barcode page closes to the member tab
        AppHost.tap(main, R.id.setup_ll_bind);
        WebFragment carrier = AppHost.waitForPage(main, WebFragment.class);
        assertTrue(AppHost.webUrl(carrier).endsWith("web/P0038/LINK_URL"));
        // fromPage runs the close the way the page itself would call it.
        AppHost.fromPage(() -> AppHost.bridge(carrier).closeWindow());
        AppHost.waitForPage(main, SetupFragment.class);
        assertTrue(main.findViewById(R.id.setup_ll_login).isShown());
        // the next start asks whether the member pays with plus-pay
        MyFamiActivity again = AppHost.launch(null);
        assertTrue(AppHost.waitFor(() -> "付款碼".equals(((android.widget.TextView) again.findViewById(R.id.main_tv_famipay)).getText().toString()), 10000));
    }

    @Test
    public void pushTypeSwitchReachesTheServer() throws Exception {
        MyFamiActivity main = AppHost.launch(null);
        String pushId = com.calrenix.myfami.gcm.GCMHelper.getRegistrationId(main);
        // A registration id is needed, since the push settings are stored per id on the server.
        assertFalse(pushId.isEmpty());
        AppHost.tap(main, R.id.main_tv_member);
        AppHost.tap(main, R.id.setup_ll_other);
        android.widget.ListView pushes = main.findViewById(R.id.setup_lv_pushs);
        assertEquals(2, pushes.getAdapter().getCount());
        // Builds row 1 straight from the adapter; its switch starts on.
        android.view.View row = pushes.getAdapter().getView(1, null, pushes);
        android.widget.CompoundButton toggle = row.findViewById(R.id.push_switch);
        assertTrue(toggle.isChecked());
        toggle.setChecked(false);
        StubServer server = AppHost.server();
        // pushOff lists the push types switched off for this id. Turning row 1 off adds 02, and
        // turning it on again removes it.
        assertTrue(AppHost.waitFor(() -> server.members.pushOff(pushId).contains("02"), 10000));
        toggle.setChecked(true);
        assertTrue(AppHost.waitFor(() -> !server.members.pushOff(pushId).contains("02"), 10000));
    }
}
