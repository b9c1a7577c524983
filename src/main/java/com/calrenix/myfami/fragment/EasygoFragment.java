/*
 * Drives a three-screen flow inside one fragment: a grid of types, a list of items for the chosen
 * type, and a detail screen with a barcode or QR image and share buttons. The field step records
 * the current screen, and backStep walks it back by reusing the cached views of the earlier
 * screens. Item taps reach showDetail through the changeView handler, which also stores the tapped
 * list position so the list can scroll back to it. Screen brightness is raised on the detail
 * screen and restored on pause or when leaving it.
 */
package com.calrenix.myfami.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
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

import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import com.calrenix.myfami.R;
import com.calrenix.myfami.model.CommondyBean;
import com.calrenix.myfami.model.EasygoBean;
import com.calrenix.myfami.model.EasygoTypeBean;
import com.calrenix.myfami.model.ForeignCouponTypeBean;
import com.calrenix.myfami.ui.EasyGoAdapter;
import com.calrenix.myfami.util.EasygoHelper;
import com.calrenix.myfami.util.ForeignCouponHelper;
import com.calrenix.myfami.util.ImageFactory;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import tw.com.belnonex.InitApplication;
import tw.com.belnonex.util.Logger;
import tw.com.belnonex.util.Util;

public class EasygoFragment extends BasicFragment {
	private static final String TAG = "EasygoFragment";

	/**
	 * backStep reads and decrements this in one expression, so its switch sees the value from
	 * before the decrement.
	 */
	private int step = 1; // 1=選業者, 2=選商品, 3=顯示明細
	ListView commoditiesLV;
	/**
	 * List position of the last tapped item, taken from the message's arg1; backStep selects it
	 * again when leaving the detail screen. obtainMessage(0, eb) also leaves arg1 at 0.
	 */
	int selectPoint = 0;

	/**
	 * -1 until the detail screen is first shown, then 1 when showDetail could not raise brightness
	 * and 0 when it could.
	 */
	private int askBrightnessPermission = -1;
	/**
	 * Set in onPause and cleared at the end of onResume, so onResume can tell a return from a
	 * pause apart from the first resume.
	 */
	private boolean paused = false;

	/**
	 * When non-null, the fragment opens the detail screen for it at once, and Back goes home
	 * instead of stepping through the earlier screens.
	 */
	EasygoBean eb;
	
	public EasygoFragment() {
	}

	public EasygoFragment(EasygoBean eb) {
		this.eb = eb;
	}
	
	/**
	 * Expects a CommondyBean in obj and a list position in arg1; EasyGoAdapter is handed this
	 * handler, and onCreateView posts eb through it. showDetail runs before selectPoint is stored.
	 */
	Handler changeView = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			showDetail((CommondyBean) msg.obj);
			selectPoint = msg.arg1;
			super.handleMessage(msg);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = super.initView(inflater, container, savedInstanceState);
		if (eb != null) {
			// sendMessage queues the message, so showDetail runs on a later pass of the looper
			// rather than inside onCreateView.
			changeView.sendMessage(changeView.obtainMessage(0, eb));	
		} else {
			changeView(initStep1());
		}
		return rootView;
	}

	/**
	 * Caches one inflated view per layout id in views; with multi true it inflates a new view and
	 * replaces the cached one, so the step-2 and step-3 screens are rebuilt each time while step 1
	 * is reused. backStep relies on this cache holding the latest step-1 and step-2 views. Each
	 * call also sets the window to resize for the soft keyboard.
	 */
	private View createSubView(boolean multi, int resId) {
		if (multi || !views.containsKey(resId)) {
			View v = inflater.inflate(resId, container, false);
			views.put(resId, v);
		}
		myActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		return views.get(resId);
	}

	private View initStep1() {
		step = 1;
		View v = createSubView(false, R.layout.fragment_easygo_1);
		ListView mListView = (ListView) v.findViewById(R.id.easygo_lv_types);
		// Types come from ForeignCouponHelper when the app id is "P0039" and from EasygoHelper
		// otherwise; initStep2 casts to ForeignCouponTypeBean under the same test, so both sides
		// must agree.
		Util.addListViewSwingRightInAnim(mListView, new EasygoTypeAdapter("P0039".equals(getAppid()) ? ForeignCouponHelper.getTypes() : EasygoHelper.getTypes()));
		return v;
	}

	private View initStep2(EasygoTypeBean etb) {
		step = 2;
		EasyGoAdapter adapter = new EasyGoAdapter(this,"P0039".equals(getAppid()) ? ((ForeignCouponTypeBean)etb).coupons : etb.easygos, changeView);
		View v = createSubView(true, R.layout.fragment_easygo_2);
		// Keeps the most recent step-2 list so backStep can restore its scroll position.
		commoditiesLV = (ListView) v.findViewById(R.id.prepaid_lv_commodities);
		Util.addListViewSwingRightInAnim(commoditiesLV, adapter);
		return v;
	}
	
	/**
	 * Lays the types out three per row: each row view has three fixed slots, whose ids are listed
	 * in images, titles and items, filled in list order.
	 */
	class EasygoTypeAdapter extends BaseAdapter {

		private int[] images = { R.id.prepaid_iv_type01, R.id.prepaid_iv_type02,
				R.id.prepaid_iv_type03 };
		private int[] titles = { R.id.prepaid_tv_type01, R.id.prepaid_tv_type02,
				R.id.prepaid_tv_type03 };
		private int[] items = { R.id.prepaid_ll_type01, R.id.prepaid_ll_type02,
				R.id.prepaid_ll_type03};
		List list = new LinkedList();

		public EasygoTypeAdapter(List types) {
			this.list = types;
		}

		@Override
		public int getCount() {
			// Row count rounds up: 7 types give 7/3 = 2 full rows plus 1 for the remainder, so 3
			// rows; an empty list gives 0 rows.
			return list.size() / 3 + (list.size() % 3 > 0 ? 1 : 0);
		}

		@Override
		public Object getItem(int position) {
			// A row stands for up to three beans, so no single item is returned.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup viewGroup) {

			// A new row is inflated on every call and the recycled view is not used, so no slot
			// content carries over from an earlier binding.
			View v = LayoutInflater.from(myActivity).inflate(
					R.layout.prepaid_list_type_item, null);

			for (int i = 0; i < 3; i++) {
				// Stops at the end of the list: with 7 types, row 2 fills only slot 0 (index 6),
				// and slots 1 and 2 keep the layout's defaults.
				if ((position * 3) + i >= list.size()) {
					break;
				}
				final EasygoTypeBean eb = (EasygoTypeBean) list.get((position * 3)
						+ i);
				

				final TextView tv = (TextView) v.findViewById(titles[i]);
				final ImageView iv = (ImageView) v.findViewById(images[i]);
				final LinearLayout ll = (LinearLayout)v.findViewById(items[i]);
				
				// Title, visibility and bitmap are set only when the icon load reports back
				// through this handler; an error there is logged and leaves the slot as it was.
				ImageFactory.getInstance().loadUrlPic(eb.iconUrl, new Handler() {
					@Override
					public void handleMessage(Message msg) {
						try {
							tv.setText(eb.name);
							iv.setVisibility(View.VISIBLE);
							iv.setImageBitmap((Bitmap)msg.obj);
							iv.invalidate();
						} catch (Exception e) {
							Logger.log(Log.ERROR, TAG, "load pic fail, exception => ",e.toString());
						}
					}
				});

				ll.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Each tap builds a new step-2 screen for the tapped type.
						changeView(initStep2(eb));
					}
				});
				
			}

			return v;
		}
		
	};
	
	/**
	 * Builds a new step-3 view, shows each share icon only when its package has a launcher
	 * activity, raises brightness, fills the view through the two-argument initStep2 and swaps it
	 * in.
	 */
	public void showDetail(final CommondyBean cb) {
		step = 3;

		Logger.log(1, TAG, "show detail:"+cb.sn);
		Logger.log(1, TAG, "show name:"+cb.name);

		final View v = createSubView(true, R.layout.fragment_easygo_3);
		v.setFocusableInTouchMode(true);
		v.requestFocus();

		// check whether device has LINE or Facebook installed.
		PackageManager pm = myActivity.getPackageManager();
		// Querying launcher activities lists the installed apps that have a launcher entry; a
		// matching package name makes its icon visible, and otherwise each icon keeps its layout
		// visibility.
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> apps = pm.queryIntentActivities(mainIntent, 0);

		for (ResolveInfo app : apps) {
			if ("jp.naver.line.android".equals(app.activityInfo.applicationInfo.packageName)) {
				v.findViewById(R.id.prepaid_iv_line).setVisibility(View.VISIBLE);
			} else if ("com.facebook.katana".equals(app.activityInfo.applicationInfo.packageName)) {
				v.findViewById(R.id.prepaid_iv_fb).setVisibility(View.VISIBLE);
			}
		}

		// A false result from setHighBrightness is recorded as 1.
		askBrightnessPermission = !setHighBrightness() ? 1:0;

		changeView(initStep2(v, cb));
	}

	/**
	 * Fills the detail view v with commondy's data and wires both share buttons, then returns v
	 * unchanged for showDetail to display.
	 */
	private View initStep2(final View v, final CommondyBean commondy) {
		final ImageView tmpImgIV;

		// For "P0039" the image is loaded from a URL: the QR image when qrcodeUrl is not blank,
		// otherwise the barcode image, each into its own ImageView. The other branch draws a
		// barcode locally from commondy.barcode.
		if ("P0039".equals(getAppid())) {
			String url = null;

			if (!Util.isBlank(commondy.qrcodeUrl)) {
				url = commondy.qrcodeUrl;
				tmpImgIV = (ImageView) v.findViewById(R.id.prepaid_iv_qrcode);
			} else {
				url = commondy.barcodeUrl;
				tmpImgIV = (ImageView) v.findViewById(R.id.prepaid_iv_barcode);
			}

			ImageFactory.getInstance().loadUrlPic(url, new Handler() {
				@Override
				public void handleMessage(Message msg) {
					try {
						tmpImgIV.setVisibility(View.VISIBLE);
						tmpImgIV.setImageBitmap((Bitmap)msg.obj);
						tmpImgIV.invalidate();
					} catch (Exception e) {
						Logger.log(Log.ERROR, TAG, "load pic fail, exception => ",e.toString());
					}
				}
			});
			((TextView) v.findViewById(R.id.prepaid_tv_title1)).setText(getAppName());

		} else {
			((ImageView) v.findViewById(R.id.prepaid_iv_barcode)).setImageBitmap(Util.genBarcode(commondy.barcode));
			// The barcode number is shown as text only on the locally drawn branch.
			TextView tv = (TextView) v.findViewById(R.id.prepaid_tv_barcodeNumber);
			tv.setText(commondy.barcode);
			tv.setVisibility(View.VISIBLE);
			((ImageView) v.findViewById(R.id.prepaid_iv_barcode)).setVisibility(View.VISIBLE);
		}

		((TextView) v.findViewById(R.id.prepaid_tv_title)).setText(commondy.name);
		((TextView) v.findViewById(R.id.prepaid_tv_dt)).setText(Util.toChtDate(commondy.bDT)+"-"+Util.toChtDate(commondy.eDT));
		((TextView) v.findViewById(R.id.prepaid_tv_place)).setText(commondy.place);
		((TextView) v.findViewById(R.id.prepaid_tv_amt)).setText("$ "+commondy.amt);
		((TextView) v.findViewById(R.id.prepaid_tv_content)).setText(commondy.content.replaceAll("\\^", "\n"));

		((ImageView) v.findViewById(R.id.prepaid_iv_line)).setOnClickListener(new View.OnClickListener() {
			// Shares the name and content as plain text to the package set on the intent, with '^'
			// turned into line breaks as on the detail screen. pauseRestart follows the start, and
			// any failure, such as the package being absent, is only logged.
			public void onClick(View view) {
				try {
					Intent shareIntent = ShareCompat.IntentBuilder.from(myActivity).setType("text/plain")
							.setText(commondy.name + "\n" + commondy.content.replaceAll("\\^", "\n")).getIntent().setPackage("jp.naver.line.android");
					myActivity.startActivity(shareIntent);
					myActivity.pauseRestart();
				} catch (Exception e) {
					Log.e(TAG, "share to line fail, exception => " + e.toString());
				}
			}
		});

		((ImageView) v.findViewById(R.id.prepaid_iv_fb)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				File fbImageFile = null;
				try {
					// createShareImage renders the icon and text to a JPEG and returns its path;
					// FileProvider turns the file into a content URI under the authority given,
					// and the read-grant flag lets the receiving app open it.
					fbImageFile = new File(createShareImage(commondy.iconUrl, commondy.name + "\n" + commondy.content.replaceAll("\\^", "\n")));
					Intent whatsappIntent = new Intent();
					whatsappIntent.setAction(Intent.ACTION_SEND);
					whatsappIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(
							myActivity,
							"com.calrenix.myfami.provider", fbImageFile));

					whatsappIntent.setType("image/jpeg");
					whatsappIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					whatsappIntent.setPackage("com.facebook.katana");
					myActivity.startActivity(whatsappIntent);
					myActivity.pauseRestart();
				} catch (Exception e) {
					Log.e(TAG, "share to facebook fail, exception => " + e.toString());
				} finally {
					if (null != fbImageFile) {
						// deleteOnExit only marks the file for removal when the VM exits, so the
						// receiving app can still read it after this handler returns.
						fbImageFile.deleteOnExit();
					}
				}

			}
		});

		return v;
	}
	
	/**
	 * Draws a white canvas twice the icon's width, puts the icon on the left and the text on the
	 * right, and wraps lines at a fixed character count. Saves the result as a JPEG named by the
	 * current time in milliseconds and returns the string from Util.saveFile, which the caller
	 * uses as a path.
	 */
	private String createShareImage(String iconUrl, String txt) {
		final int FONTSIZE = 16;
		final int SPACE = 18;
		
		Bitmap tmpBmp = 
			ImageFactory.getInstance().getLocalImage(iconUrl);

		Bitmap destBmp = Bitmap.createBitmap(
				tmpBmp.getWidth()*2, tmpBmp.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(destBmp);
		Paint paint = new Paint();
		canvas.drawColor(Color.WHITE);
		canvas.drawBitmap(tmpBmp, 0, 0, null);
		paint.setTextSize(FONTSIZE);
		paint.setColor(Color.BLACK);

		BufferedReader br = new BufferedReader(new StringReader(txt));
		// Text starts 5 px to the right of the icon.
		int start = tmpBmp.getWidth()+5;
		// Characters per line, assuming each is about FONTSIZE px wide: a 170 px icon gives
		// (170-10)/16 = 10.
		int width = (tmpBmp.getWidth()-10)/FONTSIZE;
		// Baseline of the first line; each drawn line moves it down SPACE (18) px.
		int height = 20;
		String str = null;
		
		try {
			while ((str = br.readLine())!=null) {
				// With width 10, a 25-character line is drawn as 10, 10 and 5 characters at
				// baselines 20, 38 and 56.
				while (str.length()>width) {
					canvas.drawText(str.substring(0, width),start, height, paint);
					str = str.substring(width);
					height += SPACE;
				}
				canvas.drawText(str,start, height, paint);
				height += SPACE;
			}
		} catch (IOException e) {
		}
		
		canvas.save();
		canvas.restore();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		// Quality 100 is the highest JPEG setting.
		destBmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		
		return Util.saveFile(new Date().getTime()+".jpeg", 
				new ByteArrayInputStream(baos.toByteArray()));
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public void onPause() {
		// Brightness is restored on every pause, whatever the step.
		paused = true;
		restoreBrightness();
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// Brightness is raised again only when returning from a pause onto the detail screen, and
		// from API 23 (M) on only if the app may write system settings.
		if (paused && step == 3) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (Settings.System.canWrite(InitApplication.getInstance()
						.getApplicationContext())) {
					setHighBrightness();
				}
			} else { // Android SDK < 23
				setHighBrightness();
			}
		}
		paused = false;
	}

	@Override
	public boolean backStep() {		
		myActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		if (eb != null) {
			myActivity.goToHome();
			return true;
		}
		
		// Post-decrement: step 3 shows the cached list and leaves step at 2, step 2 shows the type
		// grid, and step 1 goes home, leaving step at 0.
		switch (step--) {
		case 3:
			// Restores the tapped item's list position before the cached step-2 view is shown.
			commoditiesLV.setSelection(selectPoint);
			changeView(views.get(R.layout.fragment_easygo_2));
			restoreBrightness();
			break;
		case 2:
			changeView(views.get(R.layout.fragment_easygo_1));
			break;
		default:
			myActivity.goToHome();
		}
		return true;
	}
}
