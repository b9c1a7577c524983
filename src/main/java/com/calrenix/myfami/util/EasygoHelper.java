/*
 * Holds the easy-go types parsed from a JSON array and hands out only those in effect at the time
 * of the call. addTypes parses each element with a TypeParser, orders the beans by their sort
 * value through an OrderMap and replaces the list's contents. getTypes filters that list on every
 * call with PrepaidsHelper.isEffective on each bean's bDT and eDT. The generic forms take the list
 * and parser as arguments, so ForeignCouponHelper reuses them with its own list and bean type.
 */
package com.calrenix.myfami.util;

import android.util.Log;

import com.calrenix.myfami.model.EasygoTypeBean;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The easy-go types (config P0004), kept in sort order like PrepaidsHelper keeps the prepaid
 * types.
 */
public class EasygoHelper {

	final static String TAG = "EasygoHelper";
	public static List<EasygoTypeBean> types = new LinkedList<EasygoTypeBean>();

	/**
	 * Turns one JSON element into a bean, so the shared addTypes can build different bean types.
	 */
	interface TypeParser<T> {
		T parse(JSONObject obj) throws JSONException;
	}

	public static void init() {
		types.clear();
	}

	public static void addTypes(JSONArray typeArray) {
		addTypes(types, typeArray, EasygoTypeBean::new);
	}

	public static List<EasygoTypeBean> getTypes() {
		return effective(types);
	}

	/**
	 * Rebuilds types in sort order; a null array leaves them untouched.
	 */
	static <T extends EasygoTypeBean> void addTypes(List<T> types, JSONArray typeArray, TypeParser<T> parser) {
		if (typeArray != null) {
			OrderMap<T> sort = new OrderMap<T>();
			for (int i = 0; i < typeArray.length(); i++) {
				try {
					T typeBean = parser.parse(typeArray.getJSONObject(i));
					sort.put(typeBean.sort, typeBean);
				} catch (JSONException e) {
					Log.e(TAG, "parse types fail, exception => " + e.toString(), e);
				}
			}
			types.clear();
			types.addAll(sort.values());
		}
	}

	/**
	 * Returns a new list each time and leaves the stored list as it is, so callers may change the
	 * result freely.
	 */
	static <T extends EasygoTypeBean> List<T> effective(List<T> types) {
		List<T> result = new LinkedList<T>();
		for (T type : types) {
			if (PrepaidsHelper.isEffective(type.bDT, type.eDT))
				result.add(type);
		}
		return result;
	}
}
