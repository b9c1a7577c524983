package com.calrenix.myfami.util;

import android.provider.Settings;

import tw.com.belnonex.InitApplication;

/**
 * App-wide constants and the device values that the screens read.
 */
public class Const {

	/** test mode: no root check, file logs, the config index taken from VERSION_HOST_PATH as given */
	public static boolean TEST_FLAG = false;

	/**
	 * Base URL of the config download (ends with /). Setting: the system property
	 * myfami.host.path; its default is the stand-in server on this machine.
	 */
	public static String VERSION_HOST_PATH = System.getProperty("myfami.host.path", "http://localhost:8180/");

	public static boolean START_ANIM = false;

	/** the device id, sent as IMEI / DEVICE_ID */
	public static String ANDROID_ID;

	/** the display density */
	public static float DENSITY = 1f;

	static {
		InitApplication app = InitApplication.getInstance();
		if (app != null) {
			ANDROID_ID = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
			DENSITY = app.getResources().getDisplayMetrics().density;
		}
	}
}
