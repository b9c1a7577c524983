/*
 * Keeps the foreign coupon types in a list of their own, parsed, ordered by sort and filtered by
 * effective dates through EasygoHelper's generic methods with ForeignCouponTypeBean's constructor.
 */
package com.calrenix.myfami.util;

import com.calrenix.myfami.model.ForeignCouponTypeBean;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;

/**
 * The foreign coupon types (config P0039), kept like the easy-go types.
 */
public class ForeignCouponHelper {

	public static List<ForeignCouponTypeBean> types = new LinkedList<ForeignCouponTypeBean>();

	public static void init() {
		types.clear();
	}

	public static void addTypes(JSONArray typeArray) {
		EasygoHelper.addTypes(types, typeArray, ForeignCouponTypeBean::new);
	}

	public static List<ForeignCouponTypeBean> getTypes() {
		return EasygoHelper.effective(types);
	}
}
