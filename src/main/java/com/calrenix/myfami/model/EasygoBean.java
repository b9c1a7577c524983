/*
 * Maps one EasyGo item from JSON onto the inherited CommondyBean fields, using ACTEASYGO_ keys
 * plus the shared ACT_ keys for dates, sort and icon.
 */
package com.calrenix.myfami.model;

import org.json.JSONObject;

import tw.com.belnonex.util.Util;

public class EasygoBean extends CommondyBean {

	public static final String ACT_SN = "ACTEASYGO_SN";
	public static final String ACT_GROUP = "ACTEASYGO_GROUP";
	public static final String ACT_FMCODE = "ACTEASYGO_FMCODE";
	public static final String ACT_BARCODE = "ACTEASYGO_BARCODE";
	public static final String ACT_NAME = "ACTEASYGO_NAME";
	public static final String ACT_AMT = "ACTEASYGO_AMT";
	public static final String ACT_PLACE = "ACTEASYGO_PLACE";
	public static final String ACT_CONTENT = "ACTEASYGO_CONTENT";

	public static final String ACT_BDT = "ACT_BDT";
	public static final String ACT_EDT = "ACT_EDT";
	public static final String ACT_ICON_URL = "ACT_ICON_URL";
	public static final String ACT_SORT = "ACT_SORT";
	public static final String ACT_FLAG = "ACTEASYGO_FLAG";

	public EasygoBean(JSONObject x) {
		sn = Util.getJSONValue(x, ACT_SN);
		group = Util.getJSONValue(x, ACT_GROUP);
		fmcode = Util.getJSONValue(x, ACT_FMCODE);
		barcode = Util.getJSONValue(x, ACT_BARCODE);
		name = Util.getJSONValue(x, ACT_NAME);
		amt = Util.getJSONValue(x, ACT_AMT);
		// Caret marks in the place text become line breaks, so "A^B" shows as two lines.
		// replaceAll is called on the returned value, so a null result here would throw.
		place = Util.getJSONValue(x, ACT_PLACE).replaceAll("\\^", "\n");
		content = Util.getJSONValue(x, ACT_CONTENT);
		// EasygoTypeBean.checkDate later reads bDT as a yyyyMMdd number.
		bDT = Util.getJSONValue(x, ACT_BDT);
		eDT = Util.getJSONValue(x, ACT_EDT);
		sort = Util.getJSONValue(x, ACT_SORT);
		iconUrl = Util.getJSONValue(x, ACT_ICON_URL);
		flag = Util.getJSONValue(x, ACT_FLAG);
	}
}
