/*
 * Tests of U-BUS ticket booking (P0014) against the stub server's ubus area. toBuses takes a
 * member from the ID, booking number and captcha page to the bus list. It picks the second start
 * station, the third end station, tomorrow and 06:00. The tests then pick a bus, add tickets, pick
 * seats and order. They check dialogs, the member's bill count and the server's seat map, which
 * maps a key built from stations, date and time to seat number and mark.
 */
package com.calrenix.myfami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.calrenix.myfami.fragment.EasyBillFragment;
import com.calrenix.myfami.fragment.UBusFragment;
import com.calrenix.myfami.ui.DataPicker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

import stubserver.UBusArea;

/**
 * U-BUS tickets (P0014): ID and captcha, stations, date and time, bus, tickets, seats, order.
 */
@RunWith(RobolectricTestRunner.class)
public class UBusTest {

    @After
    public void noCrash() {
        assertTrue(AppHost.crashes.toString(), AppHost.crashes.isEmpty());
    }

    /**
     * Gives tomorrow in the device's default time zone as yyyy-MM-dd. Callers strip the dashes to
     * build the server's seat-map key.
     */
    private static String tomorrow() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, 1);
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }


    /** from the start to the bus list of tomorrow from 台北轉運站 to 高雄站, as the given traveller */
    private static MyFamiActivity toBuses(MyFamiActivity main, String id, String rsv) throws Exception {
        main.openFunction("P0014");
        AppHost.waitForPage(main, UBusFragment.class);
        // The clause is agreed only when ClauseHelper reports P0014 not yet passed. A second
        // toBuses call in the same test therefore skips it.
        if (!com.calrenix.myfami.util.ClauseHelper.checkPass("P0014")) {
            AppHost.agreeClause(main);
        }
        AppHost.type(main, R.id.ebus_et_id, id);
        AppHost.type(main, R.id.ebus_et_rsv, rsv);
        // The captcha is read from the stub server, which keeps the last one it issued. The page
        // has to have loaded its captcha before this line.
        AppHost.type(main, R.id.ebus_et_check_code, AppHost.server().ubus.lastCaptcha);
        AppHost.tap(main, R.id.ebus_iv_next);
        Spinner start = (Spinner) AppHost.find(main, R.id.ebus_sp_start);
        // No station spinner means the ID page refused the traveller. The method returns early so
        // the caller can check the dialog.
        if (start == null) {
            return main;
        }
        start.setSelection(1);
        // The end stations are loaded only after a start station is picked, so this waits up to 10
        // seconds for their adapter.
        AppHost.waitFor(() -> ((Spinner) main.findViewById(R.id.ebus_sp_end)).getAdapter() != null, 10000);
        Spinner end = (Spinner) main.findViewById(R.id.ebus_sp_end);
        end.setSelection(2);
        AppHost.waitFor(() -> false, 300);
        assertEquals("高雄站", end.getSelectedItem());
        // tomorrow from 06:00
        AppHost.tap(main, R.id.ebus_et_date);
        ((DataPicker) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.data_picker)).setSelect(1);
        // On the date picker, index 1 is tomorrow. The seat-map key the tests build from
        // tomorrow() depends on this.
        AppHost.tap(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.picker_iv_ok));
        AppHost.tap(main, R.id.ebus_et_time);
        ((DataPicker) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.data_picker_1)).setSelect(6);
        ((DataPicker) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.data_picker_2)).setSelect(0);
        // Hour index 6 and minute index 0 give the 06:00 checked next.
        AppHost.tap(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.picker_iv_ok));
        assertEquals("06:00", ((EditText) main.findViewById(R.id.ebus_et_time)).getText().toString());
        AppHost.tap(main, R.id.ebus_iv_next);
        return main;
    }



    @Test
    public void bookTwoSeatsFromTheStart() throws Exception {
        // Counted before logging in, so the check after booking counts only this order.
        int bills = AppHost.bills("0912345678");
        MyFamiActivity main = AppHost.loggedIn();
        toBuses(main, "A123456789", "0912345678");
        ListView buses = AppHost.list(main, R.id.ebus_lv_list);
        assertEquals(5, buses.getAdapter().getCount());
        // The second row has 28 seats left. The seats booked from it are found under the key
        // ending in 1000.
        assertTrue(AppHost.screenText(buses.getChildAt(1)).contains("剩餘座位：28"));
        AppHost.tap(buses.getChildAt(1).findViewById(R.id.hh_iv_check));
        AppHost.tap(main, R.id.ebus_iv_next);
        // two full fares; the group fare is not offered
        ListView kinds = AppHost.list(main, R.id.ebus_lv_list);
        assertEquals(2, kinds.getAdapter().getCount());
        AppHost.tap(kinds.getChildAt(0).findViewById(R.id.hh_iv_add));
        AppHost.tap(kinds.getChildAt(0).findViewById(R.id.hh_iv_add));
        AppHost.tap(main, R.id.ebus_iv_next);
        // seats 5 and 6 on the map
        AppHost.tap(AppHost.find(main, R.id.ebus_seat_5));
        AppHost.tap(main, R.id.ebus_iv_next);
        // One seat chosen for two tickets is refused with a dialog, and the second seat is added
        // after it.
        AppHost.expectDialog("選擇數量與票數不同");
        AppHost.tap(main, R.id.ebus_seat_6);
        AppHost.tap(main, R.id.ebus_iv_next);
        AppHost.expectDialog("訂購成功");
        AppHost.waitForPage(main, EasyBillFragment.class);
        assertEquals(bills + 1, AppHost.bills("0912345678"));
        Map<Integer, String> seats = AppHost.server().ubus.seats.get("S01S04" + tomorrow().replace("-", "") + "1000");
        assertEquals("B", seats.get(5));
        assertEquals("B", seats.get(6));
    }

    @Test
    public void refusedIdsTakenSeatsAndAFullBus() throws Exception {
        UBusArea ubus = AppHost.server().ubus;
        // a well-formed ID that is not valid is refused by the host
        MyFamiActivity main = AppHost.loggedIn();
        toBuses(main, "A123456788", "0912345678");
        AppHost.expectDialog("身分證字號錯誤");
        // a bus with one seat left offers one ticket
        synchronized (ubus.seats) {
            // Seats 1 to 27 are marked taken on the 1300 bus. With the 28 seats shown above, that
            // leaves seat 28 free, so this bus's row shows 1 seat left.
            Map<Integer, String> taken = new java.util.TreeMap<Integer, String>();
            for (int s = 1; s <= 27; s++) {
                taken.put(s, "B");
            }
            ubus.seats.put("S01S04" + tomorrow().replace("-", "") + "1300", taken);
        }
        // A different ID and phone number, so this traveller has no earlier booking.
        toBuses(main, "B223456782", "0922333444");
        ListView buses = AppHost.list(main, R.id.ebus_lv_list);
        assertTrue(AppHost.screenText(buses.getChildAt(2)).contains("剩餘座位：1"));
        AppHost.tap(buses.getChildAt(2).findViewById(R.id.hh_iv_check));
        AppHost.tap(main, R.id.ebus_iv_next);
        ListView kinds = AppHost.list(main, R.id.ebus_lv_list);
        AppHost.tap(kinds.getChildAt(0).findViewById(R.id.hh_iv_add));
        AppHost.tap(kinds.getChildAt(0).findViewById(R.id.hh_iv_add));
        // The second add is refused because only one seat is left, so one ticket stays selected.
        AppHost.expectDialog("該班次的座位數不足");
        AppHost.tap(main, R.id.ebus_iv_next);
        // the seats taken show red and don't answer
        assertTrue(!AppHost.find(main, R.id.ebus_seat_1).hasOnClickListeners());
        // Seat 28 is the only free seat, which matches the one ticket.
        AppHost.tap(main, R.id.ebus_seat_28);
        AppHost.tap(main, R.id.ebus_iv_next);
        AppHost.expectDialog("訂購成功");
        // the same ID, its tickets not yet fetched, can't book again; its ID and booking number are offered
        main = AppHost.launch(null);
        main.openFunction("P0014");
        AppHost.waitForPage(main, UBusFragment.class);
        assertEquals("B223456782", ((TextView) AppHost.find(main, R.id.ebus_et_id)).getText().toString());
        assertEquals("0922333444", ((TextView) main.findViewById(R.id.ebus_et_rsv)).getText().toString());
        AppHost.type(main, R.id.ebus_et_check_code, ubus.lastCaptcha);
        AppHost.tap(main, R.id.ebus_iv_next);
        // That traveller has tickets not yet fetched, so the page stops before the stations with
        // "尚未取票".
        AppHost.expectDialog("尚未取票");
    }
}
