/*
 * Checks, under Robolectric, the helpers the rest of the app builds on: menu settings with their
 * SYS00 fallback, the stored token, code and per-key params, shop lookups over a latitude-sorted
 * list, date windows for menus and prepaids, and reading back an encrypted config. Each test sets
 * the helpers' static state itself, such as the shop list and menu list, and the @Before step
 * drops the cached database helper.
 */
package com.calrenix.myfami.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.calrenix.myfami.MyFamiActivity;
import com.calrenix.myfami.db.MyFamiDBHelper;
import com.calrenix.myfami.model.AppIniHelper;
import com.calrenix.myfami.model.MenuBean;
import com.calrenix.myfami.model.ShopInfoBean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tw.com.belnonex.util.Config;
import tw.com.belnonex.util.Util;

/**
 * The rules the jobs rest on: settings, the member's token and params, shops, menus, prepaid
 * dates and the stored, encrypted configs.
 */
@RunWith(RobolectricTestRunner.class)
public class FoundationTest {

    @Before
    public void freshDatabase() {
        // each test has a new application and database; the helper keeps the old one otherwise
        DBHelper.instance = null;
    }

    @Test
    public void appIniFallsBackToSys00() throws Exception {
        AppIniHelper.init();
        // Right after init no settings are loaded, so even LOGIN gives null rather than an empty
        // string.
        assertNull(AppIniHelper.getValue("W0001", "LOGIN"));
        AppIniHelper.setValues("SYS00", new JSONObject("{\"LOGIN\":\"http://h/sys\",\"RELOAD_INTERVAL\":\"10\"}"));
        AppIniHelper.setValues("W0001", new JSONObject("{\"LOGIN\":\"http://h/login\",\"EMPTY\":\"\"}"));
        assertEquals("http://h/login", AppIniHelper.getLoginUrl());
        // W0001 has no RELOAD_INTERVAL, so the SYS00 value "10" is expected; W0003 was never set,
        // so its LOGIN also comes from SYS00.
        assertEquals("10", AppIniHelper.getValue("W0001", "RELOAD_INTERVAL"));
        assertEquals("http://h/sys", AppIniHelper.getValue("W0003", "LOGIN"));
        // a key the menu holds wins even when empty
        assertEquals("", AppIniHelper.getValue("W0001", "EMPTY"));
        AppIniHelper.setValues("FAVACT", new JSONArray("[{\"APP_ID\":\"P0001\"},{\"APP_ID\":\"P0005\"}]"));
        // A list setting comes back as a list of maps, one per JSON object; index 1 is the second
        // entry, P0005.
        assertEquals("P0005", AppIniHelper.getValues("FAVACT").get(1).get("APP_ID"));
        // An unknown list name gives null, not an empty list.
        assertNull(AppIniHelper.getValues("NO_SUCH_LIST"));
    }

    @Test
    public void tokenCodeAndParamsAreKept() {
        MyFamiDBHelper db = MyFamiDBHelper.getInstance();
        assertFalse(db.hasToken());
        db.setToken("X0912345678 ab");
        // From "X0912345678 ab" the expected user id is "0912345678", which is the token without
        // its leading X and without the part after the space.
        assertEquals("0912345678", Config.userId);
        db.setCode("2000123456789");
        // hasToken is asserted true only once both the token and the code are set.
        assertTrue(db.hasToken());
        assertEquals("X0912345678 ab", db.getToken());
        assertEquals("2000123456789", db.getCode());
        db.addParam("W0014", "{\"PLUS_TYPE\":\"0\"}");
        db.addParam("W0014", "{\"PLUS_TYPE\":\"1\"}");
        // A second addParam on the same key replaces the first value.
        assertEquals("{\"PLUS_TYPE\":\"1\"}", db.getParamValue("W0014"));
        db.delToken();
        assertFalse(db.hasToken());
        // After delToken the code reads as an empty string, as does any param key that was never
        // set.
        assertEquals("", db.getCode());
        assertEquals("", db.getParamValue("NOT_SET"));
    }

    /**
     * Builds a shop from JSON keys, with the coordinates written as strings and an empty service
     * field.
     */
    private static ShopInfoBean shop(String id, String name, double lat, double lng, String online, String offline) throws Exception {
        JSONObject o = new JSONObject();
        o.put("SHOP_ID", id).put("SHOP_NM", name).put("SHOP_LAT", "" + lat).put("SHOP_LNG", "" + lng)
                .put("SHOP_ONLINE_DT", online).put("SHOP_OFFLINE_DT", offline).put("SHOP_SERVICE", "");
        return new ShopInfoBean(o);
    }

    @Test
    public void shopsAreFoundByNameIdAndDistance() throws Exception {
        ShopServiceHelper.init();
        ShopServiceHelper.getService();
        List<ShopInfoBean> shops = new ArrayList<ShopInfoBean>();
        // sorted by latitude, as the config download stores them
        shops.add(shop("001", "南港店", 25.050, 121.600, "", ""));
        shops.add(shop("002", "信義店", 25.033, 121.565, "", ""));
        shops.add(shop("003", "信義新店", 25.034, 121.566, "", "20000101"));
        shops.add(shop("004", "北投店", 25.130, 121.500, "", ""));
        // The shops are added out of latitude order, with 001 at 25.050 first, so the sort gives
        // 002, 003, 001, 004.
        shops.sort((a, b) -> Double.compare(a.lat, b.lat));
        ShopHelper.shops = shops;

        // Both 002 and 003 contain the name, yet only one is expected, because 003 went offline on
        // 20000101.
        assertEquals(1, ShopHelper.getShopsByName("信義").size());
        // When searching as of 19990101, which is before that offline date, 003 is included.
        assertTrue(ShopHelper.getShopsByName("信義", "19990101").containsKey("信義新店"));
        assertEquals("北投店", ShopHelper.getShopById("004").get("北投店").name);
        assertTrue(ShopHelper.getShopById("003").isEmpty());
        // The point lies 0.0001 degrees from 002 in each direction, nearer than 003 at 25.034,
        // 121.566.
        assertEquals("002", ShopHelper.getClosestShop(25.0331, 121.5651).id);
        // Roughly, 002 and 003 lie 1.6 to 1.7 km from this point, 001 about 2.3 km and 004 about
        // 10 km. An expected count of two agrees with 003 being left out as offline, as in the
        // name search.
        assertEquals(2, ShopHelper.getNeighboringShops(25.040, 121.580, 3000).size());
    }

    @Test
    public void menusAndPrepaidsFollowTheirDates() throws Exception {
        MenuBean open = new MenuBean(new JSONObject("{\"MNU_APP_ID\":\"P0005\",\"MNU_BDT\":\"202001010000\",\"MNU_EDT\":\"209912312359\",\"MNU_SORT\":\"2\"}"));
        MenuBean over = new MenuBean(new JSONObject("{\"MNU_APP_ID\":\"P0008\",\"MNU_BDT\":\"202001010000\",\"MNU_EDT\":\"202001020000\",\"MNU_SORT\":\"1\"}"));
        MenuHelper.menus = Arrays.asList(open, over);
        assertEquals(open, MenuHelper.getMenuBean("P0005"));
        // P0008's window closed at 202001020000, so it is not found even though it is in the list.
        assertNull(MenuHelper.getMenuBean("P0008"));
        // 201912312359 is one minute before the open menu's MNU_BDT of 202001010000.
        assertFalse(MenuHelper.isEffective(open, "201912312359"));

        // The end date counts as inside the window: 20230731 is still effective, but 20230801 is
        // not.
        assertTrue(PrepaidsHelper.isEffective("20230701", "20230731", "20230731"));
        assertFalse(PrepaidsHelper.isEffective("20230701", "20230731", "20230801"));
        // With no start or end date, any date is effective.
        assertTrue(PrepaidsHelper.isEffective("", "", "20230801"));
    }

    @Test
    public void storedConfigIsReadBackDecrypted() throws Exception {
        MyFamiActivity activity = Robolectric.buildActivity(MyFamiActivity.class).get();
        String checksum = "0123456789abcdef0123456789abcdef-rest";
        String content = "[{\"MNU_APP_ID\":\"P0005\",\"MNU_NODE_NAME\":\"洗衣\"}]";
        // as UpdateConfigActivity stores a downloaded config
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("00001_CHECKSUM", checksum).commit();
        // The checksum is committed before the file is written. Its first 32 characters go to
        // encryptAES as the second argument, and getConfig is expected to use the checksum stored
        // under "00001_CHECKSUM" to get the JSON back.
        Util.saveFile("00001", new ByteArrayInputStream(Util.encryptAES("AES_KEY_16_BYTES".getBytes(),
                checksum.substring(0, 32).getBytes(), content.getBytes("utf-8"))));
        assertEquals(content, activity.getConfig("00001"));
    }
}
