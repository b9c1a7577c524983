/*
 * Parses an EasyGo category with its items. The constructor reads the category fields, builds an
 * EasygoBean from each element of the ACTEASYGO array and keeps those PrepaidsHelper.isEffective
 * accepts for their dates. It orders the kept items through OrderMap by their sort value, then
 * passes each through checkDate into easygos. ForeignCouponTypeBean runs this constructor through
 * super.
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

public class EasygoTypeBean {

	private static final String TAG = "EasyGoTypeBean";

	public static final String TYPE_SN = "ACTEASYGOTYPE_SN";
	public static final String TYPE_ID = "ACTEASYGOTYPE_ID";
	public static final String TYPE_NAME = "ACTEASYGOTYPE_NAME";
	public static final String TYPE_BDT = "ACTEASYGOTYPE_BDT";
	public static final String TYPE_EDT = "ACTEASYGOTYPE_EDT";
	public static final String TYPE_SORT = "ACTEASYGOTYPE_SORT";
	public static final String TYPE_ICON_URL = "ACTEASYGOTYPE_ICON_URL";

	public static final String TYPE_EASY_GO = "ACTEASYGO";

	public String sn, id, name;
	public String bDT, eDT;
	public String sort;
	public String iconUrl;

	public List<EasygoBean> easygos = new LinkedList<EasygoBean>();

	public EasygoTypeBean(JSONObject x) {
		sn = Util.getJSONValue(x, TYPE_SN);
		id = Util.getJSONValue(x, TYPE_ID);
		name = Util.getJSONValue(x, TYPE_NAME);
		bDT = Util.getJSONValue(x, TYPE_BDT);
		eDT = Util.getJSONValue(x, TYPE_EDT);
		sort = Util.getJSONValue(x, TYPE_SORT);
		iconUrl = Util.getJSONValue(x, TYPE_ICON_URL);
		try {
			// getJSONArray throws when the key is missing or not an array, so a category without
			// items ends in the outer catch with an empty easygos list.
			JSONArray cds = x.getJSONArray(TYPE_EASY_GO);
			if (cds != null) {
				// Keyed by each item's sort string; the key set is read back as Doubles.
				OrderMap<EasygoBean> temps = new OrderMap<EasygoBean>();
				for (int i = 0; i < cds.length(); i++) {
					try {
						EasygoBean eg = new EasygoBean(cds.getJSONObject(i));
						// Items outside their effective dates are dropped here and never reach
						// easygos.
						if (PrepaidsHelper.isEffective(eg.bDT, eg.eDT))
							temps.put(eg.sort, eg);
					} catch (JSONException e) {
						Log.e(TAG, "parse easygo fail, exception => "
								+ e.toString(), e);
					}
				}

				// easygos takes the order of OrderMap's key set.
				for (Double key : temps.keySet()) {
					easygos.add(checkDate(temps.get(key)));
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, "get easygoType fail, exception => " + e.toString(), e);
		}
	}

	public static EasygoBean checkDate(EasygoBean i) {
		// Today as an eight-digit yyyyMMdd number, for direct comparison with bDT.
		final int current = Integer.parseInt(Util.getTime("yyyyMMdd"));
		try {
			// Any start date on or before today is shown as 即日起, and a future bDT is kept. A
			// non-numeric bDT makes parseInt throw, which is caught and leaves bDT unchanged.
			if ("即日起".equals(i.bDT) || current >= Integer.parseInt(i.bDT)) {
				i.bDT = "即日起";
			}
		} catch (Exception e) {
		}
		return i;
	}
}
