/*
 * Reads one download entry's id, name, URL and checksum URL from a JSON object into public fields.
 */
package com.calrenix.myfami.model;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.belnonex.util.Util;

public class ConfigDownloadBean {

	public static final String ATTR_CHECKSUM_URL = "DOWNLOAD_CHECKSUM_URL";
	public static final String ATTR_NAME = "DOWNLOAD_NAME";
	public static final String ATTR_URL = "DOWNLOAD_URL";
	public static final String ATTR_ID = "DOWNLOAD_ID";

	public String checksumUrl;
	public String name;
	public String url;
	public String id;

	public ConfigDownloadBean(JSONObject x) throws JSONException {
		id = Util.getJSONValue(x, ATTR_ID);
		name = Util.getJSONValue(x, ATTR_NAME);
		url = Util.getJSONValue(x, ATTR_URL);
		checksumUrl = Util.getJSONValue(x, ATTR_CHECKSUM_URL);
	}

	/**
	 * Builds the key from the id: id "A1" gives "A1_CHECKSUM", and a null id gives
	 * "null_CHECKSUM".
	 */
	public String getChecksumKey(){
		return id + "_" + "CHECKSUM";
	}
}
