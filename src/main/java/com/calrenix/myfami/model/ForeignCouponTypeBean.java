/*
 * Parses a foreign coupon category. super(x) first runs the EasyGo category parsing on the same
 * JSON, then this constructor overwrites the category fields from the ACTCOUPONTYPE_ keys. It
 * builds ForeignCouponBean items from the ACTCOUPON array, filters them by date, orders them by
 * sort through OrderMap and stores them in coupons.
 */
package com.calrenix.myfami.model;

import android.util.Log;

import com.calrenix.myfami.util.OrderMap;
import com.calrenix.myfami.util.PrepaidsHelper;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.belnonex.util.Util;

public class ForeignCouponTypeBean extends EasygoTypeBean {

	private static final String TAG = "ForeignTypeBean";

	/**
	 * These are instance fields, initialised only after super(x) returns, so the parent
	 * constructor reads its own static ACTEASYGOTYPE_ constants.
	 */
	public String TYPE_SN = "ACTCOUPONTYPE_SN";
	public String TYPE_ID = "ACTCOUPONTYPE_ID";
	public String TYPE_NAME = "ACTCOUPONTYPE_NAME";
	public String TYPE_BDT = "ACTCOUPONTYPE_BDT";
	public String TYPE_EDT = "ACTCOUPONTYPE_EDT";
	public String TYPE_SORT = "ACTCOUPONTYPE_SORT";
	public String TYPE_ICON_URL = "ACTCOUPONTYPE_ICON_URL";

	public String TYPE_DETAIL = "ACTCOUPON";

	public List<ForeignCouponBean> coupons = new LinkedList<ForeignCouponBean>();

	public ForeignCouponTypeBean(JSONObject x) {
		// Parent parsing runs first: easygos is filled if the JSON has an ACTEASYGO array, and
		// otherwise stays empty with an error logged.
		super(x);
		// Overwrites the values the parent read from the ACTEASYGOTYPE_ keys.
		sn = Util.getJSONValue(x, TYPE_SN);
		id = Util.getJSONValue(x, TYPE_ID);
		name = Util.getJSONValue(x, TYPE_NAME);
		bDT = Util.getJSONValue(x, TYPE_BDT);
		eDT = Util.getJSONValue(x, TYPE_EDT);
		sort = Util.getJSONValue(x, TYPE_SORT);
		iconUrl = Util.getJSONValue(x, TYPE_ICON_URL);
		try {
			// A missing ACTCOUPON key throws here, leaving coupons empty and logging through the
			// outer catch.
			JSONArray cds = x.getJSONArray(TYPE_DETAIL);
			if (cds != null) {
				OrderMap<ForeignCouponBean> temps = new OrderMap<ForeignCouponBean>();
				for (int i = 0; i < cds.length(); i++) {
					try {
						ForeignCouponBean eg = new ForeignCouponBean(
								cds.getJSONObject(i));
						if (PrepaidsHelper.isEffective(eg.bDT, eg.eDT))
							temps.put(eg.sort, eg);
					} catch (JSONException e) {
						Log.e(TAG, "parse foreignCoupon fail, exception => "
								+ e.toString(), e);
					}
				}

				// coupons takes the order of OrderMap's key set, as in the parent.
				for (Double key : temps.keySet()) {
					coupons.add(checkDate(temps.get(key)));
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, "get foreignCouponType fail, exception => "
					+ e.toString(), e);
		}
	}

	/**
	 * An overload of the parent's checkDate, selected by the ForeignCouponBean argument. It
	 * relabels any start date up to today as 即日起 and leaves non-numeric dates unchanged.
	 */
	public static ForeignCouponBean checkDate(ForeignCouponBean i) {
		final int current = Integer.parseInt(Util.getTime("yyyyMMdd"));
		try {
			if ("即日起".equals(i.bDT) || current >= Integer.parseInt(i.bDT)) {
				i.bDT = "即日起";
			}
		} catch (Exception e) {
		}
		return i;
	}
}
