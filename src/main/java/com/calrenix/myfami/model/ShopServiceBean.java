/*
 * Holds one shop service record taken from a JSON object. The constructor copies seven string
 * values into public fields, looking each one up through Util.getJSONValue by its SERVICE_* key
 * constant. After construction, any caller can change the fields.
 */
package com.calrenix.myfami.model;

import org.json.JSONObject;

import tw.com.belnonex.util.Util;

public class ShopServiceBean {

    public static final String ATTR_ID = "SERVICE_ID";
    public static final String ATTR_NM = "SERVICE_NM";
    public static final String ATTR_BDT = "SERVICE_BDT";
    public static final String ATTR_EDT = "SERVICE_EDT";
    public static final String ATTR_SORT = "SERVICE_SORT";
    public static final String ATTR_1_URL = "SERVICE_ICON_1_URL";
    public static final String ATTR_2_URL = "SERVICE_ICON_2_URL";

    public String id;
    public String name;
    public String bDT;
    public String eDT;
    public String sort;
    public String iconOnUrl;
    public String iconOffUrl;

    public ShopServiceBean(JSONObject detaliJSON) {
        id = Util.getJSONValue(detaliJSON, ATTR_ID);
        name = Util.getJSONValue(detaliJSON, ATTR_NM);
        sort = Util.getJSONValue(detaliJSON, ATTR_SORT);
        bDT = Util.getJSONValue(detaliJSON, ATTR_BDT);
        eDT = Util.getJSONValue(detaliJSON, ATTR_EDT);
        // The icon 1 URL goes into iconOnUrl and the icon 2 URL into iconOffUrl.
        iconOnUrl = Util.getJSONValue(detaliJSON, ATTR_1_URL);
        iconOffUrl = Util.getJSONValue(detaliJSON, ATTR_2_URL);
    }

}
