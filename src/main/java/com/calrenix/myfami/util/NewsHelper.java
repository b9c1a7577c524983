/*
 * Keeps a shared static list of news items and returns only those whose date window covers today,
 * ordered by each item's sort value. getNewTitles, getNews and getNewImages each check every item
 * with isEffective against today's yyyyMMdd string. They order the survivors through OrderMap, so
 * equal sort values are all kept instead of overwriting one another. Callers fill the list with
 * init and addNews before reading it.
 */
package com.calrenix.myfami.util;

import android.util.Log;

import com.calrenix.myfami.model.NewsBean;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import tw.com.belnonex.util.Logger;
import tw.com.belnonex.util.Util;

public class NewsHelper {

	final static String TAG = "NewsHelper";
	/**
	 * Shared by all callers: init empties it and addNews appends, so reads see everything added
	 * since the last init.
	 */
	public static List<NewsBean> news = new ArrayList<NewsBean>();
	final static SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
	private static boolean enabled = false;
	
	public static void init(){
		news.clear();
	}
	
	public static void addNews(NewsBean news){
		NewsHelper.news.add(news);
	}
	
	public static List<String> getNewTitles(){
		List<String> result = new LinkedList<String>();
		
		if (news != null){
			String today = sdf.format(new Date());
			OrderMap order = new OrderMap();
			for (NewsBean news: NewsHelper.news){
				if (isEffective(news, today)){
					// OrderMap nudges a repeated sort key up by 0.001, so sorts 1, 1, 2 become
					// keys 1.0, 1.001, 2.0 and no item is lost.
					order.put(news.sort, news.name);
				}
			}
			Iterator<Object> iter = order.keySet().iterator();
			while (iter.hasNext()){
				result.add((String)order.get(iter.next()));
			}
		}
		
		return result;
	}
	
	public static List<NewsBean> getNews(){
		List<NewsBean> result = new LinkedList<NewsBean>();
		
		if (news != null){
			String today = sdf.format(new Date());
			OrderMap order = new OrderMap();
			for (NewsBean news: NewsHelper.news){
				if (isEffective(news, today)){
					order.put(news.sort, news);
				}
			}
			Iterator<Object> iter = order.keySet().iterator();
			while (iter.hasNext()){
				result.add((NewsBean)order.get(iter.next()));
			}
		}
		
		return result;
	}
	public static List<String> getNewImages(){
		List<String> result = new LinkedList<String>();
		// Reuses getNews, so the icons come out in the same filtered, sorted order as the items.
		List<NewsBean> newsList = NewsHelper.getNews();
		for (NewsBean newsBean: newsList){	
		    result.add(newsBean.iconUrl);
		    
		}
		return result;
	}
	/**
	 * Today and both bounds are compared as yyyyMMdd numbers, inclusive at both ends. A blank
	 * start counts as 0 and a blank end as Long.MAX_VALUE. Any parse failure is logged and the
	 * item counts as effective.
	 */
	public static boolean isEffective(NewsBean news, String today){
		boolean result = true;
		try{
			long day = Long.parseLong(today);
			long bday = 0;
			long eday = Long.MAX_VALUE;
			if (!Util.isBlank(news.bDT) || !Util.isBlank(news.eDT)){
				if (!Util.isBlank(news.bDT))
					bday = Long.parseLong(news.bDT);
				if (!Util.isBlank(news.eDT))
					eday = Long.parseLong(news.eDT);
				if (day > eday || day < bday)
					result = false;
			}
		}catch(Exception e){
			Logger.log(Log.ERROR, TAG, "menu effective check error, ", "exception => ", e.toString());
		}
		return result;
	}


	public static boolean isEnabled() {
		return enabled;
	}


	public static void setEnabled(boolean enabled) {
		NewsHelper.enabled = enabled;
	}
}
