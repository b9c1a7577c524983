/*
 * Holds one store read from JSON: its name, address, phone, service dates, coordinates and service
 * flags. The service string is passed through ShopServiceHelper.filterService, and hasService and
 * hasMatchService read it one character per position, with "1" meaning the store offers that
 * service.
 */
package com.calrenix.myfami.model;

import com.calrenix.myfami.util.ShopServiceHelper;

import org.json.JSONObject;

import tw.com.belnonex.util.Util;

public class ShopInfoBean {

    // DB 資料
    public static final String ATTR_ID = "SHOP_ID";
    public static final String ATTR_NM = "SHOP_NM";
    public static final String ATTR_ADDR_AREA = "SHOP_ADDR_AREA";
    public static final String ATTR_ADDR_COUNTIES = "SHOP_ADDR_COUNTIES";
    public static final String ATTR_ZIP_CODE = "SHOP_ZIP_CODE";
    public static final String ATTR_ADDR = "SHOP_ADDR";
    public static final String ATTR_TEL = "SHOP_TEL";
    public static final String ATTR_ONLINE_DT = "SHOP_ONLINE_DT";
    public static final String ATTR_OFFLINE_DT = "SHOP_OFFLINE_DT";
    public static final String ATTR_STOP_BDT = "SHOP_STOP_BDT";
    public static final String ATTR_STOP_EDT = "SHOP_STOP_EDT";
    public static final String ATTR_LAT = "SHOP_LAT";
    public static final String ATTR_LNG = "SHOP_LNG";
    public static final String ATTR_SERVICE = "SHOP_SERVICE";

    public String id, name, addrArea, addrCounties, zipCode, addr, tel, onlineDT, offlineDT, stopBDT, stopEDT, service;

    public double lat, lng;


    /**
     * Leaves every string, service included, null and both coordinates at 0, so hasService and
     * hasMatchService need service set before they are called.
     */
    public ShopInfoBean() {}

    public ShopInfoBean(JSONObject eshopJsonObj) {

        id = Util.getJSONValue(eshopJsonObj, ATTR_ID);
        name = Util.getJSONValue(eshopJsonObj, ATTR_NM);
        addrArea = Util.getJSONValue(eshopJsonObj, ATTR_ADDR_AREA);
        addrCounties = Util.getJSONValue(eshopJsonObj, ATTR_ADDR_COUNTIES);
        zipCode = Util.getJSONValue(eshopJsonObj, ATTR_ZIP_CODE);
        addr = Util.getJSONValue(eshopJsonObj, ATTR_ADDR);
        tel = Util.getJSONValue(eshopJsonObj, ATTR_TEL);
        onlineDT = Util.getJSONValue(eshopJsonObj, ATTR_ONLINE_DT);
        offlineDT = Util.getJSONValue(eshopJsonObj, ATTR_OFFLINE_DT);
        stopBDT = Util.getJSONValue(eshopJsonObj, ATTR_STOP_BDT);
        stopEDT = Util.getJSONValue(eshopJsonObj, ATTR_STOP_EDT);

        // Coordinates are read with the fallback "0" and an empty string is treated as 0; any
        // other text that is not a number makes parseDouble throw NumberFormatException out of the
        // constructor.
        String latStr = Util.getJSONValue(eshopJsonObj, ATTR_LAT, "0");
        lat = "".equals(latStr) ? 0 : Double.parseDouble(latStr);
        String lngStr = Util.getJSONValue(eshopJsonObj, ATTR_LNG, "0");
        lng = "".equals(lngStr) ? 0 : Double.parseDouble(lngStr);

        service = ShopServiceHelper.filterService(Util.getJSONValue(eshopJsonObj, ATTR_SERVICE));
    }

    /**
     * Passes only if every requested index is offered; unrequested indexes are ignored and an
     * empty array gives true. With checks {true,false,true}, service "101" gives true, but "10"
     * gives false because index 2 is past the end.
     */
    public boolean hasMatchService(boolean[] checks) {
        for (int i = 0; i < checks.length; i++) {
            if (checks[i] && !hasService(i)) {
                return false;
            }
        }

        return true;
    }

    public boolean hasService(int index) {
        // The length test comes first, so an index past the end counts as not offered instead of
        // throwing; a negative index still reaches charAt and throws.
        return index < service.length() && "1".equals("" + service.charAt(index));
    }
}
