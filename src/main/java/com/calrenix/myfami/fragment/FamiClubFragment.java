/*
 * Shows the member's code as a CODE_128 barcode with its text below, at raised screen brightness,
 * and sends the user home when the page resumes after a pause. askPermission lets one such resume
 * pass when raising the brightness failed.
 */
package com.calrenix.myfami.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.calrenix.myfami.R;
import com.calrenix.myfami.db.MyFamiDBHelper;

import tw.com.belnonex.util.Util;

public class FamiClubFragment extends BasicFragment {
	
	private boolean paused = false;
	/**
	 * 0 when brightness was raised, 1 when not; onResume moves 1 to 2 and 2 to 3. With a failed
	 * raise, the first resume (no pause) moves 1 to 2, the next resume after a pause stays and
	 * moves 2 to 3, and any later one goes home.
	 */
	private int askPermission = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = super.initView(inflater, container, savedInstanceState);

		View v = createSubView(R.layout.fragment_famiclub_barcode);
		changeView(v);	
		
		String barcodeString = MyFamiDBHelper.getInstance().getCode();
		ImageView imageView = (ImageView)v.findViewById(R.id.famiclub_iv_barcode);
		imageView.setImageBitmap(Util.genBarcode(barcodeString,BarcodeFormat.CODE_128,300,120));
		// toggle the barcode width between 300 and 450 on each tap
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ImageView imageView = (ImageView) v;
				int size = 300;
				int tmp = 300;
				try {
					// The tag holds the last width; it is unset at first, so parsing fails and tmp
					// stays 300, making the first tap choose 450.
					tmp = Integer.parseInt(imageView.getTag().toString());
				} catch (Exception e) {}
				if (tmp == 300)
					size = 450;
				imageView.setImageBitmap(Util.genBarcode(MyFamiDBHelper.getInstance().getCode(),BarcodeFormat.CODE_128,size,120));
				imageView.invalidate();
				imageView.setTag(size);
			}
		});

		((TextView)v.findViewById(R.id.famiclub_tv_barcode)).setText(barcodeString);

		askPermission = !setHighBrightness() ? 1 : 0;
		return rootView;
	}

	@Override
	public boolean backStep() {
		return false;
	}

	@Override
	public void onPause() {
		restoreBrightness();
		paused = true;
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (paused &&
				!(askPermission == 1||askPermission == 2)) {
			myActivity.goToHome();
			return ;
		}
		if (askPermission == 1) 
			askPermission = 2;
		else if (askPermission == 2) 
			askPermission = 3;		
	}
}
