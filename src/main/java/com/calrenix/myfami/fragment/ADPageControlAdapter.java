/*
 * Feeds a ViewPager from a caller-supplied list of FrameLayouts, adding each frame to the pager
 * when its page is requested and removing it by index when destroyed. On each request the frame's
 * tag gives the ImageView, and that ImageView's tag gives the URL of the picture to load. The page
 * object returned is the frame itself, so page lookup is by identity.
 */
package com.calrenix.myfami.fragment;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.calrenix.myfami.MyFamiActivity;
import com.calrenix.myfami.util.ImageFactory;

import java.util.ArrayList;
import java.util.List;

import tw.com.belnonex.util.Logger;
import tw.com.belnonex.util.Util;

public class ADPageControlAdapter extends PagerAdapter{
	
	String TAG = ADPageControlAdapter.class.getName();
	MyFamiActivity myActivity;
	
	/**
	 * The constructor replaces this default list with the caller's; positions and the page count
	 * both index into it.
	 */
	List<FrameLayout> list = new ArrayList<FrameLayout>();
	
	public ADPageControlAdapter(MyFamiActivity myActivity, List<FrameLayout> list){
		this.myActivity = myActivity;
		this.list = list;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager)container).removeView(list.get(position));
		
	}
	
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		FrameLayout f = list.get(position);
		((ViewPager)container).addView(f);
		// the ImageView is kept in the frame's tag, its picture URL in the ImageView's tag
		final ImageView adIV = ((ImageView)f.getTag());
		
		// The handler is bound to the activity's main looper, so the bitmap and layout changes
		// happen on the UI thread; any failure there is logged rather than thrown.
		ImageFactory.getInstance().loadUrlPic(adIV.getTag().toString(), new Handler(myActivity.getMainLooper()){
			@Override
			public void handleMessage(Message msg) {
				
				try {
					adIV.setImageBitmap((Bitmap)msg.obj);
					// Once the picture is set, the image is fixed at full width and 400 dp high,
					// centred in its frame.
					FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Util.dp2px(400), Gravity.CENTER);
					adIV.setLayoutParams(lp);
					
				
				} catch (Exception e) {
					Logger.log(Log.ERROR, TAG, "load pic fail, exception => ", e.toString());
				}
			}
		});
		
		return f;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	/**
	 * This View-typed overload adds the page but loads no picture, unlike the ViewGroup version
	 * above.
	 */
	@Override
	public Object instantiateItem(View container, int position) {
		((ViewPager) container).addView(list.get(position));
		return list.get(position);
	}



	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Pages are the frames themselves, so a plain identity check matches a view to its page
		// object.
		return view == object;
	}

}
