/*
 * Parses one prepaid category from JSON and builds its vendor types. Each vendor type in turn
 * builds its own prepaid items, so a single constructor call builds the whole three-level tree.
 * Vendor types that PrepaidsHelper.isEffective rejects for their begin and end dates are dropped,
 * and the rest are put in an OrderMap keyed by their sort value. venTypes is then filled in the
 * order the map's keys come back.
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

public class PrepaidTypeBean {

    private static final String TAG = "PrepaidTypeBean";

    /**
     * Prepaid type -> venType -> PrepaidBean
     * ACTPREPAIDTYPE
     *      - ACTPREPAIDTYPE_NAME
     *      - ACTPREPAIDTYPE_BDT
     *      - ACTPREPAIDTYPE_EDT
     *      - VENTYPE = List of venType
     *          - ACTPREPAIDVNDTYPE_NAME
     *          - ACTPREPAIDVNDTYPE_BDT
     *          - ACTPREPAIDVNDTYPE_EDT
     *          - ACTPREPAIDVNDTYPE_SORT
     *          - ACTPREPAID
     *              - ACTPREPAID_SN
     */

    public static final String TYPE_SN = "ACTPREPAIDTYPE_SN";
    public static final String TYPE_ID = "ACTPREPAIDTYPE_ID";
    public static final String TYPE_NAME = "ACTPREPAIDTYPE_NAME";
    public static final String TYPE_MMK_ID = "ACTPREPAIDTYPE_MMK_ID";
    public static final String TYPE_BDT = "ACTPREPAIDTYPE_BDT";
    public static final String TYPE_EDT = "ACTPREPAIDTYPE_EDT";
    public static final String TYPE_SORT = "ACTPREPAIDTYPE_SORT";
    public static final String TYPE_ICON_URL = "ACTPREPAIDTYPE_ICON_URL";
    public static final String TYPE_VENTYPE = "VENTYPE";

    public String sn, name, id, mmkId, bDT, eDT, sort, iconUrl;

    /**
     * Holds only vendor types that passed the date check, in the order set by the sort map; it is
     * empty when VENTYPE is missing or has no usable entries.
     */
    public List<PrepaidVenTypeBean> venTypes = new LinkedList<>();

    public PrepaidTypeBean(JSONObject jsonObj) {
        sn = Util.getJSONValue(jsonObj, TYPE_SN);
        id = Util.getJSONValue(jsonObj, TYPE_ID);
        name = Util.getJSONValue(jsonObj, TYPE_NAME);
        mmkId = Util.getJSONValue(jsonObj, TYPE_MMK_ID);
        bDT = Util.getJSONValue(jsonObj, TYPE_BDT);
        eDT = Util.getJSONValue(jsonObj, TYPE_EDT);
        sort = Util.getJSONValue(jsonObj, TYPE_SORT);
        iconUrl = Util.getJSONValue(jsonObj, TYPE_ICON_URL);

        // org.json's getJSONArray throws when VENTYPE is absent or not an array; the error is
        // logged, venTypeData stays null, and the list stays empty without failing the
        // constructor.
        JSONArray venTypeData = null;
        try {
            venTypeData = jsonObj.getJSONArray(TYPE_VENTYPE);
        } catch (JSONException e) {
            Log.e(TAG, "get venTypes fail, exception => " + e.toString());
        }

        if (venTypeData != null) {
            // Keyed by the sort string, so the final order, and what happens when two vendor types
            // share a sort value, both depend on OrderMap.
            OrderMap sortMap = new OrderMap<>();

            for (int i = 0; i < venTypeData.length(); i++) {
                try {
                    // Building the vendor type also parses all its prepaid items, so the work here
                    // grows with the whole subtree.
                    PrepaidVenTypeBean venType = new PrepaidVenTypeBean(venTypeData.getJSONObject(i));
                    if (PrepaidsHelper.isEffective(venType.bDT, venType.eDT)) {
                        sortMap.put(venType.sort, venType);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "parse venTypes fail, exception => " + e.toString(), e);
                }
            }

            // The map's values are copied into the list in key order, with a cast because the map
            // is used as a raw type.
            Iterator iterator = sortMap.keySet().iterator();
            while (iterator.hasNext()) {
                venTypes.add((PrepaidVenTypeBean) sortMap.get(iterator.next()));
            }
        }
    }
}
