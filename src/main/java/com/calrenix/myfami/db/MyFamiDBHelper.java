/*
 * Keeps the app's local SQLite store in one shared helper over five tables: saved user entries,
 * recently used shop ids, key/value settings, typed history rows and push notification messages.
 * Callers get the helper through getInstance, and each method opens the database itself, runs one
 * or a few statements and closes any cursor it made before returning. Token, code and secure-mode
 * helpers are built on the generic getParam, addParam and updateParam settings calls. Saving or
 * clearing the code also broadcasts an update to the barcode widget. Messages are stored as JSON
 * keyed by their insert time, and expired ones are deleted whenever they are listed or counted.
 */
package com.calrenix.myfami.db;

import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.gson.Gson;
import com.calrenix.myfami.fragment.WebNativePluginClass;
import com.calrenix.myfami.model.HistoryBean;
import com.calrenix.myfami.model.HistoryUserBean;
import com.calrenix.myfami.util.ClauseHelper;
import com.calrenix.myfami.util.DBHelper;
import com.calrenix.myfami.widget.BarcodeWidget;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import tw.com.belnonex.InitApplication;
import tw.com.belnonex.util.Config;
import tw.com.belnonex.util.Util;

public class MyFamiDBHelper extends DBHelper
{
	private static final String	TAG										= "MyFamiDBHelper";
	private static final String	_DBName								= "myfami.db";
	/**
	 * Raising this value needs a matching branch in onUpgrade, which creates the tables added at
	 * versions 2, 3 and 4.
	 */
	private static final int	_DBVersion								= 4;

	public static final String	_S2S_USER_TABLE					= "s2s_user";
	public static final String	_S2S_SHOP_TABLE					= "s2s_shop";
	public static final String	_CONFIG_TABLE					= "config";
	public static final String	_NOTIFICATION_MESSAGE	= "message";
	public static final String	_HISTORY_TABLE				= "history";

	public static final String	DATE_FORMAT						= "yyyyMMddHHmmss";
	/**
	 * Application object passed in by getInstance; used only to send the widget broadcast.
	 */
	private Context							context;

	/**
	 * The composite key allows one row per type, name and phone, so addHistoryUser checks for a
	 * match before inserting.
	 */
	final String	s2sSQL	= "CREATE TABLE " + _S2S_USER_TABLE + "( _TYPE INTEGER, _NAME VARCHAR(20), _PHONE VARCHAR(20),_CREATE_TIME VARCHAR(20),PRIMARY KEY(_TYPE, _NAME, _PHONE));";
	final String	shopSQL	= "CREATE TABLE " + _S2S_SHOP_TABLE + "( _ID VARCHAR(20) PRIMARY KEY, _CREATE_TIME VARCHAR(20));";
	final String	configSQL	= "CREATE TABLE " + _CONFIG_TABLE + "( _PARAM VARCHAR(20) PRIMARY KEY, _VALUE VARCHAR(200));";
	/**
	 * Each history row is identified by its type plus all four text fields.
	 */
	final String	historySQL	= "CREATE TABLE " + _HISTORY_TABLE + "( _TYPE INTEGER, _C1 VARCHAR(20), _C2 VARCHAR(20),_C3 VARCHAR(20),_C4 VARCHAR(20),_CREATE_TIME VARCHAR(20),PRIMARY KEY(_TYPE, _C1, _C2, _C3, _C4));";
	/**
	 * _SEQ is filled with the insert time in milliseconds; a null _SEEN marks a message as unread,
	 * which queryNnreadCount counts.
	 */
	final String	messageSQL	= "CREATE TABLE " + _NOTIFICATION_MESSAGE + "( _SEQ INTEGER  PRIMARY KEY , _EXPTIME VARCHAR(20), _SEEN VARCHAR(1), _VALUE TEXT);";

	/**
	 * The first call builds the helper on the application object and stores it in the inherited
	 * instance field; later calls return that same object.
	 */
	public static MyFamiDBHelper getInstance()
	{
		if (instance == null)
		{
			instance = new MyFamiDBHelper(InitApplication.getInstance());
		}
		return (MyFamiDBHelper) instance;
	}

	/**
	 * Private, so getInstance is the only way to obtain a helper.
	 */
	private MyFamiDBHelper(Context context)
	{
		super(context, _DBName, _DBVersion);
		this.context = context;
	}

	/**
	 * A fresh install gets all five tables at the current version, so onUpgrade never runs for it.
	 */
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL(s2sSQL);
		db.execSQL(shopSQL);
		db.execSQL(configSQL);
		db.execSQL(historySQL);
		db.execSQL(messageSQL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// The checks are independent "<" tests, so a database can skip several versions: from
		// version 2 the shop table is skipped and the history and message tables are created in
		// order.
		if (oldVersion < 2)
		{
			db.execSQL(shopSQL);
		}
		if (oldVersion < 3)
		{
			db.execSQL(historySQL);
		}
		if (oldVersion < 4)
		{
			db.execSQL(messageSQL);
		}
	}

	/**
	 * Returns without inserting when the same type, name and phone already exist, which avoids a
	 * primary-key conflict; the stored time is epoch milliseconds, which getHistoryUsers sorts
	 * newest first.
	 */
	public void addHistoryUser(HistoryUserBean userBean)
	{
		if (s2SUserExist(userBean))
		{
			return;
		}
		SQLiteDatabase db = getReadableDatabase();
		ContentValues values = new ContentValues();
		values.put("_TYPE", userBean.type);
		values.put("_NAME", userBean.value1);
		values.put("_PHONE", userBean.value2);
		values.put("_CREATE_TIME", new Date().getTime());
		db.insert(_S2S_USER_TABLE, null, values);
	}

	public void addHistory(HistoryBean historyBean)
	{
		addHistory(historyBean, false);
	}

	/**
	 * A matching row is deleted and inserted again so its create time refreshes and it moves to
	 * the front of getHistories. With typeOnly, a match deletes every row of that type, so type 1
	 * holding A and B keeps only A after re-adding A. Adding a new C with typeOnly finds no match,
	 * deletes nothing and leaves A, B and C.
	 */
	public void addHistory(HistoryBean historyBean, boolean typeOnly)
	{
		SQLiteDatabase db = getReadableDatabase();
		if (historyExist(historyBean))
		{
			if (typeOnly)
			{
				db.delete(_HISTORY_TABLE, "_TYPE=?", new String[] { historyBean.type + "" });
			}
			else
			{
				db.delete(_HISTORY_TABLE, "_TYPE=? and _C1=? and _C2=? and _C3=? and _C4=? ", new String[] { historyBean.type + "", historyBean.text1,
						historyBean.text2, historyBean.text3, historyBean.text4 });
			}
		}
		ContentValues values = new ContentValues();
		values.put("_TYPE", historyBean.type);
		values.put("_C1", historyBean.text1);
		values.put("_C2", historyBean.text2);
		values.put("_C3", historyBean.text3);
		values.put("_C4", historyBean.text4);
		values.put("_CREATE_TIME", new Date().getTime());
		db.insert(_HISTORY_TABLE, null, values);
	}

	/**
	 * Returns the number of rows removed, which the primary key limits to 0 or 1.
	 */
	public int delS2SUser(HistoryUserBean userBean)
	{
		SQLiteDatabase db = getReadableDatabase();
		int count = db.delete(_S2S_USER_TABLE, "_TYPE=? and _NAME=? and _PHONE=? ", new String[] { userBean.type + "", userBean.value1, userBean.value2 });
		return count;
	}
	
	public int delHistory(HistoryBean historyBean)
	{
		SQLiteDatabase db = getReadableDatabase();
		int count = db.delete(_HISTORY_TABLE, "_TYPE=? and _C1=? and _C2=? and _C3=? and _C4=? ", new String[] { historyBean.type + "", historyBean.text1,
				historyBean.text2, historyBean.text3, historyBean.text4 });
		return count;
	}

	public boolean s2SUserExist(HistoryUserBean userBean)
	{
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.query(_S2S_USER_TABLE, null, "_TYPE=? and _NAME=? and _PHONE=? ", new String[] { userBean.type + "", userBean.value1, userBean.value2 },
				null, null, null);
		boolean exist = c.getCount() > 0;
		c.close();
		return exist;
	}
	public boolean historyExist(HistoryBean historyBean)
	{
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.query(_HISTORY_TABLE, null, "_TYPE=? and _C1=? and _C2=? and _C3=? and _C4=? ", new String[] { historyBean.type + "", historyBean.text1,
				historyBean.text2, historyBean.text3, historyBean.text4 }, null, null, null);
		boolean exist = c.getCount() > 0;
		c.close();
		return exist;
	}

	/**
	 * Rows of one type come back newest first; a row that fails to read is skipped silently, and
	 * no match gives an empty list.
	 */
	public List<HistoryUserBean> getHistoryUsers(int type)
	{
		SQLiteDatabase db = getReadableDatabase();
		List<HistoryUserBean> historyList = new LinkedList<HistoryUserBean>();
		Cursor c = db.query(_S2S_USER_TABLE, new String[] {  "_NAME", "_PHONE" }, "_TYPE=?", new String[] { type + "" }, null, null, "_CREATE_TIME desc");
		while (c.moveToNext())
		{
			try
			{
				HistoryUserBean bean = new HistoryUserBean();
				bean.type = type;
				bean.value1 = c.getString(c.getColumnIndex("_NAME"));
				bean.value2= c.getString(c.getColumnIndex("_PHONE"));
				historyList.add(bean);
			}
			catch (Exception e)
			{
			}
		}
		c.close();
		return historyList;
	}

	public List<HistoryBean> getHistories(int type)
	{
		SQLiteDatabase db = getReadableDatabase();
		List<HistoryBean> historyList = new LinkedList<HistoryBean>();
		Cursor c = db.query(_HISTORY_TABLE, new String[] {  "_C1", "_C2", "_C3", "_C4" }, "_TYPE=?", new String[] { type + "" }, null, null, "_CREATE_TIME desc");
		while (c.moveToNext())
		{
			try
			{
				HistoryBean bean = new HistoryBean();
				bean.type = type;
				bean.text1 = c.getString(c.getColumnIndex("_C1"));
				bean.text2= c.getString(c.getColumnIndex("_C2"));
				bean.text3= c.getString(c.getColumnIndex("_C3"));
				bean.text4= c.getString(c.getColumnIndex("_C4"));
				historyList.add(bean);
			}
			catch (Exception e)
			{
			}
		}
		c.close();
		return historyList;
	}
	/**
	 * Returns the newest row of the type, closing the cursor before the early return, or null when
	 * the type has no rows.
	 */
	public HistoryBean getHistory(int type)
	{
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.query(_HISTORY_TABLE, new String[] {  "_C1", "_C2", "_C3", "_C4" }, "_TYPE=?", new String[] { type + "" }, null, null, "_CREATE_TIME desc");
		while (c.moveToNext())
		{
			try
			{
				HistoryBean bean = new HistoryBean();
				bean.type = type;
				bean.text1 = c.getString(c.getColumnIndex("_C1"));
				bean.text2= c.getString(c.getColumnIndex("_C2"));
				bean.text3= c.getString(c.getColumnIndex("_C3"));
				bean.text4= c.getString(c.getColumnIndex("_C4"));
				c.close();
				return bean;
			}
			catch (Exception e)
			{
			}
		}
		c.close();
		return null;
	}

	
	/**
	 * An id that already exists is left as is, so re-adding it does not refresh its time. After an
	 * insert only the five newest ids are kept: with seven ids in newest-first order, positions 5
	 * and 6 are deleted.
	 */
	public void addS2SShop(String shopId)
	{
		SQLiteDatabase db = getReadableDatabase();
		ContentValues values = new ContentValues();
		values.put("_CREATE_TIME", new Date().getTime());
		if (s2SShopExist(shopId))
		{
			return;
		}
		values.put("_ID", shopId);
		db.insert(_S2S_SHOP_TABLE, null, values);
		List<String> ids = getHistoryShopIds();
		if (ids.size() > 5)
		{
			for (int i = 5; i < ids.size(); i++)
			{
				delS2SShop(ids.get(i));
			}
		}
	}

	public int delS2SShop(String id)
	{
		SQLiteDatabase db = getReadableDatabase();
		int count = db.delete(_S2S_SHOP_TABLE, "_ID=?", new String[] { id });
		return count;
	}

	public boolean s2SShopExist(String shopId)
	{
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.query(_S2S_SHOP_TABLE, null, "_ID=?", new String[] { shopId }, null, null, null);
		boolean exist = c.getCount() > 0;
		c.close();
		return exist;
	}

	public List<String> getHistoryShopIds()
	{
		SQLiteDatabase db = getReadableDatabase();
		List<String> shopList = new LinkedList<String>();
		Cursor c = db.query(_S2S_SHOP_TABLE, new String[] { "_ID" }, null, null, null, null, "_CREATE_TIME desc");
		while (c.moveToNext())
		{
			try
			{
				String shopId = c.getString(c.getColumnIndex("_ID"));
				shopList.add(shopId);
			}
			catch (Exception e)
			{
			}
		}
		c.close();
		return shopList;
	}

	/**
	 * Updates the value when the key is present and inserts a new row otherwise, so each key keeps
	 * a single row.
	 */
	public void addParam(String key, String value)
	{
		if (getParamCount(key) > 0)
		{
			updateParam(key, value);
		}
		else
		{
			SQLiteDatabase db = getReadableDatabase();
			ContentValues values = new ContentValues();
			values.put("_PARAM", key);
			values.put("_VALUE", value);
			db.insert(_CONFIG_TABLE, null, values);
		}
	}

	/**
	 * The caller must close the returned cursor, as getParamCount and getParamValue do.
	 */
	public Cursor getParam(String key)
	{
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.query(_CONFIG_TABLE, null, "_PARAM=?", new String[] { key }, null, null, null);
		return c;
	}

	public int getParamCount(String key)
	{
		Cursor c = getParam(key);
		int count = c.getCount();
		c.close();
		return count;
	}

	/**
	 * Returns an empty string both for a missing key and for a stored empty value; hasToken treats
	 * either as no token.
	 */
	public String getParamValue(String key)
	{
		Cursor c = getParam(key);
		if (c.getCount() > 0)
		{
			c.moveToFirst();
			String value = c.getString(c.getColumnIndex("_VALUE"));
			c.close();
			return value;
		}
		c.close();
		return "";
	}

	/**
	 * Updating a key that has no row changes nothing, so blanking a setting never creates it.
	 */
	public void updateParam(String key, String value)
	{
		SQLiteDatabase db = getReadableDatabase();
		ContentValues values = new ContentValues();
		values.put("_VALUE", value);
		db.update(_CONFIG_TABLE, values, "_PARAM=?", new String[] { key });
	}

	/**
	 * Sets Config.userId from the token's characters between index 1 and the first space, so "Xab
	 * cd" gives "ab". If the token has no space, substring throws before anything is stored. The
	 * ClauseHelper and WebNativePluginClass values are reset to empty strings before the token is
	 * saved.
	 */
	public void setToken(String token)
	{
		Log.i(TAG, "token set");
		Config.userId=token.substring(1, token.indexOf(" "));
		ClauseHelper.setPassAppIds("");
		WebNativePluginClass.setTmpParams("");
		if (getParamCount("TOKEN") == 0)
		{
			addParam("TOKEN", token);
		}
		else
		{
			updateParam("TOKEN", token);
		}
	}

	/**
	 * Saves the code first, then broadcasts so the barcode widget redraws with the stored value.
	 */
	public void setCode(String code)
	{
		if (getParamCount("CODE") == 0)
		{
			addParam("CODE", code);
		}
		else
		{
			updateParam("CODE", code);
		}
		callBarcodeWidgetUpdate();
	}

	public String getToken()
	{
		return getParamValue("TOKEN");
	}

	/**
	 * Blanks the values instead of deleting the rows, so afterwards getToken and getCode return
	 * empty strings and hasToken is false.
	 */
	public void delToken()
	{
		Log.i(TAG, "token delete");
		Config.userId="";
		updateParam("TOKEN", "");
		updateParam("CODE", "");
		updateParam("P0038", "");
		
		callBarcodeWidgetUpdate();
	}

	/**
	 * The same millisecond value becomes both the row key and the map's "SEQ" entry before
	 * serializing, so each stored JSON carries the key that updateMessages needs. The caller's map
	 * is modified in place.
	 */
	public void saveMessage(Map<String, String> rMap)
	{
		SQLiteDatabase db = getReadableDatabase();

		ContentValues values = new ContentValues();
		values.put("_SEQ", new Date().getTime());
		values.put("_EXPTIME", rMap.get("PUSH_EXPTIME"));
		rMap.put("SEQ", values.get("_SEQ").toString());
		values.put("_VALUE", new Gson().toJson(rMap));
		db.insert(_NOTIFICATION_MESSAGE, null, values);
	}

	/**
	 * Deletes expired rows first by comparing _EXPTIME as text with the current time in
	 * yyyyMMddHHmm. Text order matches time order only while both use that fixed-width digit
	 * format, and a row with a null _EXPTIME is never deleted. Returns the JSON strings, newest
	 * first.
	 */
	public List<String> getMessages()
	{
		SQLiteDatabase db = getReadableDatabase();
		db.delete(_NOTIFICATION_MESSAGE, "_EXPTIME < ?", new String[] { Util.getTime("yyyyMMddHHmm") });
		Cursor c = db.query(_NOTIFICATION_MESSAGE, new String[] { "_VALUE", "_SEEN" }, null, null, null, null, "_SEQ desc");
		List<String> cList = new LinkedList<String>();
		while (c.moveToNext())
		{
			try
			{
				cList.add(c.getString(c.getColumnIndex("_VALUE")));
				System.out.println("debug.5 _SEEN" + c.getString(c.getColumnIndex("_SEEN")));
			}
			catch (Exception e)
			{
			}
		}
		c.close();
		return cList;
	}

	/**
	 * Uses the map's SEEN entry as text when present and an empty string otherwise; either way
	 * _SEEN stops being null, so the message no longer counts as unread.
	 */
	public void updateMessages(String SEQ, Map map)
	{
		String value = new Gson().toJson(map);
		String _SEEN = "";
		if (map.containsKey("SEEN"))
		{
			_SEEN = map.get("SEEN").toString();
		}
		updateMessages(SEQ, value, _SEEN);
	}
	/**
	 * If reading SEEN fails, the exception is swallowed and the row is not updated.
	 */
	public void updateMessages(String SEQ, JSONObject map)
	{
		try{
		String value = map.toString();
		String _SEEN = "";
		if (map.has("SEEN"))
		{
			_SEEN = map.getString("SEEN");
		}
		updateMessages(SEQ, value, _SEEN);
		}catch(Exception e)
		{}
	}
	
	/**
	 * Replaces both the whole JSON and the seen flag of the row whose _SEQ equals the given key.
	 */
	public void updateMessages(String SEQ, String value,String _SEEN)
	{
		SQLiteDatabase db = getReadableDatabase();
		ContentValues values = new ContentValues();
		values.put("_VALUE", value);

		values.put("_SEEN", _SEEN);
		db.update(_NOTIFICATION_MESSAGE, values, "_SEQ=?", new String[] { SEQ });
	}

	/**
	 * Counts rows whose _SEEN is still null, meaning updateMessages has never touched them;
	 * expired rows are purged before counting.
	 */
	public int queryNnreadCount()
	{
		getMessages();
		
		SQLiteDatabase db = getReadableDatabase();
		db.delete(_NOTIFICATION_MESSAGE, "_EXPTIME < ?", new String[] { Util.getTime("yyyyMMddHHmm") });
		Cursor c = db.query(_NOTIFICATION_MESSAGE, new String[] { "_SEQ", "_SEEN" }, "_SEEN is null ", null, null, null, null);
		int count = c.getCount();
		c.close();
		return count;
	}

	public String getCode()
	{
		return getParamValue("CODE");
	}

	public boolean hasToken()
	{
		return !"".equals(getToken());
	}

	/**
	 * Sends an explicit APPWIDGET_UPDATE broadcast to BarcodeWidget.
	 */
	private void callBarcodeWidgetUpdate()
	{
		Intent intent = new Intent(context, BarcodeWidget.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		context.sendBroadcast(intent);
	}

	/**
	 * parseBoolean is true only for "true" in any letter case, so a missing setting, returned as
	 * an empty string, reads as false.
	 */
	public boolean isSecureMode()
	{
		try
		{
			return Boolean.parseBoolean(getParamValue("SECURE"));
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Stores the flag as the text "true" or "false", which isSecureMode parses back.
	 */
	public void setSecureMode(boolean secure)
	{
		Log.i(TAG, "SecureMode set");
		if (getParamCount("SECURE") == 0)
		{
			addParam("SECURE", secure + "");
		}
		else
		{
			updateParam("SECURE", secure + "");
		}
	}
}
