/*
 * Maps one foreign coupon from JSON onto CommondyBean fields, using ACTCOUPON_ keys plus the
 * shared ACT_ keys for dates, sort, icon, barcode URL and QR code URL. The group, fmcode, barcode
 * and flag fields are never set here and stay null.
 */
package com.calrenix.myfami.model;

import org.json.JSONObject;

import tw.com.belnonex.util.Util;

public class ForeignCouponBean extends CommondyBean {

	public static final String ACT_SN = "ACTCOUPON_SN";
	public static final String ACT_NAME = "ACTCOUPON_NAME";
	public static final String ACT_AMT = "ACTCOUPON_AMT";
	public static final String ACT_BARCODE_URL = "ACT_BARCODE_URL";
	public static final String ACT_QRCODE_URL = "ACT_QRCODE_URL";
	public static final String ACT_PLACE = "ACTCOUPON_PLACE";
	public static final String ACT_CONTENT = "ACTCOUPON_CONTENT";

	public static final String ACT_BDT = "ACT_BDT";
	public static final String ACT_EDT = "ACT_EDT";
	public static final String ACT_SORT = "ACT_SORT";
	public static final String ACT_ICON_URL = "ACT_ICON_URL";

	public ForeignCouponBean(JSONObject x) {
		sn = Util.getJSONValue(x, ACT_SN);
		name = Util.getJSONValue(x, ACT_NAME);
		amt = Util.getJSONValue(x, ACT_AMT);
		// Caret marks in the place text become line breaks. A null value from getJSONValue would
		// make replaceAll throw.
		place = Util.getJSONValue(x, ACT_PLACE).replaceAll("\\^", "\n");
		content = Util.getJSONValue(x, ACT_CONTENT);
		bDT = Util.getJSONValue(x, ACT_BDT);
		eDT = Util.getJSONValue(x, ACT_EDT);
		sort = Util.getJSONValue(x, ACT_SORT);
		iconUrl = Util.getJSONValue(x, ACT_ICON_URL);
		qrcodeUrl = Util.getJSONValue(x, ACT_QRCODE_URL);
		barcodeUrl = Util.getJSONValue(x, ACT_BARCODE_URL);
	}
}
