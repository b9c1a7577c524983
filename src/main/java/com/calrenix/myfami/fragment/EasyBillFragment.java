/*
 * Opens a web page whose address is the BILL_UX entry in the app settings.
 */
package com.calrenix.myfami.fragment;

import com.calrenix.myfami.model.AppIniHelper;

/**
 * 智慧發票
 * 
 */
public class EasyBillFragment extends WebFragment {

	public EasyBillFragment() {
		super(AppIniHelper.getValue("", "BILL_UX"), "S"
				, "M0003", null);
	}



}
