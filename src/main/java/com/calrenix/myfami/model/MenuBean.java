/*
 * Holds one menu entry read from a JSON object: its node id, parent node, display flag, link or
 * app target, sort key, icon, begin and end dates, ad marker and activity id. The flag constants
 * name the kinds of entry a caller can test flag against.
 */
package com.calrenix.myfami.model;

import org.json.JSONObject;

import tw.com.belnonex.util.Util;

public class MenuBean {

    // DB 資料
    public static final String ATTR_NODE_ID = "MNU_NODE_ID";
    public static final String ATTR_NAME = "MNU_NODE_NAME";
    public static final String ATTR_FLAG = "MNU_FLAG";
    public static final String ATTR_PARENT_NODE = "MNU_PARENT_NODE";
    public static final String ATTR_APP_ID = "MNU_APP_ID";
    public static final String ATTR_LINK_URL = "MNU_LINK_URL";
    public static final String ATTR_SORT = "MNU_SORT";
    public static final String ATTR_ICON_URL = "MNU_ICON_URL";
    public static final String ATTR_BDT = "MNU_BDT";
    public static final String ATTR_EDT = "MNU_EDT";
    public static final String ATTR_ADV = "MNU_ADV";
    public static final String ATTR_ACT_ID = "MNU_ACT_ID";

    // 處理資料
    public static final String FLAG_MENU = "M";
    public static final String FLAG_URL = "U";
    public static final String FLAG_APP = "P";
    public static final String FLAG_APK = "A";
    public static final String FLAG_NEW_SEC_OR_WEB = "C";
    public static final String FLAG_NEW_WEB = "C";
    public static final String FLAG_WEB = "W";
    public static final String FLAG_SEC = "S";
    public static final String FLAG_NEW_SEC = "D";
    public static final String FLAG_EC = "E";

    public String nodeId;
    public String name;
    public String flag;
    public String parentNode;
    public String appId; // for app
    public String linkUrl; // for url
    public String sort;
    public String iconUrl;
    public String bDT;
    public String eDT;
    public boolean isAD = false;
    public String actId; // for EC

    /**
     * Leaves every string field null and isAD false, for callers that fill the fields by hand.
     */
    public MenuBean() {};

    /**
     * Each field is copied from its MNU_ key through Util.getJSONValue, with no trimming or
     * checks.
     */
    public MenuBean(JSONObject jsonObj) {
        nodeId = Util.getJSONValue(jsonObj, ATTR_NODE_ID);
        name = Util.getJSONValue(jsonObj, ATTR_NAME);
        flag = Util.getJSONValue(jsonObj, ATTR_FLAG);
        parentNode = Util.getJSONValue(jsonObj, ATTR_PARENT_NODE);
        appId = Util.getJSONValue(jsonObj, ATTR_APP_ID);
        linkUrl = Util.getJSONValue(jsonObj, ATTR_LINK_URL);
        sort = Util.getJSONValue(jsonObj, ATTR_SORT);
        iconUrl = Util.getJSONValue(jsonObj, ATTR_ICON_URL);
        bDT = Util.getJSONValue(jsonObj, ATTR_BDT);
        eDT = Util.getJSONValue(jsonObj, ATTR_EDT);
        // MNU_ADV is read with the fallback "N", and only an exact, case-sensitive "Y" sets isAD;
        // "y", "N" or any other text leaves it false.
        isAD = "Y".equals(Util.getJSONValue(jsonObj, ATTR_ADV, "N"));
        actId = Util.getJSONValue(jsonObj, ATTR_ACT_ID);
    }
}
