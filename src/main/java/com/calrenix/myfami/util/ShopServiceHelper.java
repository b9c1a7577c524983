/*
 * Keeps a shared list of shop services and returns the ones effective today, sorted by sort value.
 * It also records which list positions passed, so filterService can drop characters from a
 * per-shop service string. getService must run before filterService, because it builds the flag
 * array that filterService reads.
 */
package com.calrenix.myfami.util;

import android.util.Log;

import com.calrenix.myfami.model.ShopServiceBean;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import tw.com.belnonex.util.Logger;

public class ShopServiceHelper {

	final static String TAG = "ShopServiceHelper";
	public static List<ShopServiceBean> services = new LinkedList<ShopServiceBean>();
	final static SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
	private static boolean[] enable;
	
	public static void init(){
		services.clear();
	}
	
	public static void addService(ShopServiceBean service){
		ShopServiceHelper.services.add(service);
	}
	
	public static List<ShopServiceBean> getService(){
		List<ShopServiceBean> result = new LinkedList<ShopServiceBean>();
		
		if (services != null){
			String today = sdf.format(new Date());
			OrderMap order = new OrderMap();
			// One flag per position in services, rebuilt on every call.
			enable = new boolean[services.size()];
			for (int i=0; i<services.size(); i++){
				ShopServiceBean service = services.get(i);
				if (isEffective(service, today)){
					order.put(service.sort, service);
					enable[i] = true;
				}else{
					enable[i] = false;
				}
			}
			Iterator<Object> iter = order.keySet().iterator();
			while (iter.hasNext()){
				result.add((ShopServiceBean)order.get(iter.next()));
			}
		}
		return result;
	}

	public static String filterService(String services){
		StringBuffer result = new StringBuffer();
		// With flags true, false, true, "ABC" becomes "AC"; characters past the end of the flag
		// array are dropped.
		for (int i=0; i<services.length(); i++){
			if (i < enable.length && enable[i]){
				result.append(services.charAt(i));
			}
		}
		return result.toString();
	}
	
	public static boolean isEffective(ShopServiceBean service, String today){
		boolean result = true;
		try{
			long day = Long.parseLong(today);
			// Both bounds are required and inclusive. A blank or bad value throws, is logged, and
			// leaves the service effective.
			result = day <= Long.parseLong(service.eDT) && day >= Long.parseLong(service.bDT);
		}catch(Exception e){
			Logger.log(Log.ERROR, TAG, "menu effective check error, ", "exception => ", e.toString());
		}
		return result;
	}
}
