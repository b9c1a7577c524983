/*
 * Holds one push-notification type read from JSON: its serial number, id, name, sort key and begin
 * and end dates, plus a flag used by push settings.
 */
package com.calrenix.myfami.model;

import org.json.JSONObject;

import tw.com.belnonex.util.Util;

public class PushInfoBean {

    // DB 資料
    public static final String ATTR_TYPE_SN = "PUSH_TYPE_SN";
    public static final String ATTR_TYPE_ID = "PUSH_TYPE_ID";
    public static final String ATTR_TYPE_NAME = "PUSH_TYPE_NAME";
    public static final String ATTR_SORT = "PUSH_SORT";
    public static final String ATTR_BDT = "PUSH_BDT";
    public static final String ATTR_EDT = "PUSH_EDT";

    public String sn, id, name, sort, bDT, eDT;

    /** check for push setting*/
    public boolean checked = true;

    /**
     * Only the six PUSH_ keys are read; checked is not taken from the JSON and stays true until a
     * caller changes it.
     */
    public PushInfoBean(JSONObject actData) {
        sn = Util.getJSONValue(actData, ATTR_TYPE_SN);
        id = Util.getJSONValue(actData, ATTR_TYPE_ID);
        name = Util.getJSONValue(actData, ATTR_TYPE_NAME);
        sort = Util.getJSONValue(actData, ATTR_SORT);
        bDT = Util.getJSONValue(actData, ATTR_BDT);
        eDT = Util.getJSONValue(actData, ATTR_EDT);
    }
}
