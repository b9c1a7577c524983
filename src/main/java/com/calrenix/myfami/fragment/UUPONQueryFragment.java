/*
 * Shows a web login page for UUPON points, then queries and displays the points balance. onStart
 * checks the login only at step 1; on success it loads the login URL with the token into the web
 * view, and on failure it goes home and opens the login fragment. A back press at step 1, or
 * close() without a stored error, starts the points request on a background thread. That request
 * sums two XML point fields and shows the formatted total, and from step 2 a back press leaves the
 * screen.
 */
package com.calrenix.myfami.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrenix.myfami.R;
import com.calrenix.myfami.db.MyFamiDBHelper;
import com.calrenix.myfami.model.AppIniHelper;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import tw.com.belnonex.util.ResponseBean;
import tw.com.belnonex.util.Util;

/**
 * UUPON點數查詢
 *
 */
public class UUPONQueryFragment extends WebFragment {
    private static final String TAG = "UUPONQueryFragment";
	private int step = 1;
	/**
	 * Groups thousands, so 1234567 is shown as "1,234,567".
	 */
	private DecimalFormat numFormatter = new DecimalFormat("#,###,###");

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		permissionCode = 210;
    	
    	View v = super.initView(inflater, container, savedInstanceState);
    	dismissLoading();
    	testFlag = "1".equals(AppIniHelper.getValue(getAppid(), "VER"));
        timeoutBack2Home = true;
        return v;
    }

	@Override
	public void onStart() {
		super.onStart();
		// Only step 1 checks the login, so returning to this fragment after the points query does
		// not reload the login page.
		if(step !=1) return;
		
		//check token log in
		if(checkNetwork()){
			Handler successHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// Posts to a new handler on the same looper, so goStep1Page runs on a later
					// message rather than inside this callback.
					new Handler(){
						@Override
						public void handleMessage(Message msg) {
							goStep1Page();
						}
					}.sendEmptyMessage(0);
				}
			};

			Handler failedHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					myActivity.goToHome();
		            LoginFragment f = new LoginFragment();
		            myActivity.changeFragment(f, 0);
				}
			};	
		
			loginCheck(successHandler, failedHandler);
		}
	}
	
	
	private void goStep1Page() {
		String loginUrl = AppIniHelper.getValue(getAppid(), "UUPON_LOGIN");
		String token = MyFamiDBHelper.getInstance().getToken();
		// Spaces in the token become %20 before the token fills the {1} placeholder in the
		// configured URL.
		loginUrl = loginUrl.replace("{1}", token.replaceAll(" ", "%20"));
		
		View tmpView = getWebView();
		WebView wv = (WebView)tmpView.findViewById(R.id.webView);
		wv.loadUrl(loginUrl);
		changeView(tmpView);
	}
	
	private void goStep2Page() {
		// Set before the request so that a later back press leaves instead of querying again.
		step = 2;
		showLoading();
        new Thread() {
            public void run() {
    			Map<String, String> parms = new HashMap<>();
    			parms.put("KAIIN_NO", getTempValue("UUPON_MEMBERNO"));
    			parms.put("TUKA_ID", "01");
    			parms.put("KMT3G_ID", "23060248");
    			parms.put("KMT2G_ID", "23060248");
    			parms.put("KMTG_ID", "23060248");
    			parms.put("KMT_ID", AppIniHelper.getValue(getAppid(), "NO_STORE"));
    			
    			final ResponseBean rb = Util.getWebContent(2, AppIniHelper.getValue(getAppid(), "UUPON_POINT") , parms);
    			dismissLoading();
    			
    			//動作失敗
				if (rb.getStatusCode() != 200) {
					showErrorMessage(rb);
					myActivity.backView();
					return;
				}
    			
				try {
					String result = rb.getContent();
					// The query counts as successful only when SYORI_STS is "000".
					if (!"000".equals(Util.getXMLValue(result, "SYORI_STS"))) {
				        showAlertMsg("點數查詢失敗");
				        
				        myActivity.backView();
			        return;
		        	}
					
					int point = 0;
					int tempPoint = 0;
					// A parse failure keeps the zero defaults: if ZNDK is "120" and KIKAN_ZNDK
					// cannot be parsed, the total shown is 120; if ZNDK fails, both stay 0.
					try {
						point = Integer.parseInt(Util.getXMLValue(result, "ZNDK"));
						tempPoint = Integer.parseInt(Util.getXMLValue(result, "KIKAN_ZNDK"));
					}catch(Exception e) {}
					final int p = point+tempPoint;
					// This code runs on the worker thread, so the result view is built on the UI
					// thread.
					myActivity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
					    	
					    	//顯示查詢結果/Menu
					    	View tmpView = createSubView(R.layout.fragment_uupon_q_1);
					    	TextView pointView = (TextView)tmpView.findViewById(R.id.uupon_tv_point);
					    	rb.getMessage();
					        pointView.setText(numFormatter.format(p));
					        
					        ((ImageView)tmpView.findViewById(R.id.uupon_iv_ok)).setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									// At step 2 this leaves the screen.
									backStep();
								}
							});
					        changeView(tmpView);
						}
					});
				} catch (Exception e) {

					showAlertMsg("執行異常，請重新操作！");
				} 
            }
    	}.start();
	}
	
	@Override
	public boolean backStep() {
		// At step 1, back runs the points query instead of leaving. It acted, so it returns true.
		switch(step) {
		case 1:
			//back check data
			goStep2Page();
			break;
		case 2:
			myActivity.backView();
			break;
		default:
			myActivity.backView();
			break;
		}
		return true;
	}

	@Override
	public void close() {
    	// A non-empty stored error is shown and ends the screen; otherwise closing runs the points
    	// query.
    	String errorMsg = getTempValue("UUPON_ERR_MSG");
		if(errorMsg!=null && !errorMsg.isEmpty()) {
			showAlertMsg(errorMsg);
			myActivity.backView();
		}else {
			goStep2Page();
		}
	}	
}
