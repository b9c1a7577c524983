/*
 * Opens a FamilyCamWebFragment page once the network and login checks pass, handing it an
 * encrypted member payload built from local data. onStart runs the checks each time the fragment
 * starts; on success the activity swaps this fragment for the web fragment, and a re-login request
 * from that page goes to goLoginHandler. Back always goes home.
 */
package com.calrenix.myfami.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cysario.familyCamSDK.ConnectType;
import com.cysario.familyCamSDK.FamilyCamWebFragment;
import com.cysario.familyCamSDK.ReLoginListener;
import com.calrenix.myfami.db.MyFamiDBHelper;
import com.calrenix.myfami.model.AppIniHelper;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import tw.com.belnonex.util.Util;

public class FMBookFragment extends BasicFragment {

	private static final String TAG = "FMBookFragment";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// the page's frame: the login check shows a stopped service in it
		return super.initView(inflater, container, savedInstanceState);
	}

	@Override	
	public void onStart() {
		Log.i(TAG, "on start");
		if (checkNetwork()) {
			loginCheck(new Handler(){
				@Override
				public void handleMessage(Message msg) {
					// The base link is read from the P0059 settings, and getTransInfo is built
					// again on every successful check.
					FamilyCamWebFragment fw = FamilyCamWebFragment.newInstance(AppIniHelper.getValue("P0059", "BASELINK"), getTransInfo(), ConnectType.TYPE_FAMILY_PORT);
					fw.setReLoginListener(new ReLoginListener() {
						@Override
						public void onReLogin() {
							goLoginHandler.sendEmptyMessage(0);
						}
					});
					myActivity.changeFragment(fw);
				}
			}, goLoginHandler);
		}
		super.onStart();
	}

	/**
	 * Builds the member info as JSON, AES-encrypts it and URL-encodes the result.
	 * @return TRANS, or an empty string on failure
	 */
	private String getTransInfo() {
		String src = getSrc();
		Map m = new HashMap();

		m.put("Src", src);
		m.put("DEVICE_ID", "");
		m.put("OS_TYPE", "");
		m.put("MODE", "");
		// Takes characters 1 through 10 of the stored token, since the end index is exclusive; a
		// token shorter than 11 characters throws here, before the try below.
		m.put("MEMBER_CODE", MyFamiDBHelper.getInstance().getToken().substring(1, 11));
		m.put("Aaid", "");
		m.put("Idfa", "");
		m.put("page", "");

		String SECRET_KEY = "YOUR_SECRET_KEY";

		try {
			// The map is serialised to JSON and encrypted with src and the key as the other
			// arguments; any exception yields an empty string.
			return URLEncoder.encode(Util.aesEncode(src.getBytes(), SECRET_KEY.getBytes(), Util.bean2JSONStr(m)));
		} catch (Exception e) {
			return "";
		}
	}

	private String getSrc() {		
		// ENV_TYPE "1" selects the first source value; any other value, or none, selects the
		// default.
		if ("1".equals(AppIniHelper.getValue("P0059", "ENV_TYPE"))) {
			return "YOUR_SRC_ENV1";
		} else {
			return "YOUR_SRC_DEFAULT";
		}		
	}

	@Override
	public boolean backStep() {
		myActivity.goToHome();
		return true;
	}
}
