/*
 * Books coach tickets through the P0012 page against the coach data of the StubServer. route
 * agrees to the clause, picks the stations and picks a date and time in picker dialogs. toSeats
 * goes on through the bus list, the fare counts and the seat map. The tests then drive seat
 * choice, traveller details and the order, checking dialog texts, the member's bill count and the
 * server's sold seats.
 */
package com.calrenix.myfami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.calrenix.myfami.fragment.EasyBillFragment;
import com.calrenix.myfami.fragment.HoHsinFragment;
import com.calrenix.myfami.ui.DataPicker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Set;

/**
 * Coach tickets over SOAP (P0012): route, date and time, bus, tickets, seats, traveller, order.
 */
@RunWith(RobolectricTestRunner.class)
public class CoachTest {

    /**
     * Fails the test if any app thread crashed while it ran.
     */
    @After
    public void noCrash() {
        assertTrue(AppHost.crashes.toString(), AppHost.crashes.isEmpty());
    }


    private static void choose(Spinner spinner, String name) {
        // Waits up to 15 s for more than one item, so a list holding a single entry is not
        // searched. If no item equals the name, nothing is selected.
        AppHost.waitFor(() -> spinner.getAdapter() != null && spinner.getAdapter().getCount() > 1, 15000);
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (name.equals(spinner.getAdapter().getItem(i))) {
                spinner.setSelection(i);
            }
        }
        AppHost.waitFor(() -> false, 300);
    }

    /** the route page of a logged-in member, with start, end, tomorrow and 07:00 chosen */
    private static MyFamiActivity route(MyFamiActivity main, String start, String end) throws Exception {
        main.openFunction("P0012");
        AppHost.waitForPage(main, HoHsinFragment.class);
        AppHost.agreeClause(main);
        choose((Spinner) AppHost.find(main, R.id.hh_sp_start), start);
        choose((Spinner) main.findViewById(R.id.hh_sp_end), end);
        AppHost.tap(main, R.id.hh_et_date);
        ((DataPicker) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.data_picker)).setSelect(1);
        AppHost.tap(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.picker_iv_ok));
        AppHost.tap(main, R.id.hh_et_time);
        ((DataPicker) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.data_picker_1)).setSelect(7);
        ((DataPicker) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.data_picker_2)).setSelect(0);
        AppHost.tap(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.picker_iv_ok));
        return main;
    }


    private static String noonBus() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, 1);
        // The key under which the server keeps sold seats: tomorrow's date as yyyyMMdd followed by
        // 1200S1S3.
        return new SimpleDateFormat("yyyyMMdd").format(c.getTime()) + "1200S1S3";
    }

    /** one-way 台北站 → 台中站 on the noon bus, one full and one half fare, on the given seats */

    private static MyFamiActivity toSeats(MyFamiActivity main) throws Exception {
        route(main, "台北站", "台中站");
        AppHost.tap(main, R.id.hh_iv_oneway);
        AppHost.tap(main, R.id.hh_iv_next);
        ListView buses = AppHost.list(main, R.id.hh_lv_list);
        // The route lists three buses. The second row, index 1, is the noon bus whose seats
        // noonBus keys.
        assertEquals(3, buses.getAdapter().getCount());
        AppHost.tap(buses.getChildAt(1).findViewById(R.id.hh_iv_check));
        AppHost.tap(main, R.id.hh_iv_next);
        AppHost.waitFor(() -> main.findViewById(R.id.hh_tv_start) != null, 15000);
        ListView fares = AppHost.list(main, R.id.hh_lv_list);
        // One tap on each of the first two fare rows asks for two tickets, one full fare and one
        // half fare.
        AppHost.tap(fares.getChildAt(0).findViewById(R.id.hh_iv_add));
        AppHost.tap(fares.getChildAt(1).findViewById(R.id.hh_iv_add));
        AppHost.tap(main, R.id.hh_iv_next);
        // Seat 27 showing is taken as the sign that the seat map is laid out.
        AppHost.find(main, R.id.hh_seat_27);
        return main;
    }

    @Test
    public void oneWayBookingFromTheStart() throws Exception {
        int bills = AppHost.bills("0912345678");
        MyFamiActivity main = toSeats(AppHost.loggedIn());
        AppHost.tap(main, R.id.hh_seat_3);
        AppHost.tap(main, R.id.hh_iv_next);
        // One seat for two tickets is refused with a dialog before the second seat is added.
        AppHost.expectDialog("選擇數量與票數不同");
        AppHost.tap(main, R.id.hh_seat_4);
        AppHost.tap(main, R.id.hh_iv_next);
        AppHost.type(main, R.id.hh_et_id, "A123456789");
        AppHost.type(main, R.id.hh_et_phone, "12345");
        AppHost.tap(main, R.id.hh_iv_next);
        // The five-digit phone number is refused with a format dialog, and the dashed mobile
        // number below passes.
        AppHost.expectDialog("格式錯誤");
        AppHost.type(main, R.id.hh_et_phone, "0912-345-678");
        AppHost.tap(main, R.id.hh_iv_next);
        AppHost.expectDialog("訂購成功");
        AppHost.waitForPage(main, EasyBillFragment.class);
        // A completed order adds exactly one bill for the member on the server and marks seats 3
        // and 4 sold under the noon bus key.
        assertEquals(bills + 1, AppHost.bills("0912345678"));
        Set<String> sold = AppHost.server().coach.sold.get(noonBus());
        assertTrue(sold.toString(), sold.contains("3") && sold.contains("4"));
    }

    @Test
    public void noReturnRouteAndSoldSeats() throws Exception {
        // 嘉義站's group has routes, but none back to 台北站's: the route page stays
        MyFamiActivity main = route(AppHost.loggedIn(), "台北站", "嘉義站");
        AppHost.tap(main, R.id.hh_iv_back_forth);
        AppHost.tap(main, R.id.hh_iv_next);
        AppHost.expectDialog("本下車站無法購買回程票");
        assertTrue(AppHost.find(main, R.id.hh_iv_oneway).isShown());
        // seats already sold show taken and don't answer
        synchronized (AppHost.server().coach.sold) {
            AppHost.server().coach.sold.computeIfAbsent(noonBus(), k -> new java.util.TreeSet<String>()).add("10");
        }
        // After the refused return trip the route page is still shown, so toSeats can run route
        // again on the same shell.
        toSeats(main);
        View taken = main.findViewById(R.id.hh_seat_10);
        // A sold seat gets no click listener, while its free neighbour does.
        assertTrue(!taken.hasOnClickListeners());
        assertTrue(main.findViewById(R.id.hh_seat_11).hasOnClickListeners());
    }
}
