/*
 * Holds the prepaid type list parsed from a JSON array, sorted by each type's sort value, and
 * hands out only the types whose date window covers today. addTypes replaces the whole list, while
 * getTypes filters it again on each call, so the date check is never cached.
 */
package com.calrenix.myfami.util;

import android.util.Log;

import com.calrenix.myfami.model.PrepaidTypeBean;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.belnonex.util.Logger;
import tw.com.belnonex.util.Util;

public class PrepaidsHelper {

	final static String TAG = "PrepaidsHelper";
	public static List<PrepaidTypeBean> types = new LinkedList<PrepaidTypeBean>();
	private final static SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
	
	public static void init(){
		types.clear();
	}
	
	public static void addTypes(JSONArray typeArray){
		if (typeArray != null){
			// Entries are collected here first and types is cleared only after the loop. A null
			// array leaves the old list untouched, and a bad entry is logged and skipped without
			// stopping the others.
			OrderMap sort = new OrderMap();
			for (int i=0; i < typeArray.length(); i++){
				try {
					JSONObject typeObj = typeArray.getJSONObject(i);
					PrepaidTypeBean typeBean = new PrepaidTypeBean(typeObj);
					sort.put(typeBean.sort, typeBean);
				} catch (JSONException e) {
					Log.e(TAG, "parse types fail, exception => " + e.toString(), e);
				}
			}
			types.clear();
			Iterator<Object> keyIter = sort.keySet().iterator();
			while (keyIter.hasNext()){
				types.add((PrepaidTypeBean)sort.get(keyIter.next()));
			}
		}
	}
	
	public static List<PrepaidTypeBean> getTypes(){
		List<PrepaidTypeBean> result = new LinkedList<PrepaidTypeBean>();

		for (PrepaidTypeBean type: types){
			if (isEffective(type.bDT, type.eDT))
				result.add(type);
		}
		
		return result;
	}

	public static boolean isEffective(String bDT, String eDT){
		return isEffective(bDT, eDT, sdf.format(new Date()));
	}
	
	/**
	 * Inclusive yyyyMMdd comparison: a blank bDT means 0 and a blank eDT means Long.MAX_VALUE. A
	 * parse failure is logged and the type stays effective.
	 */
	public static boolean isEffective(String bDT, String eDT, String today){
		boolean result = true;
		try{
			long day = Long.parseLong(today);
			long bday = 0;
			long eday = Long.MAX_VALUE;
			if (!Util.isBlank(bDT) || !Util.isBlank(eDT)){
				if (!Util.isBlank(bDT))
					bday = Long.parseLong(bDT);
				if (!Util.isBlank(eDT))
					eday = Long.parseLong(eDT);
				if (day > eday || day < bday)
					result = false;
			}
		}catch(Exception e){
			Logger.log(Log.ERROR, TAG, "prepaid effective check error, ", "exception => ", e.toString());
		}
		return result;
	}
}
