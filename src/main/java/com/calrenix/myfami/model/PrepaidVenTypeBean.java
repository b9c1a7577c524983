/*
 * Parses one vendor type from JSON and builds its list of prepaid items. Each item is built as a
 * PrepaidBean, kept only if PrepaidsHelper.isEffective accepts its begin and end dates, and put in
 * an OrderMap keyed by its sort value. prepaids is filled in the order the map's keys come back.
 */
package com.calrenix.myfami.model;

import android.util.Log;

import com.calrenix.myfami.util.OrderMap;
import com.calrenix.myfami.util.PrepaidsHelper;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.belnonex.util.Util;

public class PrepaidVenTypeBean {

    private static final String TAG = "PrepaidVenTypeBean";

    public static final String VENTYPE_SN = "ACTPREPAIDVNDTYPE_SN";
    public static final String VENTYPE_ID = "ACTPREPAIDVNDTYPE_ID";
    public static final String VENTYPE_NAME = "ACTPREPAIDVNDTYPE_NAME";
    public static final String VENTYPE_BDT = "ACTPREPAIDVNDTYPE_BDT";
    public static final String VENTYPE_EDT = "ACTPREPAIDVNDTYPE_EDT";
    public static final String VENTYPE_SORT = "ACTPREPAIDVNDTYPE_SORT";
    public static final String VENTYPE_ICON_URL = "ACTPREPAIDVNDTYPE_ICON_URL";
    public static final String VENTYPE_PREPAID = "ACTPREPAID";

    public String sn, id, name, bDT, eDT, sort, iconUrl;

    /**
     * Holds only effective prepaid items, in sort-map order; it is empty when ACTPREPAID is
     * missing or no item passes.
     */
    public List<PrepaidBean> prepaids = new LinkedList<>();

    public PrepaidVenTypeBean(JSONObject venTypeJsonObj) {
        sn = Util.getJSONValue(venTypeJsonObj, VENTYPE_SN);
        id = Util.getJSONValue(venTypeJsonObj, VENTYPE_ID);
        name = Util.getJSONValue(venTypeJsonObj, VENTYPE_NAME);
        bDT = Util.getJSONValue(venTypeJsonObj, VENTYPE_BDT);
        eDT = Util.getJSONValue(venTypeJsonObj, VENTYPE_EDT);
        sort = Util.getJSONValue(venTypeJsonObj, VENTYPE_SORT);
        iconUrl = Util.getJSONValue(venTypeJsonObj, VENTYPE_ICON_URL);

        // A missing or non-array ACTPREPAID makes getJSONArray throw; the error is logged with its
        // stack trace, and the vendor type is kept with no items.
        JSONArray prepaidData = null;
        try {
            prepaidData = venTypeJsonObj.getJSONArray(VENTYPE_PREPAID);
        } catch (JSONException e) {
            Log.e(TAG, "get prepaid fail, exception => " + e.toString(), e);
        }

        if (prepaidData != null) {
            // Keyed by each item's sort string, so the order and the handling of repeated sort
            // values both rest on OrderMap.
            OrderMap sortMap = new OrderMap<>();

            for (int i = 0; i < prepaidData.length(); i++) {
                try {

                    PrepaidBean prepaid = new PrepaidBean(prepaidData.getJSONObject(i));
                    // The check uses the ACT_BDT and ACT_EDT values read by PrepaidBean.
                    if (PrepaidsHelper.isEffective(prepaid.bDT, prepaid.eDT)) {
                        sortMap.put(prepaid.sort, prepaid);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "parse prepaid fail, exception => " + e.toString(), e);
                }
            }

            // Values are copied in key order, with a cast since the map is used as a raw type.
            Iterator iterator = sortMap.keySet().iterator();
            while (iterator.hasNext()) {
                prepaids.add((PrepaidBean) sortMap.get(iterator.next()));
            }
        }
    }
}
