/*
 * Holds server-supplied configuration in static maps shared by the whole app. setValues stores a
 * JSON object as string pairs under a menu id, or a JSON array as a list of such maps under a
 * code. getValue looks up a key for a menu and falls back to the "SYS00" entry, and the URL
 * getters call it with fixed menu ids. The ATTR_ constants name keys those maps are expected to
 * hold. Call init before fresh setValues calls when menus absent from the new data should
 * disappear.
 */
package com.calrenix.myfami.model;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.belnonex.util.Util;

public class AppIniHelper extends HashMap<String, String> {

	public static final String ATTR_NO_STORE = "NO_STORE";
	public static final String ATTR_SHIPDATE = "SHIPDATE";
	public static final String ATTR_BINDING = "BINDING";
	public static final String ATTR_TIMESTAMP = "TIMESTAMP";
	public static final String ATTR_FB_SDK = "FB_SDK";
	public static final String ATTR_FAMICLUB_ENABLE = "FAMICLUB_ENABLE";
    public static final String ATTR_DECLARATION = "DECLARATION";


	// U-BUS
	public static final String ATTR_UBUS_S1 = "STATION_LIST";
	public static final String ATTR_UBUS_S2 = "R_STATION_LIST"; //即時到站
	public static final String ATTR_UBUS_S3 = "BUS_LIST";
	public static final String ATTR_UBUS_S4 = "BUS_DETAIL";
	public static final String ATTR_UBUS_S5 = "CONFIRM_ORDER";
	public static final String ATTR_UBUS_S6 = "ORDER_BUS";
	public static final String ATTR_UBUS_UID_VALID = "UID_VALID";
	public static final String ATTR_CATEGORY = "CATEGORY";

	public static final String ATTR_LOGIN_NOTE = "LOGIN_NOTE";

	public static final String ATTR_RELOAD_INTERVAL = "RELOAD_INTERVAL";
	public static final String ATTR_LIST_QUERY = "LIST_QUERY";
	public static final String ATTR_PLU_QUERY = "PLU_QUERY";

	public static final String ATTR_AV_QRY = "AV_QRY";
	public static final String ATTR_AV_DT = "AV_DT";
	public static final String ATTR_SCH_QRY = "SCH_QRY";
	public static final String ATTR_VER = "VER";

	public static final String ATTR_CATE_QRY = "CATE_QRY";
	public static final String ATTR_PROD_QRY = "PROD_QRY";
	public static final String ATTR_PROD_QRY_N = "PROD_QRY_N";
	public static final String ATTR_PROD_STOCK = "PROD_STOCK";

	public static final String ATTR_LOGOUT = "LOGOUT";
	public static final String ATTR_LOGIN = "LOGIN";
	public static final String ATTR_LOGIN_CHECK = "LOGIN_VALID";
	public static final String ATTR_ACT_QRY = "ACT_QRY";
	public static final String ATTR_ACT_ADMIT = "ACT_ADMIT";
	public static final String ATTR_ACT_EXCHANGE = "ACT_EXCHANGE";
	public static final String ATTR_ACT_LIST = "ACT_LIST";

    public static final String ATTR_QUERY = "QUERY";
    public static final String ATTR_ENV_TYPE = "ENV_TYPE";
    public static final String ATTR_MENU_STOPUSE = "MENU_STOPUSE";


    //FOR EC
    public static final String ATTR_EC_QUERY = "EC_QUERY";
    public static final String ATTR_EC_RULE = "EC_RULE";
    public static final String ATTR_EC_VALID = "EC_VALID";
    public static final String ATTR_CLAUSE_QRY = "Clause_QRY";
    public static final String ATTR_CLAUSE_QRY_N = "Clause_QRY_N";
    public static final String ATTR_BALANCE_QRY = "BALANCE_QRY";

    public static final String ATTR_FAMI_ORDER = "FAMI_ORDER";
    public static final String ATTR_ITEM_DELETE = "ITEM_DELETE";
    public static final String ATTR_ORDER = "ORDER";

    public static final String ATTR_FAMI_ORDER_N = "FAMI_ORDER_N";
    public static final String ATTR_UUPON_LOGIN = "UUPON_LOGIN";
    public static final String ATTR_UUPON_EXCH = "UUPON_EXCH";
    public static final String ATTR_UUPON_RULE = "UUPON_RULE";
    public static final String ATTR_UUPON_POINT = "UUPON_POINT";
    public static final String ATTR_PUSH_REG = "PUSH_REG";
    public static final String ATTR_PUSH_SET = "PUSH_SET";

    public static final String ATTR_UPLOAD_DOC = "UPLOAD_DOC";

    /**
     * Keyed by menu id; each value maps attribute names such as ATTR_LOGIN to strings.
     */
    static Map<String, Map<String, String>> inis = new HashMap<String, Map<String, String>>();
	/**
	 * Keyed by code; each list keeps the order of the source array.
	 */
	static Map<String, List<Map<String, String>>> iniArrays = new HashMap<String, List<Map<String, String>>>();

	public static void init() {
		// Only the per-menu map is emptied; iniArrays keeps its lists until setValues stores a new
		// one for the same code.
		inis.clear();
	}

	public static void setValues(String menuId, JSONObject cont) {
		// A fresh map replaces any earlier entry for menuId, so keys missing from the new JSON are
		// dropped rather than merged. cont must not be null, since keys() is called on it.
		Map<String, String> ini = new HashMap<String, String>();
		Iterator<String> entry = cont.keys();
		while (entry.hasNext()) {
			String key = entry.next();
			String value = Util.getJSONValue(cont, key);
			ini.put(key, value);
		}
		inis.put(menuId, ini);
	}

	public static void setValues(String pcode, JSONArray cont) {
		// A null array leaves any list stored earlier for pcode untouched; an empty array stores
		// an empty list.
		if (cont != null) {
			List<Map<String, String>> list = new LinkedList<Map<String, String>>();
			JSONObject c;
			for (int i = 0; i < cont.length(); i++) {
				try {
					// An element that is not a JSON object makes getJSONObject throw and is
					// skipped, so the list can be shorter than the array.
					c = cont.getJSONObject(i);
					Map<String, String> ini = new HashMap<String, String>();
					Iterator<String> entry = c.keys();
					while (entry.hasNext()) {
						String key = entry.next();
						String value = Util.getJSONValue(c, key);
						ini.put(key, value);
					}
					list.add(ini);
				} catch (JSONException e) {
				}
			}
			iniArrays.put(pcode, list);
		}
	}

	public static String getLoginUrl() {
		// Example: this returns the LOGIN value of menu W0001, or SYS00's LOGIN when W0001 lacks
		// that key.
		return getValue("W0001", ATTR_LOGIN);
	}

    public static String getLoginValUrl() {
        return getValue("P0001", ATTR_LOGIN_CHECK);
    }


	public static String getLogoutUrl() {
		return getValue("W0003", ATTR_LOGOUT);
	}

	// Falls back to the system parameters (SYS00) when the menu has no such key
	public static String getValue(String key1, String key2) {
		// The menu's own entry wins whenever the key is present, even with a null value. Example:
		// if W0003 has no LOGOUT but SYS00 exists, SYS00's LOGOUT is returned, which is null if
		// SYS00 lacks it too. With no SYS00 the result is null.
		if (inis.containsKey(key1) && inis.get(key1).containsKey(key2))
			return inis.get(key1).get(key2);
		if (inis.containsKey("SYS00"))
			return inis.get("SYS00").get(key2);
		return null;
	}

	public static List<Map<String, String>> getValues(String pcode) {
		// An unknown code yields null rather than an empty list, so callers must check.
		if (iniArrays.containsKey(pcode))
			return iniArrays.get(pcode);
		return null;
	}
}
