/*
 * Builds one prepaid item from a JSON object by filling the inherited fields from their keys. Its
 * bDT, eDT and sort values are what PrepaidVenTypeBean uses to filter and order the items.
 */
package com.calrenix.myfami.model;

import org.json.JSONObject;

import tw.com.belnonex.util.Util;

public class PrepaidBean extends CommondyBean {

    // DB 欄位
    public static final String ACT_SN = "ACTPREPAID_SN";
    public static final String ACT_GROUP = "ACTPREPAID_GROUP";
    public static final String ACT_FMCODE = "ACTPREPAID_FMCODE";
    public static final String ACT_BARCODE = "ACTPREPAID_BARCODE";
    public static final String ACT_NAME = "ACTPREPAID_NAME";
    public static final String ACT_AMT = "ACTPREPAID_AMT";
    public static final String ACT_PLACE = "ACTPREPAID_PLACE";
    public static final String ACT_CONTENT = "ACTPREPAID_CONTENT";
    /**
     * Unlike the keys above, these four keys carry the ACT_ prefix without PREPAID, so they must
     * match that exact form in the JSON.
     */
    public static final String ACT_BDT = "ACT_BDT";
    public static final String ACT_EDT = "ACT_EDT";
    public static final String ACT_SORT = "ACT_SORT";
    public static final String ACT_ICON_URL = "ACT_ICON_URL";

    /**
     * super() runs first, and every value it sets for these fields is then overwritten from the
     * JSON.
     */
    public PrepaidBean(JSONObject jsonObj) {
        super();
        sn = Util.getJSONValue(jsonObj, ACT_SN);
        group = Util.getJSONValue(jsonObj, ACT_GROUP);
        fmcode = Util.getJSONValue(jsonObj, ACT_FMCODE);
        barcode = Util.getJSONValue(jsonObj, ACT_BARCODE);
        name = Util.getJSONValue(jsonObj, ACT_NAME);
        amt = Util.getJSONValue(jsonObj, ACT_AMT);
        place = Util.getJSONValue(jsonObj, ACT_PLACE);
        content = Util.getJSONValue(jsonObj, ACT_CONTENT);
        bDT = Util.getJSONValue(jsonObj, ACT_BDT);
        eDT = Util.getJSONValue(jsonObj, ACT_EDT);
        sort = Util.getJSONValue(jsonObj, ACT_SORT);
        iconUrl = Util.getJSONValue(jsonObj, ACT_ICON_URL);
    }
}
