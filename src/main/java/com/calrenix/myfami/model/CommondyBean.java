/*
 * Shared field set for sellable items. Subclasses fill these public fields from JSON in their
 * constructors, and fields they skip stay null; flag holds one of the FLAG_ codes.
 */
package com.calrenix.myfami.model;

public abstract class CommondyBean {

	public static final String FLAG_TICKETS = "01";
	public static final String FLAG_PREPAID = "02";
	public static final String FLAG_PREORDER = "03";

	/**
	 * 圖片 URL
	 */
	public String iconUrl;
	public String name;
	public String place;

	public String content;

	public String amt; // 金額

	public String bDT, eDT;
	public String showTime; // 活動時間

	public String qrcode; // 字碼條碼

	public String qrcodeUrl;

	public String barcodeUrl;
	public String barcode;

	public String sn;

	public String sort;

	public int size = 0;

	// EasyGo DATA
	public String group;
	public String fmcode;

	// Prepaid DATA
	public String flag; // 01. 便利票券, 02. 預付系列, 03. 便當預購專區

}
