/*
 * Exercises the reward functions against the server's member and rewards data: a bonus gift bought
 * with points, the HAPPY GO points query, a receipt campaign prize, the easy-go coupon lists and
 * the member card. Each test logs in through AppHost, opens a function by app id, and works its
 * screens with taps and typed text. Results are checked on screen and, where the server keeps
 * them, in the server's state: the member's ACT_QTY in its JSON record and the prize map keyed by
 * campaign and phone.
 */
package com.calrenix.myfami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calrenix.myfami.fragment.ECActivityFragment;
import com.calrenix.myfami.fragment.EasygoFragment;
import com.calrenix.myfami.fragment.FamiClubFragment;
import com.calrenix.myfami.fragment.GetBonusFragment;
import com.calrenix.myfami.fragment.HappyGoFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Bonus gifts (P0021), HAPPY GO points (P0007), a campaign of the E menu (E0001), easy-go coupons
 * (P0004, P0039) and the member card (P0023).
 */
@RunWith(RobolectricTestRunner.class)
public class RewardsTest {

    /**
     * Runs after every test; a crash recorded by AppHost fails it with the list of crashes as
     * message.
     */
    @After
    public void noCrash() {
        assertTrue(AppHost.crashes.toString(), AppHost.crashes.isEmpty());
    }


    @Test
    public void bonusGiftsForPoints() throws Exception {
        MyFamiActivity main = AppHost.loggedIn();
        com.google.gson.JsonObject member = AppHost.server().members.members.get("0912345678");
        // The member's points read from the server before the exchange; member is the server's own
        // JSON object, so later reads see its updates.
        int points = member.get("ACT_QTY").getAsInt();
        int bills = AppHost.bills("0912345678");
        main.openFunction("P0021");
        AppHost.waitForPage(main, GetBonusFragment.class);
        View bag = AppHost.list(main, R.id.getbonus_lv_bonus).getChildAt(0).findViewById(R.id.getbonus_iv_bt);
        // The button on the first gift, then the positive answer to its confirmation.
        AppHost.tap(bag);
        AppHost.answerDialog(AlertDialog.BUTTON_POSITIVE);
        // The first gift costs 30 points, so ACT_QTY must fall from the starting value by exactly
        // 30.
        assertTrue(AppHost.waitFor(() -> member.get("ACT_QTY").getAsInt() == points - 30, 10000));
        assertEquals(bills + 1, AppHost.bills("0912345678"));
        // exchanged: the gift no longer answers
        main.openFunction("P0021");
        AppHost.waitForPage(main, GetBonusFragment.class);
        // Reopening the function rebuilds the list; the exchanged gift's button has no click
        // listener left.
        assertTrue(!AppHost.list(main, R.id.getbonus_lv_bonus).getChildAt(0).findViewById(R.id.getbonus_iv_bt).hasOnClickListeners());
    }

    @Test
    public void happyGoPointsAfterTheCampaigns() throws Exception {
        MyFamiActivity main = AppHost.loggedIn();
        main.openFunction("P0007");
        AppHost.waitForPage(main, HappyGoFragment.class);
        // the running campaigns first, then the card
        AppHost.tap(AppHost.find(main, R.id.hg_ib_next));
        // Card 9881000012345678 is refused with a card-number dialog; 9881000012345674, which
        // differs only in its last digit, passes that check but is not found for ID B223456782.
        AppHost.type(main, R.id.hg_et_cardno, "9881000012345678");
        AppHost.type(main, R.id.hg_et_id, "A123456789");
        AppHost.tap(main, R.id.hg_ib_next);
        AppHost.expectDialog("卡號錯誤");
        AppHost.type(main, R.id.hg_et_cardno, "9881000012345674");
        AppHost.type(main, R.id.hg_et_id, "B223456782");
        AppHost.tap(main, R.id.hg_ib_next);
        AppHost.expectDialog("查無此卡號");
        // The same card with ID a123456789, typed in lower case, reaches the balance of 1234
        // points.
        AppHost.type(main, R.id.hg_et_id, "a123456789");
        AppHost.tap(main, R.id.hg_ib_next);
        assertTrue(AppHost.waitFor(() -> main.findViewById(R.id.hg_tv_point) != null
                && ((TextView) main.findViewById(R.id.hg_tv_point)).getText().toString().equals("1234"), 10000));
    }

    @Test
    public void campaignPrizeForAReceipt() throws Exception {
        MyFamiActivity main = AppHost.loggedIn();
        // The camera permission is granted up front, so opening the campaign raises no permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main.openFunction("E0001");
        AppHost.waitForPage(main, ECActivityFragment.class);
        AppHost.agreeClause(main);
        AppHost.type(main, R.id.ea_et_barcode1, "AB12345678");
        // With the first barcode unchanged, 1235 as the second barcode is refused and 1236 is
        // accepted.
        AppHost.type(main, R.id.ea_et_barcode2, "1235");
        AppHost.tap(main, R.id.ea_iv_next);
        AppHost.expectDialog("條碼資料有誤");
        AppHost.type(main, R.id.ea_et_barcode2, "1236");
        AppHost.tap(main, R.id.ea_iv_next);
        assertTrue(AppHost.waitFor(() -> main.findViewById(R.id.ea_tv_text) != null
                && ((TextView) main.findViewById(R.id.ea_tv_text)).getText().toString().contains("美式咖啡兌換券"), 10000));
        // The server's prize map is keyed by campaign id and phone joined with a bar, and holds
        // the receipt's first barcode.
        assertEquals("AB12345678", AppHost.server().rewards.prizes.get("ACT001|0912345678"));
    }

    @Test
    public void couponsAndTheMemberCard() throws Exception {
        MyFamiActivity main = AppHost.loggedIn();
        // Both app ids open EasygoFragment; each must list coupons and show a coupon's detail with
        // a dollar-prefixed amount.
        for (String appId : new String[]{"P0004", "P0039"}) {
            main.openFunction(appId);
            AppHost.waitForPage(main, EasygoFragment.class);
            AppHost.tap(AppHost.list(main, R.id.easygo_lv_types).getChildAt(0).findViewById(R.id.prepaid_ll_type01));
            ListView coupons = AppHost.list(main, R.id.prepaid_lv_commodities);
            AppHost.tap(coupons.getChildAt(0));
            assertTrue(appId, AppHost.find(main, R.id.prepaid_tv_title).isShown());
            assertTrue(((TextView) main.findViewById(R.id.prepaid_tv_amt)).getText().toString().startsWith("$ "));
        }
        main.openFunction("P0023");
        AppHost.waitForPage(main, FamiClubFragment.class);
        // The member card shows the same barcode as the member-code widget, 2000912345678.
        assertEquals("2000912345678", ((TextView) AppHost.find(main, R.id.famiclub_tv_barcode)).getText().toString());
    }
}
