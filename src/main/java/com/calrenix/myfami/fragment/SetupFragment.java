/*
 * Builds the member settings screen. onCreateView inflates fragment_setup, adds the push-switch
 * list to page two and fills five summary rows from Config. It then wires the shortcut tiles and
 * the member tiles, each of which opens another fragment or a function through myActivity. The
 * shared state is the inherited views map, keyed by layout id: backStep, the message box, the
 * fast-bind panel and most web-page back handlers return by passing
 * views.get(R.layout.fragment_setup) to changeView. Tiles that need a session hand two handlers to
 * loginCheck, one that opens LoginFragment and one that opens the target page. onStart and
 * onResume refresh the bound-card row, and onStart also re-applies the secure-window flag.
 */
package com.calrenix.myfami.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.calrenix.myfami.R;
import com.calrenix.myfami.db.MyFamiDBHelper;
import com.calrenix.myfami.gcm.GCMHelper;
import com.calrenix.myfami.model.AppIniHelper;
import com.calrenix.myfami.model.PushInfoBean;
import com.calrenix.myfami.ui.MessageBoxAdapter;
import com.calrenix.myfami.util.Const;
import com.calrenix.myfami.util.ImageFactory;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.belnonex.util.Config;
import tw.com.belnonex.util.Logger;
import tw.com.belnonex.util.Util;

/**
 * Navigation goes through the fields myActivity, views and showFrame and the helpers changeView,
 * createSubView, loginCheck and showAlertMsg, all inherited from BasicFragment.
 */
public class SetupFragment extends BasicFragment {

	/**
	 * Log tag used when a custom tile's image fails to load.
	 */
	private static final String TAG = "SetupFragment";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The screen id W0002 set here is what getAppid() returns later, when the contact tile
		// reads its CONTACT URL.
		setAppid("W0002");
		// showView is what Android receives as the fragment's view, while subView is the content
		// that changeView shows further down.
		View showView = super.initView(inflater, container, savedInstanceState);
		View subView = createSubView(R.layout.fragment_setup);
		// the push type switches sit on page two
		if (views.get(R.layout.fragment_setup_push) == null) {
			((ViewGroup) subView.findViewById(R.id.setup_page2)).addView(initPushView());
		}
		
		// An empty value makes its row INVISIBLE rather than GONE, so the row keeps its space and
		// the rows beside it do not move. The same check repeats for all five values.
		if(Config.actValue.isEmpty()){
			subView.findViewById(R.id.setup_ll_act_value).setVisibility(View.INVISIBLE);
		}else{
			TextView tv = (TextView)subView.findViewById(R.id.setup_tv_act_value);
			tv.setText(Config.actValue);
		}
		
		if(Config.pasValue.isEmpty()){
			subView.findViewById(R.id.setup_ll_pas_value).setVisibility(View.INVISIBLE);
		}else{
			TextView tv = (TextView)subView.findViewById(R.id.setup_tv_pas_value);
			tv.setText(Config.pasValue);
		}
		
		if(Config.emoneyValue.isEmpty()){
			subView.findViewById(R.id.setup_ll_emoney_value).setVisibility(View.INVISIBLE);
		}else{
			TextView tv = (TextView)subView.findViewById(R.id.setup_tv_emoney_value);
			tv.setText(Config.emoneyValue);
		}
		
		if(Config.couponValue.isEmpty()){
			subView.findViewById(R.id.setup_ll_coupon_value).setVisibility(View.INVISIBLE);
		}else{
			TextView tv = (TextView)subView.findViewById(R.id.setup_tv_coupon_value);
			tv.setText(Config.couponValue);
		}
		
		if(Config.packageValue.isEmpty()){
			subView.findViewById(R.id.setup_ll_package_value).setVisibility(View.INVISIBLE);
		}else{
			TextView tv = (TextView)subView.findViewById(R.id.setup_tv_package_value);
			tv.setText(Config.packageValue);
		}
		// The shortcut tiles and the custom slots are wired on subView itself, before changeView
		// is called.
		setFastLinkClickEvent(subView);
		
		subView.findViewById(R.id.setup_iv_notification).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showMessageBox();
			}
		});
		
		subView.findViewById(R.id.setup_ll_fast_bind).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showFastBind();
			}
		});
		
		// initView finds the member tiles through showFrame rather than subView, and it returns
		// early if setup_ll_service is not found there, so it is called after changeView(subView).
		changeView(subView);
		initView();
		// The red dot reflects the unread count at the moment the view is built. The message box
		// and fast-bind close buttons call this again to refresh it.
		setNotificationDot(subView);
		return showView;
	}
	
	/**
	 * Wires the home shortcut tiles and up to four server-defined custom slots on the given view.
	 * The arrow's tag holds a Boolean flag for whether row 3 is expanded.
	 */
	private void setFastLinkClickEvent(final View showView) {	
		// The tag must be seeded before any click, because the handler casts getTag() to Boolean
		// and unboxes it, and a null tag would throw.
		showView.findViewById(R.id.setup_iv_arrow).setTag(false);
		showView.findViewById(R.id.setup_iv_arrow).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Starting from false, the first click shows arrow_collapse, makes row 3 VISIBLE
				// and stores true. The next click shows arrow_expand, hides row 3 with GONE and
				// stores false.
				boolean tag = (Boolean)v.getTag();
				((ImageView)v).setImageResource(tag ? R.drawable.arrow_expand : R.drawable.arrow_collapse);
				showView.findViewById(R.id.setup_ll_row_3).setVisibility(tag ? View.GONE : View.VISIBLE);
				v.setTag(!tag);
			}
		});
		
		// Each shortcut tile logs its click, labelled by whether a token is stored. It stops with
		// an alert when checkNetwork fails, and otherwise opens its function id through
		// myActivity.openFunction.
		showView.findViewById(R.id.setup_ll_act).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myActivity.logEvent("首頁", "點擊點數", MyFamiDBHelper.getInstance().getToken().isEmpty() ? "未登入" : "登入");
				if(!checkNetwork()){
					showAlertMsg("系統處理異常，請檢查網路狀態再試一次!!");
					return;
				}
				myActivity.openFunction("P0022");
			}
		});
		
		showView.findViewById(R.id.setup_ll_plus1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myActivity.logEvent("首頁", "點擊全+1商城", MyFamiDBHelper.getInstance().getToken().isEmpty() ? "未登入" : "登入");
				if(!checkNetwork()){
					showAlertMsg("系統處理異常，請檢查網路狀態再試一次!!");
					return;
				}
				myActivity.openFunction("Z0021");
			}
		});
		
		showView.findViewById(R.id.setup_ll_enjoye).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myActivity.logEvent("首頁", "點擊好享券", MyFamiDBHelper.getInstance().getToken().isEmpty() ? "未登入" : "登入");
				if(!checkNetwork()){
					showAlertMsg("系統處理異常，請檢查網路狀態再試一次!!");
					return;
				}
				myActivity.openFunction("Z0034");
			}
		});
		
		showView.findViewById(R.id.setup_ll_pas).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myActivity.logEvent("首頁", "點擊寄杯", MyFamiDBHelper.getInstance().getToken().isEmpty() ? "未登入" : "登入");
				if(!checkNetwork()){
					showAlertMsg("系統處理異常，請檢查網路狀態再試一次!!");
					return;
				}
				// This tile does not go through openFunction. It opens a WebFragment directly on
				// the IDX2_URL value from section SYS00.
				myActivity.changeFragment(new WebFragment(AppIniHelper.getValue("SYS00", "IDX2_URL"), 
						"S", "P0030"));
			}
		});
		
		showView.findViewById(R.id.setup_ll_emoney).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myActivity.logEvent("首頁", "點擊錢包", MyFamiDBHelper.getInstance().getToken().isEmpty() ? "未登入" : "登入");
				if(!checkNetwork()){
					showAlertMsg("系統處理異常，請檢查網路狀態再試一次!!");
					return;
				}
				// The FamiPayFragment constructor argument picks its starting screen: 11 here,
				// while the credit-card, password and card-activation tiles below pass 1, 4 and
				// 12.
				FamiPayFragment fpf = new FamiPayFragment(11);
				fpf.setAppid("P0032");
				myActivity.changeFragment(fpf);
			}
		});
		
		showView.findViewById(R.id.setup_ll_coupon).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myActivity.logEvent("首頁", "點擊酷碰券", MyFamiDBHelper.getInstance().getToken().isEmpty() ? "未登入" : "登入");
				if(!checkNetwork()){
					showAlertMsg("系統處理異常，請檢查網路狀態再試一次!!");
					return;
				}
				myActivity.openFunction("Z0004");
			}
		});
		
		showView.findViewById(R.id.setup_ll_package).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myActivity.logEvent("首頁", "點擊包裹", MyFamiDBHelper.getInstance().getToken().isEmpty() ? "未登入" : "登入");
				if(!checkNetwork()){
					showAlertMsg("系統處理異常，請檢查網路狀態再試一次!!");
					return;
				}
				myActivity.openFunction("P0053");
			}
		});
		
		showView.findViewById(R.id.setup_ll_p0088).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myActivity.logEvent("首頁", "點擊外送自取", MyFamiDBHelper.getInstance().getToken().isEmpty() ? "未登入" : "登入");
				if(!checkNetwork()){
					showAlertMsg("系統處理異常，請檢查網路狀態再試一次!!");
					return;
				}
				myActivity.openFunction("P0088");
			}
		});
		
		// There are four custom slots: entries past the fourth are not shown.
		int[] llsId = {R.id.setup_ll_cust_1, R.id.setup_ll_cust_2, R.id.setup_ll_cust_3, R.id.setup_ll_cust_4};
		int[] tvsId = {R.id.setup_tv_cust_1, R.id.setup_tv_cust_2, R.id.setup_tv_cust_3, R.id.setup_tv_cust_4};
		int[] ivsId = {R.id.setup_iv_cust_1, R.id.setup_iv_cust_2, R.id.setup_iv_cust_3, R.id.setup_iv_cust_4};
		// When getIdxacts returns null, the method ends here: no slot is filled and the arrow
		// keeps its layout visibility.
		List<JSONObject> idxacts = myActivity.getIdxacts();
		if(idxacts == null) return;
		// Both bounds are checked. Six entries fill slots 1 to 4 and drop the rest, while two
		// entries fill slots 1 and 2 and leave slots 3 and 4 as the layout defines them.
		for(int i = 0; i < idxacts.size() && i < llsId.length; i++){
			final JSONObject values = idxacts.get(i);
			// The ids are copied into finals so that each Runnable captures this iteration's slot,
			// not the loop variable.
			final int llId = llsId[i];
			final int ivId = ivsId[i];
			final int tvId = tvsId[i];
			// Each slot is filled in its own Runnable with its own catch, so a JSONException from
			// one entry is printed and does not stop the other slots.
			myActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					try {
						setIdxAct(showView, values, llId, ivId, tvId);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			
		}
		// The arrow shows whenever at least one entry exists, even if every setIdxAct call threw.
		if(idxacts.size() > 0)
			showView.findViewById(R.id.setup_iv_arrow).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Shows one custom slot and binds it to an entry's APP_ID, APP_NAME and IMG_URL. getString
	 * throws JSONException for a missing key, and because the slot is made visible first, an entry
	 * without APP_ID is left visible but with no click handler or title.
	 */
	private void setIdxAct(final View showView, JSONObject values, int llId, final int ivId, int tvId) throws JSONException {
		LinearLayout customLL = (LinearLayout)showView.findViewById(llId);
		customLL.setVisibility(View.VISIBLE);
		final String appId = values.getString("APP_ID");
		final String appName = values.getString("APP_NAME");
		customLL.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The log label carries the entry's name and id. The click then opens that entry's
				// own APP_ID.
				myActivity.logEvent("會員頁", "(" + appName + "，APP_ID=" + appId + ")", MyFamiDBHelper.getInstance().getToken().isEmpty() ? "未登入" : "登入");
				myActivity.openFunction(appId);
			}
		});
		TextView tV = (TextView)showView.findViewById(tvId);
		tV.setText(values.getString("APP_NAME"));
		
		// The image arrives later: loadUrlPic posts the Bitmap in msg.obj to this Handler. The
		// ImageView is looked up by id only when the message arrives, and any exception at that
		// point is logged rather than thrown.
		String picUrl = values.getString("IMG_URL");
		if(picUrl != null)
			ImageFactory.getInstance().loadUrlPic(picUrl, new Handler(){
				
				@Override
				public void handleMessage(Message msg) {
					try{
						((ImageView)showView.findViewById(ivId)).setImageBitmap((Bitmap)msg.obj);
					}catch(Exception e){
						Logger.log(Log.ERROR, TAG, "load pic fail, exception => "+e.toString());
					}
				}
			});
	}

	
	/**
	 * Wires the member-page tiles found in showFrame. Most network tiles follow one pattern: if
	 * Util.hasNetwork fails they show an alert; otherwise they log and call loginCheck with
	 * loginOkHandler first and loginHandler second. The OK path empties showFrame and opens a
	 * WebFragment whose back handler restores the cached fragment_setup view.
	 */
	public void initView() {
		FrameLayout customerService = (FrameLayout) showFrame.findViewById(R.id.setup_ll_service);
		// If this tile is missing, none of the listeners below are set, including the screenshot
		// switch and the version text.
		if(customerService == null)
			return;
		
		showFrame.findViewById(R.id.setup_ll_chatbot).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!Util.hasNetwork())
					showAlertMsg(R.string.dialog_msg_noNetwork);
				else{
					myActivity.logEvent("會員頁", "點擊各功能icon（智能客服）", MyFamiDBHelper.getInstance().getToken().isEmpty() ? "未登入" : "登入");
					// The login path opens LoginFragment with a null first argument,
					// SetupFragment.class and true, the same arguments used by every login
					// fallback in this class.
					Handler loginHandler = new Handler(){
						@Override
						public void handleMessage(Message msg) {
							LoginFragment lf = new LoginFragment(null, SetupFragment.class, true);
							myActivity.changeFragment(lf);
						}
					};
					Handler loginOkHandler = new Handler(){
						@Override
						public void handleMessage(Message msg) {
							Handler backHandler = new Handler(){
								@Override
								public void handleMessage(Message msg) {
									changeView(views.get(R.layout.fragment_setup));
								}
							};
							// showFrame is emptied before the page opens. Returning relies on
							// backHandler putting the cached fragment_setup view back with
							// changeView.
							showFrame.removeAllViews();
							myActivity.changeFragment(new WebFragment(AppIniHelper.getValue("W0012", "Webhook"), 
									"S", "", backHandler));
						}
					};
					loginCheck(loginOkHandler, loginHandler);
				}
			}
		});
        
        // The contact page reads its URL from section getAppid(), which is W0002 as set in
        // onCreateView, and passes "W" where the chatbot passes "S".
        customerService.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!Util.hasNetwork())
					showAlertMsg(R.string.dialog_msg_noNetwork);
				else{
					myActivity.logEvent("會員頁", "點擊各功能icon（聯繫客服）", MyFamiDBHelper.getInstance().getToken().isEmpty() ? "未登入" : "登入");
					Handler loginHandler = new Handler(){
						@Override
						public void handleMessage(Message msg) {
							LoginFragment lf = new LoginFragment(null, SetupFragment.class, true);
							myActivity.changeFragment(lf);
						}
					};
					Handler loginOkHandler = new Handler(){
						@Override
						public void handleMessage(Message msg) {
							Handler backHandler = new Handler(){
								@Override
								public void handleMessage(Message msg) {
									changeView(views.get(R.layout.fragment_setup));
								}
							};
							showFrame.removeAllViews();
							myActivity.changeFragment(new WebFragment(AppIniHelper.getValue(getAppid(), "CONTACT"), 
									"W", "", backHandler));
						}
					};
					loginCheck(loginOkHandler, loginHandler);
				}
			}
		});
        // Opens the same Webhook URL from W0012 as the chatbot listener above, but passes W0012
        // instead of an empty string as the third WebFragment argument.
        showFrame.findViewById(R.id.setup_ll_chatbot).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!Util.hasNetwork())
					showAlertMsg(R.string.dialog_msg_noNetwork);
				else{
					myActivity.logEvent("會員頁", "點擊各功能icon（智能客服）", MyFamiDBHelper.getInstance().getToken().isEmpty() ? "未登入" : "登入");
					Handler loginHandler = new Handler(){
						@Override
						public void handleMessage(Message msg) {
							LoginFragment lf = new LoginFragment(null, SetupFragment.class, true);
							myActivity.changeFragment(lf);
						}
					};
					Handler loginOkHandler = new Handler(){
						@Override
						public void handleMessage(Message msg) {
							Handler backHandler = new Handler(){
								@Override
								public void handleMessage(Message msg) {
									changeView(views.get(R.layout.fragment_setup));
								}
							};
							showFrame.removeAllViews();
							myActivity.changeFragment(new WebFragment(AppIniHelper.getValue("W0012", "Webhook"), 
									"S", "W0012", backHandler));
						}
					};
					loginCheck(loginOkHandler, loginHandler);
				}
			}
		});
        
		// Opens the WALLET_ADDVALUE1 page from section P0032 after the network and login checks.
		showFrame.findViewById(R.id.setup_ll_fp_wallet_addvalue).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!Util.hasNetwork())
					showAlertMsg(R.string.dialog_msg_noNetwork);
				else{
					myActivity.logEvent("會員頁", "點擊各功能icon（錢包立即儲）", MyFamiDBHelper.getInstance().getToken().isEmpty() ? "未登入" : "登入");
					Handler loginHandler = new Handler(){
						@Override
						public void handleMessage(Message msg) {
							LoginFragment lf = new LoginFragment(null, SetupFragment.class, true);
							myActivity.changeFragment(lf);
						}
					};
					Handler loginOkHandler = new Handler(){
						@Override
						public void handleMessage(Message msg) {
							Handler backHandler = new Handler(){
								@Override
								public void handleMessage(Message msg) {
									changeView(views.get(R.layout.fragment_setup));
								}
							};
							showFrame.removeAllViews();
							myActivity.changeFragment(new WebFragment(AppIniHelper.getValue("P0032", "WALLET_ADDVALUE1"), 
									"S", "P0032", backHandler));
						}
					};
					loginCheck(loginOkHandler, loginHandler);
				}
			}
		});
        
        // The credit-card tile has no network or loginCheck step and always opens FamiPayFragment
        // with argument 1.
        FrameLayout creditcard = (FrameLayout) showFrame.findViewById(R.id.setup_ll_creditcard);
        creditcard.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				myActivity.logEvent("會員頁", "點擊各功能icon（信用卡管理）", MyFamiDBHelper.getInstance().getToken().isEmpty() ? "未登入" : "登入");
				// Page two is reset to page one, so back from the wallet returns here.
				showFrame.findViewById(R.id.setup_page1).setVisibility(View.VISIBLE);
				showFrame.findViewById(R.id.setup_page2).setVisibility(View.GONE);
				FamiPayFragment fpf = new FamiPayFragment(1);
				fpf.setAppid("P0032");
				myActivity.changeFragment(fpf);
			}
		});
        
        // Opens FamiPayFragment at argument 4 with setPassSend113(true), using the two-argument
        // changeFragment overload with 0. There is no network check first.
        FrameLayout transPass = (FrameLayout) showFrame.findViewById(R.id.setup_ll_password_pay);
        transPass.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				myActivity.logEvent("會員頁", "點擊各功能icon（交易密碼設定）", MyFamiDBHelper.getInstance().getToken().isEmpty() ? "未登入" : "登入");
				FamiPayFragment fpf = new FamiPayFragment(4);
				fpf.setPassSend113(true);
				fpf.setAppid("P0032");
				myActivity.changeFragment(fpf, 0);
			}
		});
        
        // This tile logs before the network check, so the click is recorded even when the alert is
        // shown. Its page is TRAN_QRY from P0032, opened with "W".
        FrameLayout transRec = (FrameLayout) showFrame.findViewById(R.id.setup_ll_fp_invoice);
        transRec.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				myActivity.logEvent("會員頁", "點擊各功能icon（信用卡、錢包交易明細）", MyFamiDBHelper.getInstance().getToken().isEmpty() ? "未登入" : "登入");
				if(!Util.hasNetwork())
					showAlertMsg(R.string.dialog_msg_noNetwork);
				else{
					Handler loginHandler = new Handler(){
						@Override
						public void handleMessage(Message msg) {
							LoginFragment lf = new LoginFragment(null, SetupFragment.class, true);
							myActivity.changeFragment(lf);
						}
					};
					Handler loginOkHandler = new Handler(){
						@Override
						public void handleMessage(Message msg) {
							Handler backHandler = new Handler(){
								@Override
								public void handleMessage(Message msg) {
									changeView(views.get(R.layout.fragment_setup));
								}
							};
							showFrame.removeAllViews();
							WebFragment wf = new WebFragment(AppIniHelper.getValue("P0032", "TRAN_QRY"), 
									"W", "P0032", backHandler);
							wf.setAppid("P0032");
							myActivity.changeFragment(wf);
						}
					};
					loginCheck(loginOkHandler, loginHandler);
				}
			}
		});
        
        // Same flow as the transaction record tile, but it opens WALLET_TRANSFER with "S" and
        // passes an extra true to the WebFragment constructor.
        FrameLayout transTransfer = (FrameLayout) showFrame.findViewById(R.id.setup_ll_fp_wallet_transfer);
        transTransfer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				myActivity.logEvent("會員頁", "點擊各功能icon（錢包轉贈）", MyFamiDBHelper.getInstance().getToken().isEmpty() ? "未登入" : "登入");
				if(!Util.hasNetwork())
					showAlertMsg(R.string.dialog_msg_noNetwork);
				else{
					Handler loginHandler = new Handler(){
						@Override
						public void handleMessage(Message msg) {
							LoginFragment lf = new LoginFragment(null, SetupFragment.class, true);
							myActivity.changeFragment(lf);
						}
					};
					Handler loginOkHandler = new Handler(){
						@Override
						public void handleMessage(Message msg) {
							Handler backHandler = new Handler(){
								@Override
								public void handleMessage(Message msg) {
									changeView(views.get(R.layout.fragment_setup));
								}
							};
							showFrame.removeAllViews();
							WebFragment wf = new WebFragment(AppIniHelper.getValue("P0032", "WALLET_TRANSFER"), 
									"S", "P0032", backHandler, true);
							wf.setAppid("P0032");
							myActivity.changeFragment(wf);
						}
					};
					loginCheck(loginOkHandler, loginHandler);
				}
			}
		});
        
        // Shows the clause view in place, with no network check. When await fires it calls
        // createSubView for fragment_setup again rather than reading the views map.
        FrameLayout transClause = (FrameLayout) showFrame.findViewById(R.id.setup_ll_fp_wallet_clause);
        transClause.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				myActivity.logEvent("會員頁", "點擊各功能icon（My FamiPay閱讀條款）", MyFamiDBHelper.getInstance().getToken().isEmpty() ? "未登入" : "登入");
				Handler await = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						changeView(createSubView(R.layout.fragment_setup));
					}
				};
				// getClauseView is given the clause key, the return handler and the
				// fragment_clause_3 layout, and changeView swaps its result in.
				changeView(getClauseView("fami_pay_clause", await, R.layout.fragment_clause_3));
			}
		});
        
        // The invoice list opens without loginCheck and without a back handler, using LIST_QUERY
        // from P0044.
        FrameLayout invoice = (FrameLayout) showFrame.findViewById(R.id.setup_ll_invoice);
        invoice.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!Util.hasNetwork())
					showAlertMsg(R.string.dialog_msg_noNetwork);
				else{
					myActivity.logEvent("會員頁", "點擊各功能icon（發票交易紀錄）", MyFamiDBHelper.getInstance().getToken().isEmpty() ? "未登入" : "登入");
					showFrame.removeAllViews();
					myActivity.changeFragment(new WebFragment(AppIniHelper.getValue("P0044", "LIST_QUERY"), 
									"S", "P0044"));
				}
					
			}
		});
        
        // Opens FMBookFragment as P0059 through the two-argument changeFragment overload, after
        // only the network check.
        FrameLayout bookdark = (FrameLayout) showFrame.findViewById(R.id.setup_ll_bill_dark);
        bookdark.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!Util.hasNetwork())
					showAlertMsg(R.string.dialog_msg_noNetwork);
				else{
					myActivity.logEvent("會員頁", "點擊各功能icon（智帳本）", MyFamiDBHelper.getInstance().getToken().isEmpty() ? "未登入" : "登入");
					FMBookFragment bf = new FMBookFragment();
					bf.setAppid("P0059");
					myActivity.changeFragment(bf, 0);
				}
			}
		});
        
        // Unlike the other web tiles, this back handler returns by selecting the member menu item
        // with onMenuItemSelected rather than by restoring the cached view.
        FrameLayout binding = (FrameLayout) showFrame.findViewById(R.id.setup_ll_bind);
        binding.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!Util.hasNetwork())
					showAlertMsg(R.string.dialog_msg_noNetwork);
				else{
					myActivity.logEvent("會員頁", "點擊各功能icon（財政部手機條碼設定）", MyFamiDBHelper.getInstance().getToken().isEmpty() ? "未登入" : "登入");
					Handler loginHandler = new Handler(){
						@Override
						public void handleMessage(Message msg) {
							LoginFragment lf = new LoginFragment(null, SetupFragment.class, true);
							myActivity.changeFragment(lf);
						}
					};
					Handler loginOkHandler = new Handler(){
						@Override
						public void handleMessage(Message msg) {
							Handler backHandler = new Handler(){
								@Override
								public void handleMessage(Message msg) {
									myActivity.onMenuItemSelected(myActivity.findViewById(R.id.main_iv_member));
								}
							};
							showFrame.removeAllViews();
							WebFragment wf = new WebFragment(AppIniHelper.getValue("P0038", "LINK_URL"), 
											"W", "P0038", backHandler);
							wf.setAppid("P0038");
							myActivity.changeFragment(wf);
						}
					};
					loginCheck(loginOkHandler, loginHandler);
				}
			}
		});
        
        
        // Opens the member-data Webhook from section W0013, passing W0013 both to the constructor
        // and to setAppid.
        FrameLayout member = (FrameLayout) showFrame.findViewById(R.id.setup_ll_member);
        member.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				myActivity.logEvent("會員頁", "點擊各功能icon（會員基本資料維護串接）", MyFamiDBHelper.getInstance().getToken().isEmpty() ? "未登入" : "登入");
				if(!Util.hasNetwork())
					showAlertMsg(R.string.dialog_msg_noNetwork);
				else{
					Handler loginHandler = new Handler(){
						@Override
						public void handleMessage(Message msg) {
							LoginFragment lf = new LoginFragment(null, SetupFragment.class, true);
							myActivity.changeFragment(lf);
						}
					};
					Handler loginOkHandler = new Handler(){
						@Override
						public void handleMessage(Message msg) {
							Handler backHandler = new Handler(){
								@Override
								public void handleMessage(Message msg) {
									changeView(views.get(R.layout.fragment_setup));
								}
							};
							showFrame.removeAllViews();
							WebFragment wf = new WebFragment(AppIniHelper.getValue("W0013", "Webhook"), 
											"S", "W0013", backHandler);
							wf.setAppid("W0013");
							myActivity.changeFragment(wf);
						}
					};
					loginCheck(loginOkHandler, loginHandler);
				}
			}
		});
        
        // Checked allows screenshots; unchecked keeps the window secure
        Switch screenshotSC = (Switch) showFrame.findViewById(R.id.setup_switch_screenshot);
        // The listener is registered before the stored mode is applied. So if the switch starts
        // unchecked, setChecked(true) below fires it once, which clears FLAG_SECURE and stores
        // secure mode false again.
        screenshotSC.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked)
					myActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
				else
					myActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
				MyFamiDBHelper.getInstance().setSecureMode(!isChecked);
			}
		});
        // A stored secure mode of true leaves the switch as the layout defines it. FLAG_SECURE
        // itself is added in onStart.
        if(!MyFamiDBHelper.getInstance().isSecureMode())
        	screenshotSC.setChecked(true);
        
        // Moves from page one to page two. backStep and the credit-card tile are what switch back
        // to page one.
        FrameLayout other = (FrameLayout) showFrame.findViewById(R.id.setup_ll_other);
        other.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				myActivity.logEvent("會員頁", "點擊各功能icon（其他設定）", MyFamiDBHelper.getInstance().getToken().isEmpty() ? "未登入" : "登入");
				showFrame.findViewById(R.id.setup_page1).setVisibility(View.GONE);
				showFrame.findViewById(R.id.setup_page2).setVisibility(View.VISIBLE);
			}
		});
        
        // With a stored token, a confirm dialog offers logout; the cancel button passes a null
        // handler, so it only dismisses. Without a token, LoginFragment opens.
        View login = showFrame.findViewById(R.id.setup_ll_login);
        login.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(MyFamiDBHelper.getInstance().hasToken()){
					Util.showConfirmDialog(myActivity, "確認", "您目前已登入全家會員，是否要登出？", 
							"登出", new Handler(){
								@Override
								public void handleMessage(Message msg) {
									// The logout page signs the member out on the server; the
									// token is deleted when it closes, and the member page returns.
									myActivity.changeFragment(new LogoutFragment(new Handler() {
										@Override
										public void handleMessage(Message msg) {
											MyFamiDBHelper.getInstance().delToken();
										}
									}, SetupFragment.class));
								}
							}, "取消", null);
					
				}else{
					LoginFragment lf = new LoginFragment(null, SetupFragment.class, true);
					myActivity.changeFragment(lf);
				}
			}
		});
        
        // The on-screen back arrow follows the same path as backStep, so it goes from page two to
        // page one, or home from page one.
        showFrame.findViewById(R.id.setup_iv_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				backStep();
			}
		});
        ((TextView)showFrame.findViewById(R.id.setup_tv_version)).setText("目前版本 " + Config.versionName);
	}
	
	/**
	 * Only adds FLAG_SECURE and never clears it, so the window becomes capturable again only when
	 * the switch is turned on.
	 */
	@Override
	public void onStart() {
		super.onStart();
		setBindNo();
		if(MyFamiDBHelper.getInstance().isSecureMode()){
			myActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}
	}
	
	/**
	 * Builds the push-setting list and stores it under its layout id. onCreateView checks that
	 * key, so the list is added to page two only while the map has no entry for it.
	 */
	public View initPushView(){
		View pushView = createSubView(R.layout.fragment_setup_push);
		views.put(R.layout.fragment_setup_push, pushView);
		
		ListView pushLV = (ListView)pushView.findViewById(R.id.setup_lv_pushs);
		List<PushInfoBean> pushInfos = GCMHelper.getPushInfos();
		
		Util.addListViewSwingRightInAnim(pushLV, new PushAdapter(pushInfos));
		return pushView;
	}
	
	/**
	 * Returns a listener that sends the given push id's new on/off state together with this
	 * device's registration id.
	 */
	private CompoundButton.OnCheckedChangeListener genOnCheckedChangeListener(final String id){
		return new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				GCMHelper.sendEnableSwitch(GCMHelper.getRegistrationId(myActivity), id, isChecked);
			}
		};
	}
	
	/**
	 * When page one is visible this leaves to home, and otherwise it shows page one again. It
	 * returns true in both cases.
	 */
	@Override
	public boolean backStep() {
		View fsView = views.get(R.layout.fragment_setup);
		View psView = fsView.findViewById(R.id.setup_page1);
		if(psView.getVisibility() == View.VISIBLE)
			myActivity.goToHome();
		else{
			fsView.findViewById(R.id.setup_page1).setVisibility(View.VISIBLE);
			fsView.findViewById(R.id.setup_page2).setVisibility(View.GONE);
		}
		return true;
	}
	
	/**
	 * List adapter with one row per PushInfoBean, showing the push's name and a ToggleButton for
	 * it.
	 */
	class PushAdapter extends BaseAdapter{

		private List<PushInfoBean> pushs = GCMHelper.getPushInfos();
		
		public PushAdapter(List<PushInfoBean> pushs) {
			this.pushs = pushs;
		}
		
		@Override
		public int getCount() {
			// The row count is the list's size, so an empty list gives an empty ListView.
			return pushs.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder view;
			final PushInfoBean push = pushs.get(position);
			// A new row is inflated only when there is no recycled view. A recycled row reuses the
			// ViewHolder stored in its tag.
			if(convertView == null){
				view = new ViewHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.push_list_item, null);
				view.titleTV = ((TextView)convertView.findViewById(R.id.push_title));
				view.enableTB = ((ToggleButton)convertView.findViewById(R.id.push_switch));
				convertView.setTag(view);
			}else{
				view = (ViewHolder)convertView.getTag();
			}

			// The listener is replaced before setChecked runs. So if binding this row changes a
			// recycled toggle's state, the new listener fires and sends this row's id with the
			// isEnable value.
			view.enableTB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// The bean's checked field follows the toggle, and the new state is also sent
					// to the server.
					push.checked = isChecked;
					GCMHelper.sendEnableSwitch(GCMHelper.getRegistrationId(myActivity), push.id, isChecked);
				}
			});
			view.titleTV.setText(push.name);
			// The toggle's state is taken from GCMHelper.isEnable for the push id, not from the
			// bean's checked field.
			if(GCMHelper.isEnable(push.id)) view.enableTB.setChecked(true);
			else view.enableTB.setChecked(false);
			return convertView;
		}

		/**
		 * Holds the row's title and toggle so that recycled rows skip the findViewById calls.
		 */
		class ViewHolder {
            TextView titleTV;
            ToggleButton enableTB;
        }
	}
	
	@Override
	public void onResume() {
		// The bound-card row is refreshed before the base class's onResume runs.
		setBindNo();
		super.onResume();
	}
	
	/**
	 * Reads the P0038 parameter as JSON and shows the bound card in setup_ll_card_no. With
	 * CARDON_NAME "A" and NO_CARDON "123" the text is "A:123"; with only NO_CARDON it is "123".
	 */
	private void setBindNo() {
		String cardOn = MyFamiDBHelper.getInstance().getParamValue("P0038");
		String cardBind = "";
		// Any failure to parse, including a missing parameter, is swallowed and leaves cardBind
		// empty, which hides the row.
		try {
			JSONObject obj = new JSONObject(cardOn);
			if(obj.has("NO_CARDON") && !obj.getString("NO_CARDON").isEmpty()){
				if(obj.has("CARDON_NAME") && !obj.getString("CARDON_NAME").isEmpty()){
					cardBind = obj.getString("CARDON_NAME") + ":" + obj.getString("NO_CARDON");
				}else{
					cardBind = obj.getString("NO_CARDON");
				}
			}
		} catch (Exception e) {
		}
		
		// This does nothing when the fragment has no view yet or the row is not in it.
		if(getView() != null && getView().findViewById(R.id.setup_ll_card_no) != null){
			if(!cardBind.isEmpty()){
				getView().findViewById(R.id.setup_ll_card_no).setVisibility(View.VISIBLE);
				((TextView)getView().findViewById(R.id.setup_tv_card_no)).setText(cardBind);
			}else{
				getView().findViewById(R.id.setup_ll_card_no).setVisibility(View.GONE);
			}
		}
	}
	
	
	/**
	 * Replaces the screen with the stored message list plus a spacer footer. Its close button
	 * restores the cached fragment_setup view and refreshes the dot, since reading may have
	 * changed the unread count.
	 */
	private void showMessageBox() {
		final View mbv = LayoutInflater.from(myActivity).inflate(R.layout.message_box, null);
		ListView lv = (ListView)mbv.findViewById(R.id.message_box_lv_messages);
		MessageBoxAdapter mbAdapter = new MessageBoxAdapter(myActivity, MyFamiDBHelper.getInstance().getMessages());
		lv.setAdapter(mbAdapter);
		View footer = LayoutInflater.from(myActivity).inflate(R.layout.list_item_footer, null);
		AbsListView.LayoutParams param = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 
					AbsListView.LayoutParams.WRAP_CONTENT);
		// The density is multiplied before the cast, so a fractional density keeps its share:
		// 1.5 gives a 75 px footer and 2.75 gives 137 px.
		footer.setMinimumHeight((int)(Const.DENSITY * 50));
		// A footer added here sits below the last message inside the scrolling list.
		lv.addFooterView(footer);
		((ImageView)mbv.findViewById(R.id.message_box_iv_close)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				View fv = views.get(R.layout.fragment_setup);
				changeView(fv);
				setNotificationDot(fv);
			}
		});
		changeView(mbv);
	}
	
	/**
	 * Shows the fast-bind panel in place of the member page, with tiles that open the
	 * card-application page or card activation. The panel's close button restores the cached view
	 * and refreshes the dot.
	 */
	private void showFastBind(){
		final View fb = LayoutInflater.from(myActivity).inflate(R.layout.fast_bind, null);
		fb.findViewById(R.id.setup_ll_bind_card).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myActivity.logEvent("會員頁", "點擊各功能icon（卡片募卡）", MyFamiDBHelper.getInstance().getToken().isEmpty() ? "未登入" : "登入");
				Handler loginHandler = new Handler(){
					@Override
					public void handleMessage(Message msg) {
						LoginFragment lf = new LoginFragment(null, SetupFragment.class, true);
						myActivity.changeFragment(lf);
					}
				};
				Handler loginOkHandler = new Handler(){
					@Override
					public void handleMessage(Message msg) {
						Handler backHandler = new Handler(){
							@Override
							public void handleMessage(Message msg) {
								changeView(views.get(R.layout.fragment_setup));
							}
						};
						showFrame.removeAllViews();
						// The page is opened with "U", and the handler passed to the constructor
						// goes to home with goToHome.
						WebFragment wf = new WebFragment(AppIniHelper.getValue("P0032", "CATHAYBK"), 
								"U", "P0032", new Handler(){
									@Override
									public void handleMessage(Message msg) {
										myActivity.goToHome();
									}
								});
						wf.setAppid("P0032");
						myActivity.changeFragment(wf);
					}
				};
				loginCheck(loginOkHandler, loginHandler);
			}
		});
		fb.findViewById(R.id.setup_ll_open_card).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				myActivity.logEvent("會員頁", "點擊各功能icon（卡片啟用）", MyFamiDBHelper.getInstance().getToken().isEmpty() ? "未登入" : "登入");
				// The member page comes back first, so back from the wallet returns to it.
				changeView(views.get(R.layout.fragment_setup));
				FamiPayFragment fpf = new FamiPayFragment(12);
				fpf.setPassSend113(true);
				fpf.setAppid("P0032");
				myActivity.changeFragment(fpf);
			}
		});
		((ImageView)fb.findViewById(R.id.fast_bind_iv_close)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				View fsv = views.get(R.layout.fragment_setup);
				changeView(fsv);
				setNotificationDot(fsv);
			}
		});
		changeView(fb);
	}
	
	/**
	 * Shows the dot when queryNnreadCount is above zero and hides it with GONE at zero, looking it
	 * up inside whichever view it is given.
	 */
	private void setNotificationDot(View view){
		if(MyFamiDBHelper.getInstance().queryNnreadCount() > 0){
			view.findViewById(R.id.setup_iv_notification_dot).setVisibility(View.VISIBLE);
		}else{
			view.findViewById(R.id.setup_iv_notification_dot).setVisibility(View.GONE);
		}
	}
}
