/*
 * Answers lookups over a shared static shop list: area and county pickers, searches by name or id,
 * nearest-shop and nearby-box searches, plus two dialogs for picking a shop. Most searches pass
 * each shop through isEffective with today's yyyyMMdd string, which leaves out shops that are
 * stopped or not online. The caller must assign shops before any lookup; while it is null the
 * lookups return an empty result or null. getAreas fills the areaOrder cache that getCounties
 * needs.
 */
package com.calrenix.myfami.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.calrenix.myfami.R;
import com.calrenix.myfami.fragment.BasicFragment;
import com.calrenix.myfami.model.ShopInfoBean;
import com.calrenix.myfami.ui.HistoryShopAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import tw.com.belnonex.util.Logger;
import tw.com.belnonex.util.Util;

public class ShopHelper {

	private static final String TAG = "ShopHelper";
	public static Map<String, List<Integer>> areas = new HashMap<String, List<Integer>>();
	public static List<ShopInfoBean> shops;
	/**
	 * Keyed by zip code, so areas come out in zip string order. It is filled by getAreas and not
	 * rebuilt while it is non-empty.
	 */
	public static Map<String, String> areaOrder = new TreeMap<String, String>();

	/**
	 * Each area is stored under the zip code of the first shop seen in it. If the first shops are
	 * area A at "300" and area B at "100", the result is B, A.
	 */
	public static List<String> getAreas(){
		if (areaOrder.size() == 0 && shops != null){
			for (Iterator<ShopInfoBean> i = shops.iterator(); i.hasNext(); ){
				ShopInfoBean shop = i.next();
				if (!areaOrder.containsValue(shop.addrArea))
					areaOrder.put(shop.zipCode, shop.addrArea);
			}
		}
		List<String> result = new LinkedList<String>(areaOrder.values());
		
		return result;
	}
	
	public static List<String> getCounties(String area){
		TreeMap<String, String> map = new TreeMap<String, String>();
		
		// An empty areaOrder yields an empty list, so getAreas must have run first. The area's
		// counties are ordered by the zip of their first shop, as in getAreas.
		if (areaOrder.size() != 0 && shops != null && area != null){
			for (Iterator<ShopInfoBean> i = shops.iterator(); i.hasNext(); ){
				ShopInfoBean shop = i.next();
				if (area.equals(shop.addrArea) && !map.containsValue(shop.addrCounties)){
					map.put(shop.zipCode, shop.addrCounties);
				}
			}
		}
		List<String> result = new LinkedList<String>(map.values());
		
		return result;
	}
	
	public static Map<String, ShopInfoBean> getShops(String area, String county){
		return getShops(area, county, Util.getTime("yyyyMMdd"));
	}

	public static Map<String, ShopInfoBean> getShops(String area, String county, String now){
		Map<String, ShopInfoBean> map = new LinkedHashMap<String, ShopInfoBean>();

		if (shops != null && area != null && county != null){
			for (Iterator<ShopInfoBean> i = shops.iterator(); i.hasNext(); ){
				ShopInfoBean shop = i.next();
				if (area.equals(shop.addrArea)
					&& county.equals(shop.addrCounties)
					&& isEffective(shop, now)){
					// LinkedHashMap keeps shop-list order, and a repeated name replaces the
					// earlier value.
					map.put(shop.name, shop);
				}
			}
		}
		
		return map;
	}

	public static boolean isEffective(ShopInfoBean shop){
		return isEffective(shop, Util.getTime("yyyyMMdd"));
	}
	
	/**
	 * A shop is excluded when the day falls inside the stop window, inclusive at both ends, or
	 * outside the online window. In the online window onlineDT is inclusive and offlineDT
	 * exclusive: with onlineDT 100 and offlineDT 200, day 200 is already offline. Blank bounds are
	 * open. A parse error is logged, and the result reached so far is returned.
	 */
	public static boolean isEffective(ShopInfoBean shop, String now){
		boolean result = true;
		try{
			long day = Long.parseLong(now);
			if (!Util.isBlank(shop.stopBDT) || !Util.isBlank(shop.stopEDT)){
				long bday = 0;
				if (!Util.isBlank(shop.stopBDT))
					bday = Long.parseLong(shop.stopBDT);
				long eday = Long.MAX_VALUE;
				if (!Util.isBlank(shop.stopEDT))
					eday = Long.parseLong(shop.stopEDT);
				if (day >= bday && day <= eday)
					result = false;
			}
			if ((!Util.isBlank(shop.onlineDT) || !Util.isBlank(shop.offlineDT)) && result){
				long bday = 0;
				if (!Util.isBlank(shop.onlineDT))
					bday = Long.parseLong(shop.onlineDT);
				long eday = Long.MAX_VALUE;
				if (!Util.isBlank(shop.offlineDT))
					eday = Long.parseLong(shop.offlineDT);
				if (day < bday || day >= eday)
					result = false;
			}
		}catch(Exception e){
			Logger.log(Log.ERROR, TAG, "menu effective check error, ", "exception => ", e.toString());
		}
		
		return result;
	}
	
	/**
	 * Exact name match that returns the first effective shop, or null.
	 */
	public static ShopInfoBean getShopByName(String shopName){
		if (shops != null && shopName != null){
			for (Iterator<ShopInfoBean> i = shops.iterator(); i.hasNext(); ){
				ShopInfoBean shop = i.next();
				if (shop.name.equals(shopName) 
					&& isEffective(shop, Util.getTime("yyyyMMdd")))
					return shop;
			}
		}
		return null;
	}
	
	public static Map<String, ShopInfoBean> getShopsByName(String shopName){
		return getShopsByName(shopName, Util.getTime("yyyyMMdd"));
	}
	
	public static Map<String, ShopInfoBean> getShopsByName(String shopName, String now){
		Map<String, ShopInfoBean> map = new HashMap<String, ShopInfoBean>();
		
		if (shops != null && shopName != null){
			for (Iterator<ShopInfoBean> i = shops.iterator(); i.hasNext(); ){
				ShopInfoBean shop = i.next();
				// Substring match; the HashMap result has no defined order.
				if (shop.name.indexOf(shopName) >= 0 && isEffective(shop, now)){
					map.put(shop.name, shop);
				}
			}
		}
		
		return map;
	}
	
	/**
	 * Results follow the order of shopIds, and ids with no effective shop add nothing.
	 */
	public static Map<String, ShopInfoBean> getShopByIds(List<String> shopIds){
		Map<String, ShopInfoBean> map = new LinkedHashMap<String, ShopInfoBean>();
		for (String shopId: shopIds){
			Map<String,ShopInfoBean> tmp = ShopHelper.getShopById(shopId);
			if (tmp.size() > 0){
				map.putAll(tmp);
			}
		}
		return map;
	}
	
	public static Map<String, ShopInfoBean> getShopById(String shopId){
		return getShopById(shopId, Util.getTime("yyyyMMdd"));
	}

	public static Map<String, ShopInfoBean> getShopById(String shopId, String now){
		Map<String, ShopInfoBean> map = new HashMap<String, ShopInfoBean>();

		if (shops != null && shopId != null){
			for (Iterator<ShopInfoBean> i = shops.iterator(); i.hasNext(); ){
				ShopInfoBean shop = i.next();
				if (shopId.equals(shop.id) && isEffective(shop, now)){
					map.put(shop.name, shop);
				}
			}
		}
		
		return map;
	}

	/**
	 * Uses the latitude order of shops to home in on an index near lat, then scans the nearby
	 * entries for the smallest Location distance. The narrowing only holds if shops is sorted by
	 * ascending latitude.
	 */
	public static ShopInfoBean getClosestShop(double lat, double lng){
		Logger.log(Log.DEBUG, TAG, "getClosestShop start");
		
		if (shops != null && shops.size() != 0){
			int lastIdx = shops.size();
			int idx = shops.size() / 2;
			int isCountFrom = 0;
			
// binary search
			while (true) {
				ShopInfoBean current = shops.get((idx > 0) ? idx - 1 : 0);
				ShopInfoBean next = shops.get((idx < shops.size() - 1) ? idx + 1 : shops.size() - 1);
				// Stops once the shops on either side of idx bracket lat, or once idx has reached
				// either end of the list.
				if ((current.lat - lat < 0 && next.lat - lat > 0)
						|| (idx == 0 || idx == shops.size() - 1)) {
// shop found
					int startIdx = (idx > 100)? idx - 100 : 0;
					float minDistance = Integer.MAX_VALUE;
					int closestIdx = idx;
					
					while (true){
						int endIdx = (closestIdx + 100 < shops.size())? closestIdx + 100 : shops.size();
						if (startIdx >= endIdx){
							break;
						}
						current = shops.get(startIdx);
						float distance = getDistance(current.lat, current.lng, lat, lng);
						if (minDistance > distance){
							minDistance = distance;
							closestIdx = startIdx;
						}
						startIdx++;
					}
					
					Logger.log(Log.DEBUG, TAG, "getClosestShop finish");
					return shops.get(closestIdx);
				}
				if (current.lat - lat >= 0) {
					int tmp = idx;
					// Halves the gap downward, rounding up: with isCountFrom 0 and idx 5 the step
					// is 2 + 1, so idx becomes 2 and 5 becomes the upper bound.
					int subStep = (idx - isCountFrom) % 2;
					idx = idx - ((idx - isCountFrom) / 2 + ((subStep > 0) ? 1 : 0));
					lastIdx = tmp;
				} else {
					int tmp = idx;
					int subStep = (lastIdx - idx) % 2;
					// Same halving upward: idx 5 with lastIdx 10 moves to 8, and 5 becomes the
					// lower bound.
					idx = idx + ((lastIdx - idx) / 2 + ((subStep > 0) ? 1 : 0));
					isCountFrom = tmp;
				}
			}
		}
		
		return null;
	}
	
	public static List<ShopInfoBean> getNeighboringShops(double lat, double lng, int distance){
		List<ShopInfoBean> shopList = new ArrayList<ShopInfoBean>();
		// Half-width of the box on both axes: a distance of 500 gives 0.005. The bounds are
		// strict, and shops must also be effective today.
		double dgDelta = distance * 0.00001;
		double maxLat = lat + dgDelta, minLat = lat - dgDelta;
		double maxLng = lng + dgDelta, minLng = lng - dgDelta;
		
		if (shops != null){
			for (ShopInfoBean shop: shops){
				if (shop.lat < maxLat 
					&& shop.lat > minLat 
					&& shop.lng < maxLng 
					&& shop.lng > minLng 
					&& isEffective(shop)){
					shopList.add(shop);
				}
			}
		}
		return shopList;
	}
	
	private static float getDistance(double lat1, double lng1, double lat2, double lng2){
		float[] result = new float[1];
		// distanceBetween writes the distance in meters into result[0].
		Location.distanceBetween(lat1, lng1, lat2, lng2, result);
		return result[0];
	}
	
	/**
	 * An empty map shows a no-data alert on the UI thread and returns null. Otherwise it returns a
	 * builder that is not yet shown, listing name and address per shop with the first row
	 * preselected. Its listener gets the row index in shops.values() order.
	 */
	public static AlertDialog.Builder showShopSelectView(final Activity activity, Map<String, ShopInfoBean> shops, DialogInterface.OnClickListener selectListener){
		if (shops.size() == 0){
			activity.runOnUiThread(new Runnable()
		    {
		      public void run()
		      {
		    	  Util.showAlertDialog(activity, 
		    			  activity.getResources().getString(R.string.dialog_alert_title), 
		    			  activity.getResources().getString(R.string.dialog_msg_nodata), 
		    			  activity.getResources().getString(R.string.dialog_msg_bt_ok));
		      }
		    });
			return null;
		}
		
		List<String> shopNames = new ArrayList<String>();
		String[] from = new String[] {"name", "addr"};
		int[] to = new int[] {R.id.s2s_tv_shopName, R.id.s2s_tv_shopAddr};
		List<Map<String, String>> shopList = new ArrayList<Map<String, String>>();
		for (ShopInfoBean shop: shops.values()) {
			Map<String, String> item = new HashMap<String, String>();
			item.put("name", shop.name);
			item.put("addr", shop.addr);
			shopList.add(item);
			shopNames.add(shop.name);
		}
		SimpleAdapter arrayAdapter = new SimpleAdapter(activity, shopList, 
				R.layout.shop_item, from, to);
		
		return new AlertDialog.Builder(activity).setTitle("請選擇店舖").setNegativeButton("取消", null)
			.setSingleChoiceItems(arrayAdapter,0, selectListener);
	}
	
	/**
	 * The dialog is shown at once and is not cancelable, so the cancel text is how the user
	 * dismisses it. The delete text toggles the adapter's delete mode, and the adapter works on a
	 * copy of the map's values.
	 */
	public static AlertDialog showHistoryShopSelectView(BasicFragment fragment, Map<String, ShopInfoBean> shops, View.OnClickListener historyShopSelectListener){
		
		LayoutInflater inflater = (LayoutInflater) fragment.getActivity().getLayoutInflater();
		View historyView = inflater.inflate(R.layout.history_shop_dialog,null);
		final AlertDialog historyShopsDialog = new AlertDialog.Builder(fragment.getActivity()).setView(historyView).setCancelable(false).show();
		final HistoryShopAdapter historyAdapter = new HistoryShopAdapter(fragment, new LinkedList<ShopInfoBean>(shops.values()), historyShopSelectListener);
		ListView shopList = ((ListView)historyView.findViewById(R.id.s2s_lv_shop));
		shopList.setAdapter(historyAdapter);
		TextView cancelBtn = ((TextView)historyView.findViewById(R.id.history_tv_cancel));
		cancelBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				historyShopsDialog.dismiss();
			}
		});
		
		TextView deleteBtn = ((TextView)historyView.findViewById(R.id.history_tv_delete));
		deleteBtn.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v){
				historyAdapter.changeDeleteMode();
			}
		});
		return historyShopsDialog;
	}
	
}
