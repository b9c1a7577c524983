/*
 * Runs a vehicle record lookup across several areas, gated by a terms screen that must be passed
 * before the query form appears. Step 2 fetches the enabled areas on a background thread, fills
 * the two static maps that bind area radio buttons to MMK_IDs and names, and then a UI-thread
 * handler lays out the form and restores the last choices. Search validates the form and sends one
 * request per selected area through a five-thread pool, waits for all of them, and hands the
 * per-area JSON to step 3, which lists the counts. The step field records which sub-view is
 * showing so that backStep can choose its target.
 */
package com.calrenix.myfami.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.calrenix.myfami.R;
import com.calrenix.myfami.db.MyFamiDBHelper;
import com.calrenix.myfami.model.AppIniHelper;
import com.calrenix.myfami.ui.FImageButton;
import com.calrenix.myfami.util.ClauseHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.belnonex.util.ResponseBean;
import tw.com.belnonex.util.Util;

/**
 * 交易記錄
 *
 */
public class TransFragment extends BasicFragment {
    private static final String TAG = "TransFragment";

    public static final String MMK_IDS_KEY = "P008_MMK_IDS";
    public static final String TYPE_KEY = "P008_TYPE_NO";
    public static final String CAR_NO_KEY = "P008_CAR_NO";
    /**
     * Maps an area radio button's view id to its MMK_ID; it is static, so every instance shares
     * it, and each area load clears and refills it.
     */
    private static final Map<Integer,String> MMKID_MAPPING = new HashMap<Integer,String>();
    
    /**
     * Maps an MMK_ID to the area name shown on its radio button and used as the title of each step
     * 3 row.
     */
    private static final Map<String, String> NAME_MAPPING = new HashMap<String, String>();
	
    /**
     * Maps each car-type radio button to the code sent as CAR_TYPE and saved under TYPE_KEY.
     */
    private static final Map<Integer,String> TYPE_MAPPING = new HashMap<Integer,String>(){{
		put(R.id.trans_rg_m, "M");
		put(R.id.trans_rg_c, "C");
		put(R.id.trans_rg_b, "B");
	}};
    
    private MyFamiDBHelper dbHelper = MyFamiDBHelper.getInstance(); 
    /**
     * 2 while the query form is showing, 3 while results are showing; backStep reads it and lowers
     * it.
     */
    private int step;
    /**
     * Row containers, each holding three area buttons; seven rows of three match the 21 entries of
     * kidViewids.
     */
    int[] rowViewids = {R.id.trans_ll_1, R.id.trans_ll_2, R.id.trans_ll_3, R.id.trans_ll_4
    		, R.id.trans_ll_5, R.id.trans_ll_6, R.id.trans_ll_7};
    int[] kidViewids = {R.id.trans_rb_1, R.id.trans_rb_2, R.id.trans_rb_3, R.id.trans_rb_4, R.id.trans_rb_5
		, R.id.trans_rb_6, R.id.trans_rb_7, R.id.trans_rb_8, R.id.trans_rb_9, R.id.trans_rb_10
		, R.id.trans_rb_11, R.id.trans_rb_12, R.id.trans_rb_13, R.id.trans_rb_14, R.id.trans_rb_15
		, R.id.trans_rb_16, R.id.trans_rb_17, R.id.trans_rb_18, R.id.trans_rb_19, R.id.trans_rb_20, R.id.trans_rb_21};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View v = super.initView(inflater, container, savedInstanceState);
    	// Passed to the terms view; when it receives a message it builds step 2.
    	Handler handler2 = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				changeView(initStep2());
				super.handleMessage(msg);
			}
    	};
    	
    	//未同意條款,先顯示條款;否則init2
    	if (ClauseHelper.checkPass(getAppid())) {
    		changeView(initStep2());
    	}else {
    		changeView(getClauseView("trans_clause", handler2));
    	}

        return v;
    } 

	@Override
	public void onStart() {
		if(checkNetwork()) {
			loginCheck(null, goLoginHandler);
		}
		super.onStart();
	}

	/**
	 * 取得縣市License資料
	 */
	private void initCity(final Handler handler2) {
		// Runs on the worker thread started in initStep2; APP_ID and TOKEN are turned into JSON,
		// Base64-encoded and posted as json_info, and if the conversion fails it is only logged
		// and the request goes out without json_info.
		HashMap<String, String> parms = new HashMap<>();
		Map<String, String> map = new HashMap<>();
		map.put("APP_ID", getAppid());
        map.put("TOKEN", MyFamiDBHelper.getInstance().getToken());
	
        String jsonStr = null;
        try {
			jsonStr = Util.string2Base64(Util.bean2JSONStr(map));
			parms.put("json_info", jsonStr);
		} catch (JSONException e) {
			Log.e(TAG, "parse bean 2 jsonStr fail, exception => " + e.toString());
		}
		
		//線上
        String areaUrl =  AppIniHelper.getValue(getAppid(), "AREA_LIST");
		ResponseBean rb = Util.getWebContent(2, areaUrl, parms, 20 * 1000);

		String jsonstring = rb.getContent();
		// Closed before parsing so the loading indicator goes away on the success, disabled and
		// error paths alike.
		dismissLoading();

		try {
    		// Cleared first so areas from an earlier response do not survive a reload.
    		MMKID_MAPPING.clear();
    		NAME_MAPPING.clear();
    		JSONArray json = null;
			// Empty content leaves json null, which leads to the disabled branch below.
			if (!jsonstring.isEmpty())
				json = new JSONObject(jsonstring).getJSONArray("DATA");
			
			if (json!=null && json.length()!=0) {
    			for (int i=0; i<json.length() && i<kidViewids.length; i++) {
    				JSONObject obj = json.getJSONObject(i);
    				// The i-th area in DATA is bound to the i-th radio button, so the layout
    				// shows at most kidViewids.length (21) areas; later ones are left out.
    				MMKID_MAPPING.put(kidViewids[i], obj.getString("MMK_ID"));
    				NAME_MAPPING.put(obj.getString("MMK_ID"), obj.getString("AREA_NAME"));
    			}
    			// successHandler was created on the UI thread in initStep2, so the form is filled
    			// there rather than on this worker thread.
    			handler2.sendEmptyMessage(0);
    		} else{
    			//未啟用
    			showAlertMsg("機能停用，請洽客服!");
    			// At step 2 this leaves the feature entirely, on the UI thread.
    			myActivity.runOnUiThread(() -> backStep());
    		}
        } catch (JSONException e) {
        	// A malformed response is reported and then handled like the disabled case, going back
        	// one step.
        	showAlertMsg("通訊失敗，請重新操作");
        	myActivity.runOnUiThread(() -> backStep());
        }
	}    

    /**
     * UI
     */
    private View initStep2() {
    	// Set before the view is built so that a back press during loading already behaves as step
    	// 2.
    	step = 2;
    	final View subView = createSubView(R.layout.fragment_trans_2);
    	final Handler successHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// idx counts the buttons shown, and every third one reveals the next row: idx 0
				// shows rowViewids[0], idx 3 shows rowViewids[1], idx 4 reveals nothing.
				int idx = 0;
				Iterator<Integer> it = MMKID_MAPPING.keySet().iterator();
				List<String> checkedMmkids = new LinkedList<>();
				// saveHistory stores the last searched areas as one comma-joined string; split
				// here, they are used to pre-check matching buttons.
				String mmkids = dbHelper.getParamValue(MMK_IDS_KEY);
				if(!Util.isBlank(mmkids)) {
					Collections.addAll(checkedMmkids, TextUtils.split(mmkids, ","));
				}				
				while(it.hasNext()) {
					int key = idx++;
					if(key%3 ==0)
						subView.findViewById(rowViewids[key/3]).setVisibility(View.VISIBLE);
					
					RadioButton rb = (RadioButton)subView.findViewById(it.next());
					rb.setVisibility(View.VISIBLE);
					rb.setText(NAME_MAPPING.get(MMKID_MAPPING.get(rb.getId())));
					// A RadioButton cannot be unchecked by tapping it, so the tag holds the state
					// before the tap and the listener sets the opposite: tag false leads to
					// checked and tag true, and the next tap leads to unchecked and tag false.
					rb.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							boolean checked = (boolean) v.getTag();
							((RadioButton)v).setChecked(!checked);
							v.setTag(((RadioButton)v).isChecked());
						}
					});
					
					if(checkedMmkids.indexOf(MMKID_MAPPING.get(rb.getId()))>=0) {
						rb.setChecked(true);
					}
					// The tag has to be a Boolean before the first tap, because the click listener
					// casts it without checking.
					rb.setTag(rb.isChecked());
				}
				
				//設定上次選項
		    	setHistoryData(subView.findViewById(R.id.trans_et_carno), 16);
		    	String carType = dbHelper.getParamValue(TYPE_KEY);
		    	for(Iterator<Integer> it1 = TYPE_MAPPING.keySet().iterator(); it1.hasNext();) {
		    		int typeRadioId = it1.next();
					RadioButton rb = (RadioButton)subView.findViewById(typeRadioId);
					// Checks the type button whose code matches the type saved by the last search.
					if(carType.equals(TYPE_MAPPING.get(typeRadioId))) {
						rb.setChecked(true);
					}
					rb.setTag(rb.isChecked());
		    	}

		    	((FImageButton) subView.findViewById(R.id.trans_iv_search)).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						view2InputCheck(subView);
					}
				});

		    	((FImageButton) subView.findViewById(R.id.trans_iv_history)).setOnClickListener(new View.OnClickListener() {				
					public void onClick(View v) {
				          //歷史紀錄
				          showHistoryView((EditText)subView.findViewById(R.id.trans_et_carno), MyFamiDBHelper.getInstance().getHistories(16));
				        }
				});
			}
    	};
    	
		//動態產生步驟二查詢條件顯示縣市地點
		showLoading();
		// The area list needs a network call, so it runs off the UI thread and the sub-view is
		// returned empty, to be filled by successHandler.
		new Thread(){
			public void run() {
				//call Web Service取得啟用地點
				initCity(successHandler);
			}
		}.start();

        return subView;
    }

    /**
     * 檢查輸入值，通過後執行查詢。
     */
    private boolean view2InputCheck(View v) {
		// 縣市至少要選一筆
		List<String> tmpList = new ArrayList<>();
		// Collects the MMK_ID of every checked area button; at least one is required.
		for(Iterator<Integer> it=MMKID_MAPPING.keySet().iterator(); it.hasNext();) {
			int key = it.next();
			if(((RadioButton)v.findViewById(key)).isChecked()) {
				tmpList.add(MMKID_MAPPING.get(key));
			}
		}
		if(tmpList.size()==0) {
			showAlertMsg("您尚未選擇區域");
			return false;
		}
    	 
		//車種
		String type = null;
		// The first checked type button wins.
		for (Iterator<Integer> it=TYPE_MAPPING.keySet().iterator(); it.hasNext();) {
			int key = it.next();
			if(((RadioButton)v.findViewById(key)).isChecked()) {
				type = TYPE_MAPPING.get(key);
				break;
			}
		}
		if(type == null) {
			showAlertMsg("您尚未選擇車種");
			return false;
		}
		
	   //車牌
	   String car = ((TextView)v.findViewById(R.id.trans_et_carno)).getText().toString().toUpperCase();
	   if(Util.isBlank(car)) {
			showAlertMsg("您輸入的車牌號碼錯誤");
			return false;
	   }
	   
	   // Returns false on any failed check; otherwise returns whatever execQuery returns.
	   return execQuery(tmpList, type, car);
    }
    
    private boolean execQuery(final List<String> mmkids, final String type, final String carno) {
    	// Without a network connection it returns false before any loading indicator is shown.
    	if(!Util.hasNetwork()) {
			showAlertMsg(R.string.dialog_msg_noNetwork);
    		return false;
    	}
    	
    	showLoading();
    	
    	//Post Query
    	final Handler initView3Handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				Map<String, String> tmpMap = (Map<String, String>)msg.obj;
				changeView(initStep3(tmpMap));
			}
		};
			
		new Thread(){
			public void run() {
				// At most five area requests run at once; with seven areas, five start and two
				// wait in the queue.
				ExecutorService executor = Executors.newFixedThreadPool(5);
				// query results per MMK_ID, written by the worker threads
		        Map<String, String> results = Collections.synchronizedMap(new HashMap<String, String>());
		        
				for(String mmkid:mmkids) {
					Runnable worker = new QueryThread(mmkid, type, carno, results);
		            executor.execute(worker);
				}
				// shutdown accepts no more tasks, and the loop then polls every 100 ms until every
				// worker is done; an interrupt is ignored and polling goes on.
				executor.shutdown();
				
				while (!executor.isTerminated()) {
					try {
						TimeUnit.MILLISECONDS.sleep(100);
					} catch (InterruptedException e) {
						;
					}
				}
				
				// The shared results map travels as msg.obj and is read in initView3Handler.
				initView3Handler.sendMessage(initView3Handler.obtainMessage(0, results));
				dismissLoading();
				//save DB
				saveHistory(mmkids, type, carno);
			}
		}.start();
		
		return true;
    }
	
    private View initStep3(Map<String, String> result) {
    	step = 3;
    	View tmpView = createSubView(R.layout.fragment_trans_3);
        
		ListView mainListView = (ListView)tmpView.findViewById(R.id.trans_lv_counts);
		String[] fromKey = {"title", "count"};
		int[] fromValue = {R.id.trans_tv_title, R.id.trans_tv_count};
		List<HashMap<String, String>> datas = new LinkedList<>();
		// One row per area that returned a result, titled with its NAME_MAPPING name.
		for(Object _mmkid : result.keySet()) {
			String mmkid = _mmkid.toString();
			HashMap<String, String> inter = new HashMap<String, String>();
			
			inter.put("title", NAME_MAPPING.get(mmkid));
			
			try {
				JSONObject json = new JSONObject(result.get(mmkid));
				// STATUS "F" or a blank TOTALCOUNT shows 查無資料, {"TOTALCOUNT":"3"} shows "3 筆記錄",
				// and any exception while reading the content shows 通訊逾時.
				if("F".equals(Util.getJSONValue(json, "STATUS"))) {
					inter.put("count", "查無資料");
				}else if(Util.isBlank(Util.getJSONValue(json, "TOTALCOUNT"))) {
					inter.put("count", "查無資料");
				}else {
					inter.put("count", Util.getJSONValue(json, "TOTALCOUNT") + " 筆記錄");
				}
			}catch(Exception e) {
				inter.put("count", "通訊逾時");
			}
			
			datas.add(inter);
		}
		
		SimpleAdapter adapter = new SimpleAdapter(myActivity, datas, R.layout.trans_list_item, fromKey, fromValue);
		
        // animate listView
        Util.addListViewSwingRightInAnim( // swing in to right
                mainListView, adapter);
		
        ((FImageButton)tmpView.findViewById(R.id.hg_iv_continue)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//返回前頁
				changeView(initStep2());
			}
		});

        ((FImageButton)tmpView.findViewById(R.id.hg_iv_checkrec)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				myActivity.goToBill();
			}
		});

        
        return tmpView;
    }
    /**
     * 返回上一步。
     */
	@Override
	public boolean backStep() {
		// Post-decrement: the switch sees the current step and then lowers it. From 3 it reuses
		// the cached step 2 view without reloading, and from 2 it leaves the screen; any other
		// value returns false.
		switch(step--) {
		case 2:
			myActivity.backView();
			return true;
		case 3:
			changeView(views.get(R.layout.fragment_trans_2));
			return true;
		}
		return false;
	}
	
	/**
	 * Runs one area's query on a pool thread and writes the raw response into the shared
	 * synchronized map under its MMK_ID.
	 */
	class QueryThread implements Runnable {
		
		private String carno;
		private String type;
		private String mmkid;
		private Map<String, String> results;
		
		public QueryThread(String mmkid, String type, String carno, Map<String, String> results) {
			this.carno = carno;
			this.type = type;
			this.mmkid = mmkid;
			this.results = results;
		}

		@Override
		public void run() {
			// Same request envelope as initCity, with MMK_ID, CAR_NO and CAR_TYPE added.
			HashMap<String, String> parms = new HashMap<>();
			Map<String, String> map = new HashMap<>();
			map.put("APP_ID", getAppid());
	        map.put("TOKEN", MyFamiDBHelper.getInstance().getToken());
		
	        map.put("MMK_ID", mmkid);
	        map.put("CAR_NO", carno);
	        map.put("CAR_TYPE", type);
	        
	        String jsonStr = null;
	        try {
				jsonStr = Util.string2Base64(Util.bean2JSONStr(map));
				parms.put("json_info", jsonStr);
			} catch (JSONException e) {
				Log.e(TAG, "parse bean 2 jsonStr fail, exception => " + e.toString());
			}
			
			
	        String familyUrl =  AppIniHelper.getValue(getAppid(), "FAMI_ORDER");
			ResponseBean rb = Util.getWebContent(2, familyUrl, parms, 50 * 1000);

			String jsonstring = rb.getContent();
			Log.i(TAG, "MMKID:" + mmkid + ", result:" +  jsonstring);
			results.put(mmkid, jsonstring);
		}
	}

	private void saveHistory(List<String> mmkids, String type, String carno) {
		//儲存縣市設定:(設定查詢地區)
		if(dbHelper.getParamCount(MMK_IDS_KEY)==0) {
			dbHelper.addParam(MMK_IDS_KEY, TextUtils.join(",", mmkids));
		}else {
			dbHelper.updateParam(MMK_IDS_KEY, TextUtils.join(",", mmkids));
		}
		
		//TYPE_NO：車種設定:(設定車種)
		if(dbHelper.getParamCount(TYPE_KEY)==0) {
			dbHelper.addParam(TYPE_KEY, type);
		}else {
			dbHelper.updateParam(TYPE_KEY, type);
		}
		
		//儲存車牌歷史資料
  		saveHistoryData(16, carno);
	}
	
	@Override
	public void closeDialogView() {
		// The null check lets this be called when no dialog is open, or called more than once.
		if (showDialog != null)
			showDialog.dismiss();
		
		showDialog = null;
	}
}
