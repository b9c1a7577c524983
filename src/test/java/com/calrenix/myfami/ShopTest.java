/*
 * Tests the store locator and the product query. Both functions ask for a permission first: the
 * test reads the request code from the activity's shadow (200 for location, 208 for the camera),
 * grants it, and calls onRequestPermissionsResult itself, since Robolectric shows no permission
 * dialog. The locator is checked through the titles of the markers on the GoogleMap that
 * getMapAsync delivers. The product query is checked through the rows of the first ListView found
 * in the page's view tree. A refused location must send the app back to the home page.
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
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calrenix.myfami.fragment.FindCommodityFragment;
import com.calrenix.myfami.fragment.FindShopFragment;
import com.calrenix.myfami.fragment.HomeFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The store locator (P0002) around the device's location, by name and address, with the service
 * filter; the product query (M0017) by keyword and barcode, typed or scanned.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {

    /**
     * The two location permissions, in the same order as the grant results passed to
     * onRequestPermissionsResult.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Runs after every test; a crash recorded by AppHost fails it with the list of crashes as
     * message.
     */
    @After
    public void noCrash() {
        assertTrue(AppHost.crashes.toString(), AppHost.crashes.isEmpty());
    }

    private static GoogleMap map(FindShopFragment page) throws Exception {
        // getMapAsync hands the map to a callback, so a one-slot array carries it out of the
        // lambda; after five seconds without it, null is returned.
        final GoogleMap[] map = new GoogleMap[1];
        ((MapView) page.getView().findViewById(R.id.map)).getMapAsync(m -> map[0] = m);
        AppHost.waitFor(() -> map[0] != null, 5000);
        return map[0];
    }

    private static List<String> marked(GoogleMap map) {
        // Marker titles in the order the map returns its markers; the search test reads the last
        // one as the shop just added.
        List<String> names = new ArrayList<String>();
        for (Marker m : map.getMarkers()) {
            names.add(m.getTitle());
        }
        return names;
    }

    @Test
    public void shopsAroundTheDeviceByNameAndService() throws Exception {
        MyFamiActivity main = AppHost.launch(null);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(25.034);
        here.setLongitude(121.566);
        // The last known network location is set before the function opens, so the page centres on
        // it once permission is granted.
        shadowOf((LocationManager) main.getSystemService(Activity.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        main.openFunction("P0002");
        AppHost.waitFor(() -> false, 300);
        // Opening the locator only requests permission, with request code 200, before any page
        // appears.
        assertEquals(200, shadowOf(main).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        main.onRequestPermissionsResult(200, LOCATION, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        FindShopFragment page = AppHost.waitForPage(main, FindShopFragment.class);
        GoogleMap map = map(page);
        // only the shop within about a kilometre of the device
        assertEquals(List.of("信義店"), marked(map));
        // an empty search is refused; a name that two shops share offers both
        AppHost.tap(main, R.id.iv_store_search);
        // The first tap opens the search bar; the second searches with an empty key, which brings
        // a dialog asking for a shop name.
        AppHost.tap(main, R.id.iv_search);
        assertTrue(AppHost.dialogText(), AppHost.dialogText().contains("店舖名稱"));
        AppHost.answerDialog(AlertDialog.BUTTON_POSITIVE);
        ((EditText) main.findViewById(R.id.et_search_key)).setText("店");
        AppHost.tap(main, R.id.iv_search);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // The key 店 matches seven shops, offered in a picker dialog.
        assertEquals(7, picker.getListView().getCount());
        // Scans the picker for the row naming 南港店; if no row matched, -1 would be passed to
        // clickOnItem.
        int nangang = -1;
        for (int i = 0; i < picker.getListView().getCount(); i++) {
            if (String.valueOf(picker.getListView().getAdapter().getItem(i)).contains("南港店")) {
                nangang = i;
            }
        }
        shadowOf(picker).clickOnItem(nangang);
        // The chosen shop is added to the map as its last marker.
        assertEquals("南港店", marked(map).get(marked(map).size() - 1));
        // 南港店 (services 1010) has no coffee (the second service): that filter hides it; ATM keeps it
        ViewGroup services = (ViewGroup) main.findViewById(R.id.findshop_ll_service_l);
        // The second service icon turns the coffee filter on, leaving no marker; the next tap
        // turns it off again.
        AppHost.tap(services.getChildAt(1).findViewById(R.id.shop_service_icon));
        assertEquals(List.of(), marked(map));
        AppHost.tap(services.getChildAt(1).findViewById(R.id.shop_service_icon));
        // The first service, ATM, is one 南港店 has, so its marker stays.
        AppHost.tap(services.getChildAt(0).findViewById(R.id.shop_service_icon));
        assertEquals(List.of("南港店"), marked(map));
        // the service descriptions show and hide
        AppHost.tap(main, R.id.findshop_iv_info);
        assertEquals(View.VISIBLE, services.getChildAt(0).findViewById(R.id.shop_service_desc).getVisibility());
    }

    @Test
    public void refusedLocationGoesHome() throws Exception {
        MyFamiActivity main = AppHost.launch(null);
        main.openFunction("P0002");
        AppHost.waitFor(() -> false, 300);
        // One of the two permissions denied is enough to send the app back to the home page.
        main.onRequestPermissionsResult(200, LOCATION, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        AppHost.waitForPage(main, HomeFragment.class);
    }

    private static void search(MyFamiActivity main, String barcode, String word, boolean rightCode) {
        ((EditText) main.findViewById(R.id.sc_et_barcode)).setText(barcode);
        ((EditText) main.findViewById(R.id.sc_et_word)).setText(word);
        EditText code = (EditText) main.findViewById(R.id.ec_et_check_code);
        code.setText(rightCode ? code.getTag().toString().toLowerCase() : "????");
        AppHost.tap(main, R.id.ec_iv_search);
    }

    private static List<String> rows(FindCommodityFragment page) {
        ListView list = findList(page.getView());
        // populateItems lays out the adapter's rows, so the child count covers every row and not
        // only those drawn so far.
        shadowOf(list).populateItems();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.sc_tv_name)).getText().toString());
        }
        return names;
    }

    /**
     * An upward drag from y 500 to y 100 at x 10 over 100 ms, then 300 ms for the list to react.
     */
    private static void swipeUp(View view) {
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 10, 500, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_MOVE, 10, 100, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_UP, 10, 100, 0));
        AppHost.waitFor(() -> false, 300);
    }

    /**
     * Depth-first walk returning the first ListView in child order, or null when the tree has
     * none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void productsByKeywordAndScannedBarcode() throws Exception {
        MyFamiActivity main = AppHost.launch(null);
        main.openFunction("M0017");
        AppHost.waitFor(() -> false, 300);
        // The query requests the camera with request code 208 before the page opens.
        assertEquals(208, shadowOf(main).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main.onRequestPermissionsResult(208, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        FindCommodityFragment page = AppHost.waitForPage(main, FindCommodityFragment.class);
        assertEquals("M0017", page.getAppid());
        // the captcha and the length rules are checked on the device
        search(main, "", "綠茶", false);
        assertTrue(AppHost.dialogText().contains("驗證碼錯誤"));
        AppHost.answerDialog(AlertDialog.BUTTON_POSITIVE);
        // A barcode of two digits is refused with a dialog asking for at least three.
        search(main, "47", "", true);
        assertTrue(AppHost.dialogText().contains("至少三碼"));
        AppHost.answerDialog(AlertDialog.BUTTON_POSITIVE);
        search(main, "", "咖哩", true);
        assertTrue(AppHost.waitFor(() -> AppHost.dialogText().contains("查無符合的商品"), 10000));
        AppHost.answerDialog(AlertDialog.BUTTON_POSITIVE);
        // five a page; swiping up at the end of the list loads the next
        search(main, "471", "", true);
        AppHost.waitFor(() -> findList(page.getView()) != null, 10000);
        assertEquals(5, rows(page).size());
        // The swipe goes to the list's parent, which loads the next page.
        swipeUp((View) findList(page.getView()).getParent());
        AppHost.waitFor(() -> rows(page).size() == 6, 10000);
        assertEquals("光泉 冷泡茶 冰釀綠茶 585ml", rows(page).get(5));
        // backStep leaves the result list for the search form; the same page object is reused for
        // the keyword search.
        page.backStep();
        AppHost.waitFor(() -> main.findViewById(R.id.sc_et_word) != null, 5000);
        search(main, "", "綠茶", true);
        AppHost.waitFor(() -> findList(page.getView()) != null, 10000);
        // The keyword 綠茶 matches three products, listed in this order.
        assertEquals(List.of("純喫茶綠茶 650ml", "茶裏王日式綠茶 600ml", "光泉 冷泡茶 冰釀綠茶 585ml"), rows(page));
        // a product's detail shows its promotions that haven't ended
        ListView list = findList(page.getView());
        list.performItemClick(list.getChildAt(0), 0, 0);
        AppHost.waitFor(() -> false, 300);
        String detail = AppHost.screenText(page.getView());
        // The detail lists the product's barcode and a running promotion with its end date, and
        // leaves out the 買一送一 promotion.
        assertTrue(detail, detail.contains("國際條碼：4710088432158") && detail.contains("任2件 40 元") && detail.contains("12/31 止")
                && !detail.contains("買一送一"));
        // the scanner hands its barcode to the form
        page.backStep();
        // Two steps back: from the detail to the list, then from the list to the form.
        page.backStep();
        AppHost.waitFor(() -> main.findViewById(R.id.sc_ib_scan) != null, 5000);
        AppHost.tap(main, R.id.sc_ib_scan);
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        // The scanner is started for a result, with EAN_13 among its requested formats.
        assertTrue(scan.getStringExtra("SCAN_FORMATS").contains("EAN_13"));
        // The scan result comes back through the activity's onActivityResult with a SCAN_RESULT
        // extra and lands unchanged in the barcode field.
        main.onActivityResult(49374, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "4710015110016"));
        assertEquals("4710015110016", ((EditText) main.findViewById(R.id.sc_et_barcode)).getText().toString());
    }
}
