/*
 * Runs a prepaid purchase flow inside one fragment. A terms screen shows until the clause is
 * accepted, then a grid of product types, then a grid of vendors for the chosen type, then a
 * product list where quantities are set and one item at a time is posted to the bill service. The
 * field step records which screen is showing, and backStep reads it to choose the previous one.
 * Screens come from createSubView, which caches views by layout id so that backStep can show
 * earlier screens again. Quantities live on the shared PrepaidBean objects, and the network post
 * runs on a background thread.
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
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calrenix.myfami.R;
import com.calrenix.myfami.db.MyFamiDBHelper;
import com.calrenix.myfami.model.AppIniHelper;
import com.calrenix.myfami.model.PrepaidBean;
import com.calrenix.myfami.model.PrepaidTypeBean;
import com.calrenix.myfami.model.PrepaidVenTypeBean;
import com.calrenix.myfami.util.ClauseHelper;
import com.calrenix.myfami.util.ImageFactory;
import com.calrenix.myfami.util.PrepaidsHelper;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.belnonex.util.Logger;
import tw.com.belnonex.util.ResponseBean;
import tw.com.belnonex.util.Util;

/**
 * 代收
 * 
 */
public class PrepaidFragment extends BasicFragment {
	private static final String TAG = "PrepaidFragment";
	/**
	 * Current screen: 1 while the terms screen shows, then 2, 3 or 4 as set by initStep2,
	 * initStep3 and initStep4. backStep reads it and then lowers it by one.
	 */
	private int step = 1;
	/**
	 * Total label of the step-4 screen. It is reassigned by each initStep4, so changeTotal writes
	 * to the most recently built list screen.
	 */
	private TextView totalTV;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.initView(inflater, container, savedInstanceState);
		
		// Runs when the terms screen reports acceptance and switches to the type grid.
		Handler handler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				changeView(initStep2());
				super.handleMessage(msg);
			}
			
		};
		// Skips the terms screen when ClauseHelper already records a pass for this app id.
		changeView( ClauseHelper.checkPass(getAppid()) ? initStep2() : getClauseView("prepaid_clause", handler));
		return view;
	}

	@Override
	public void onStart() {
		if (checkNetwork())
			loginCheck(null, goLoginHandler);
		super.onStart();
	}

	/**
	 * 建構subview
	 * 
	 * @param isOverwrite
	 * @param layoutid
	 * @return
	 */
	private View createSubView(boolean isOverwrite, int layoutid) {
		// With isOverwrite false a cached view is reused, so step 2 keeps one view object across
		// visits. Steps 3 and 4 pass true, so each visit inflates a fresh view and replaces the
		// cached entry that backStep later shows.
		if (isOverwrite || !views.containsKey(layoutid)) {
			View subView = inflater.inflate(layoutid, container, false);
			views.put(layoutid, subView);
		}
		myActivity.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		return views.get(layoutid);
	}

	/**
	 * 產品類別清單
	 * 
	 * @return
	 */
	private View initStep2() {
		step = 2;
		View view = createSubView(false, R.layout.fragment_prepaid_2);
		ListView listview = (ListView) view.findViewById(R.id.prepaid_lv_type);
		// A new adapter is attached even when the cached view is reused, so the type list is read
		// from PrepaidsHelper again on every visit.
		Util.addListViewSwingRightInAnim(listview, new PrepaidTypeAdapter(PrepaidsHelper.getTypes()));
		return view;
	}

	/**
	 * 公司別類別
	 * 
	 * @return
	 */
	private View initStep3(PrepaidTypeBean bean) {
		step = 3;
		View view = createSubView(true, R.layout.fragment_prepaid_3);
		ListView listview = (ListView) view.findViewById(R.id.prepaid_lv_ventype);
		// The type bean travels with the vendor adapter so it can be handed on to initStep4, which
		// uses its name as the title and its ids in the bill request.
		Util.addListViewSwingRightInAnim(listview, new PrepaidVenTypeAdapter(bean, bean.venTypes));
		TextView textview = (TextView) view.findViewById(R.id.prepaid_tv_title);
		textview.setText(bean.name);
		return view;
	}
	
	/**
	 * 建構product詳細清單
	 * @param typeBean
	 * @param prepaids
	 * @return
	 */
	private View initStep4(final PrepaidTypeBean typeBean, List<PrepaidBean> prepaids){
		step = 4;
		View view = createSubView(true, R.layout.fragment_prepaid_4);
		TextView title = (TextView) view.findViewById(R.id.prepaid_tv_title);
		title.setText(typeBean.name);
		
		ListView listview = (ListView) view.findViewById(R.id.prepaid_lv_prepaid);
		PrepaidAdapter adapter = new PrepaidAdapter(typeBean, prepaids);
		Util.addListViewSwingRightInAnim(listview, adapter);
		
		totalTV = (TextView) view.findViewById(R.id.prepaid_tv_total);
		totalTV.setTag(0);
		ImageView shopping = (ImageView) view.findViewById(R.id.prepaid_iv_goshopping);
		shopping.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Returns to the type grid and sets step to 2, so a later back press leaves the
				// fragment instead of coming back to this list.
				changeView(initStep2());
				
			}
		});
		ImageView checkbill = (ImageView) view.findViewById(R.id.prepaid_iv_check_bill);
		checkbill.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				myActivity.goToBill();
			}
		});
		
		// Quantities are zeroed after the adapter is attached, but rows are drawn later, so every
		// row shows 0 each time the list opens.
		for (PrepaidBean p : prepaids)
			p.size = 0; 
		return view;
	}

	@Override
	public boolean backStep() {
		myActivity.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// The switch uses the post-decrement value: the case is the screen now showing, and step
		// ends one lower. For example, from step 4 the cached step-3 view is shown and step
		// becomes 3. Steps 1 and 2 leave through the activity instead.
		switch (step--) {
		case 1:// 功能選單
			myActivity.backView();
			break;
		case 2:
			myActivity.backView();
			break;
		case 3:
			changeView(views.get(R.layout.fragment_prepaid_2));
			break;
		case 4:
			changeView(views.get(R.layout.fragment_prepaid_3));
			break;
		default:
			changeView(views.get(R.layout.fragment_prepaid_1));
			break;
		}
		return true;
	}

	/**
	 * 數量變化
	 * 
	 * @param amount
	 * @param bean
	 * @param view
	 * @param list
	 */
	private synchronized void changeSize(int amount, PrepaidBean bean,
			TextView view, List<PrepaidBean> list) {
		// Keeps the quantity within 0 to 9: a decrease needs a positive size and an increase needs
		// a size below 9. Only the sign of amount is checked, so clear can pass -size in a single
		// call. With a size of 0 nothing changes.
		if( (amount < 0 && bean.size > 0) 
				|| (amount > 0 && bean.size < 9)){
			bean.size += amount;
			view.setText(String.valueOf(bean.size));
		}
		// The total is recomputed even when the change was rejected.
		changeTotal(list);
	}

	/**
	 * 總數變化
	 * @param list
	 */
	private void changeTotal(List<PrepaidBean> list) {
		int total = 0;
		for (PrepaidBean bean : list) {
			// amt is a numeric string. For example, amounts "100" with size 2 and "300" with size
			// 1 give a total of 500. A non-numeric amt makes parseInt throw NumberFormatException.
			total += Integer.parseInt(bean.amt) * bean.size;
		}
		totalTV.setText("" + total);
	}
	
	/**
	 * Posts one product and its chosen quantity to the bill-stock URL taken from AppIniHelper,
	 * then reports the outcome. The loading indicator is shown before the thread starts and
	 * dismissed once the response returns.
	 */
	private void execQuery(final PrepaidTypeBean typeBean, final PrepaidBean pb){
		showLoading();
		Thread thread = new Thread() {
			@Override
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				Map<String, Object> bodyMap = new HashMap<String, Object>();
				bodyMap.put("APP_ID", getAppid());
				bodyMap.put("TOKEN", MyFamiDBHelper.getInstance().getToken());
				bodyMap.put("MMK_ID", typeBean.mmkId);
				bodyMap.put("TYPE_ID", typeBean.id);
				bodyMap.put("TYPE_NAME", typeBean.name);
				bodyMap.put("FM_CODE", pb.fmcode);
				bodyMap.put("FM_NAME", pb.name);
				bodyMap.put("FM_QTY", pb.size);
				bodyMap.put("FM_PRICE", pb.amt);
				bodyMap.put("BARCODE", pb.barcode);
				try {
					String jsonStr = Util.bean2JSONStr(bodyMap);
					// The body map is turned into JSON, Base64-encoded and sent as the single
					// json_info parameter.
					params.put("json_info", Util.string2Base64(jsonStr));
				} catch (JSONException e) {
					Log.e(TAG, "parse bean 2 jsonStr fail, exception => " + e.toString());
				}
				
				// 2: POST request
				ResponseBean responseBean = Util.getWebContent(
						2, 
						AppIniHelper.getValue(getAppid(), "FAMI_BILL_STOCK"), 
						params);
				dismissLoading();
				if (200 == responseBean.getStatusCode()) {
					String message = responseBean.getMessage();
					Log.i(TAG, "FM_CODE" + pb.fmcode + ", result:" + responseBean);
					try {
						JSONObject json = new JSONObject(
								responseBean.getContent());
						String result = Util.getJSONValue(json, "STATUS");
						// A STATUS of "S" means success; any other status shows the server's
						// STATUS_DESC. If the content is not valid JSON, message keeps the
						// response's own message.
						if ("S".equals(result)) {
							message = "加入便利帳單儲存成功";
						}else{
							message = Util.getJSONValue(json, "STATUS_DESC");
						}
					} catch (JSONException e) {
						Log.e(TAG, "parse result fail, exception => "
								+ e.toString());
					}
					showMsg(message);
				} else if (9999 == responseBean.getStatusCode()) {
					showAlertMsg("查詢失敗，請稍候重試");
				} else if (9998 == responseBean.getStatusCode()) {
					showAlertMsg("通訊逾時");
				}
			}
		};
		thread.start();
	}

	/**
	 * 預付卡item
	 * 
	 * 
	 */
	class PrepaidAdapter extends BaseAdapter {
		/**
		 * Holds the same list that was passed to initStep4, so changeTotal sums the sizes that
		 * this adapter's rows change.
		 */
		List<PrepaidBean> list = new LinkedList<PrepaidBean>();
		PrepaidTypeBean typeBean;

		public PrepaidAdapter(PrepaidTypeBean typeBean, List<PrepaidBean> list) {
			this.typeBean = typeBean;
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is not reused, so each row's
			// listeners capture that row's own bean and size label.
			View view = LayoutInflater.from(myActivity).inflate(
					R.layout.prepaid_list_item, null);
			final PrepaidBean pb = list.get(position);
			final TextView tv = (TextView) view
					.findViewById(R.id.prepaid_tv_title);
			final ImageView image = (ImageView) view
					.findViewById(R.id.prepaid_iv_image);
			// The icon arrives later through the handler, and the image is made visible only at
			// that point.
			ImageFactory.getInstance().loadUrlPic(pb.iconUrl, new Handler() {

				@Override
				public void handleMessage(Message msg) {
					try {
						image.setVisibility(View.VISIBLE);
						image.setImageBitmap((Bitmap) msg.obj);
						image.invalidate();
					} catch (Exception e) {
						Logger.log(Log.ERROR, TAG, "load pic fail, exception => ",
								e.toString());
					}
				}
			});
			tv.setText(pb.name + " $" + pb.amt + "元");
			final TextView sizeTV = (TextView) view
					.findViewById(R.id.prepaid_tv_size);
			sizeTV.setTag(pb.amt);
			sizeTV.setText("" + pb.size); // 購買數量

			ImageView minus = (ImageView) view
					.findViewById(R.id.prepaid_iv_minus);
			minus.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// The Thread object serves only as a Runnable for runOnUiThread and is never
					// started, so changeSize runs on the UI thread.
					myActivity.runOnUiThread(new Thread() {
						public void run() {
							changeSize(-1, pb, sizeTV, list);
						}
					});
				}
			});
			ImageView plus = (ImageView) view.findViewById(R.id.prepaid_iv_plus);
			plus.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					myActivity.runOnUiThread(new Thread() {
						public void run() {
							changeSize(1, pb, sizeTV, list);
						}
					});
				}
			});
			ImageView addBill = (ImageView) view.findViewById(R.id.prepaid_iv_addbill);
			addBill.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(!Util.hasNetwork()){
						showAlertMsg(R.string.dialog_msg_noNetwork);
					}else{
						// The tag set at the end of getView is this row's bean, so this reads the
						// same object as pb.
						PrepaidBean pBean = (PrepaidBean) v.getTag();
						// A zero quantity is rejected before any request is made.
						if (pBean.size == 0) 
							showAlertMsg(R.string.dialog_msg_is_zero);
						else
							execQuery(typeBean, pBean);
					}
				}
			});
			ImageView clear = (ImageView) view.findViewById(R.id.prepaid_iv_clear);
			clear.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Passing the negated size brings the quantity to 0 in one call.
					changeSize(pb.size * -1, pb, sizeTV, list);
				}
			});
			addBill.setTag(pb);
			return view;
		}
	}

	/**
	 * 公司別選單
	 */
	class PrepaidVenTypeAdapter extends BaseAdapter {
		List<PrepaidVenTypeBean> list = new LinkedList<PrepaidVenTypeBean>();
		PrepaidTypeBean typeBean;
		private int[] images = new int[] { R.id.prepaid_iv_type01,
				R.id.prepaid_iv_type02, R.id.prepaid_iv_type03 };

		public PrepaidVenTypeAdapter(PrepaidTypeBean typeBean,
				List<PrepaidVenTypeBean> list) {
			this.typeBean = typeBean;
			this.list = list;
		}

		@Override
		public int getCount() {
			// Shows three vendors per row, rounded up. For example, 7 vendors give 2 + 1 = 3 rows,
			// and the last row holds one vendor.
			return list.size() / 3 + (list.size() % 3 > 0 ? 1 : 0);
		}

		@Override
		public Object getItem(int position) {
			// Each row holds up to three beans, so there is no single item to return.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = LayoutInflater.from(myActivity).inflate(
					R.layout.prepaid_list_ventype_item, null);
			for (int i = 0; i < 3; i++) {// 列
				int idx = position * 3 + i;
				// Stops at the end of the list and leaves the remaining slots of the last row as
				// inflated.
				if (idx >= list.size())
					break;
				final PrepaidVenTypeBean pb = list.get(idx);
				final ImageView image = (ImageView) view.findViewById(images[i]);
				ImageFactory.getInstance().loadUrlPic(pb.iconUrl, new Handler() {

					@Override
					public void handleMessage(Message msg) {
						try {
							image.setVisibility(View.VISIBLE);
							image.setImageBitmap((Bitmap) msg.obj);
							image.invalidate();
							// The click listener is set only inside the icon callback, so a vendor
							// opens its product list only after its icon has loaded.
							image.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									changeView(initStep4(typeBean, pb.prepaids));
								}
							});
						} catch (Exception e) {
							Logger.log(Log.ERROR, TAG,
									"load pic fail, exception => ", e.toString());
						}
					}
				});
			}
			return view;
		}
	}

	/**
	 * 產品別選單
	 * 
	 * 
	 */
	class PrepaidTypeAdapter extends BaseAdapter {
		List<PrepaidTypeBean> list = new LinkedList<PrepaidTypeBean>();

		private int[] images = new int[] { R.id.prepaid_iv_type01,
				R.id.prepaid_iv_type02, R.id.prepaid_iv_type03 };
		private int[] titles = new int[] { R.id.prepaid_tv_type01,
				R.id.prepaid_tv_type02, R.id.prepaid_tv_type03 };
		private int[] items = new int[]{R.id.prepaid_ll_type01,
				R.id.prepaid_ll_type02, R.id.prepaid_ll_type03};

		public PrepaidTypeAdapter(List<PrepaidTypeBean> list) {
			this.list = list;
		}

		@Override
		public int getCount() {
			// Uses the same three-per-row rounding as the vendor grid.
			return list.size() / 3 + (list.size() % 3 > 0 ? 1 : 0);
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = LayoutInflater.from(myActivity).inflate(
					R.layout.prepaid_list_type_item, null);
			for (int i = 0; i < 3; i++) {// 列
				int idx = position * 3 + i;
				if (idx >= list.size())
					break;
				final PrepaidTypeBean pb = list.get(idx);
				final TextView title = (TextView) view.findViewById(titles[i]);
				final ImageView image = (ImageView) view.findViewById(images[i]);
				final LinearLayout item = (LinearLayout) view.findViewById(items[i]);
				ImageFactory.getInstance().loadUrlPic(pb.iconUrl, new Handler() {

					@Override
					public void handleMessage(Message msg) {
						try {
							// The type name is filled in together with the icon, only when the
							// image arrives.
							title.setText(pb.name);
							image.setVisibility(View.VISIBLE);
							image.setImageBitmap((Bitmap) msg.obj);
							image.invalidate();
						} catch (Exception e) {
							Logger.log(Log.ERROR, TAG,
									"load pic fail, exception => ", e.toString());
						}
					}
				});
				// Unlike the vendor grid, the click listener is set at once on the slot's layout
				// rather than inside the icon callback.
				item.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						changeView(initStep3(pb));
					}
				});
			}
			return view;
		}
	}
}
