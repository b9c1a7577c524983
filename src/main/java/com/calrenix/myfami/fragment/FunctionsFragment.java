/*
 * Shows the function catalogue as category tiles over a detail list, plus a block of up to eight
 * favourite functions that the user can edit and that is stored in the database. onCreateView
 * first loads the saved favourites into selectFunctions. It then builds the category list, which
 * fills stateViews with one badge per function tile, and then the favourites grid. Icons load
 * asynchronously through ImageFactory, and each tile gets its click listener only when its icon
 * arrives. While badges are hidden a tap opens the function; in edit mode the same tap changes the
 * selection, and leaving edit mode rebuilds the grid and saves the selection as a comma list.
 */
package com.calrenix.myfami.fragment;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calrenix.myfami.R;
import com.calrenix.myfami.db.MyFamiDBHelper;
import com.calrenix.myfami.model.MenuBean;
import com.calrenix.myfami.ui.RippleView;
import com.calrenix.myfami.util.Const;
import com.calrenix.myfami.util.ImageFactory;
import com.calrenix.myfami.util.MenuHelper;

import java.util.LinkedList;
import java.util.List;

import tw.com.belnonex.util.Logger;

public class FunctionsFragment extends BasicFragment 
{	
	private static final String TAG = "FunctionsFragment";
	
	/**
	 * Eight favourite slots, indexed in parallel with favoriteNameIds and favoriteStateIds; slots
	 * 0 to 3 belong to row 1 and 4 to 7 to row 2.
	 */
	int[] favoriteImgIds = 
		{R.id.iv_menu01, R.id.iv_menu02, R.id.iv_menu03, R.id.iv_menu04, 
		R.id.iv_menu05, R.id.iv_menu06, R.id.iv_menu07, R.id.iv_menu08};
	
	int[] favoriteNameIds = 
		{R.id.tv_name01, R.id.tv_name02, R.id.tv_name03, R.id.tv_name04, 
		R.id.tv_name05, R.id.tv_name06, R.id.tv_name07, R.id.tv_name08};
	
	int[] favoriteStateIds = 
		{R.id.iv_state01, R.id.iv_state02, R.id.iv_state03, R.id.iv_state04, 
		R.id.iv_state05, R.id.iv_state06, R.id.iv_state07, R.id.iv_state08};
	
	/**
	 * Badges of favourite slots whose icon has already loaded; cleared on each rebuild and shown
	 * or hidden by the edit button.
	 */
	private List<ImageView> favoriteStateViews = new LinkedList<ImageView>();
	
	
	/**
	 * Room for twelve category tiles; setFunctionType indexes these by category position, so a
	 * thirteenth M-flagged category would run past the array.
	 */
	int[] typeIds = 
		{R.id.function_list_fl_type1, R.id.function_list_fl_type2,
		R.id.function_list_fl_type3, R.id.function_list_fl_type4,
		R.id.function_list_fl_type5, R.id.function_list_fl_type6,
		R.id.function_list_fl_type7, R.id.function_list_fl_type8,
		R.id.function_list_fl_type9, R.id.function_list_fl_type10,
		R.id.function_list_fl_type11, R.id.function_list_fl_type12};
	
	int[] typeImgIds = 
		{R.id.function_list_iv_type_img1, R.id.function_list_iv_type_img2,
		R.id.function_list_iv_type_img3, R.id.function_list_iv_type_img4,
		R.id.function_list_iv_type_img5, R.id.function_list_iv_type_img6,
		R.id.function_list_iv_type_img7, R.id.function_list_iv_type_img8,
		R.id.function_list_iv_type_img9, R.id.function_list_iv_type_img10,
		R.id.function_list_iv_type_img11, R.id.function_list_iv_type_img12};
	
	
	int[] typeNameIds = 
		{R.id.function_list_tv_type_name1, R.id.function_list_tv_type_name2,
		R.id.function_list_tv_type_name3, R.id.function_list_tv_type_name4,
		R.id.function_list_tv_type_name5, R.id.function_list_tv_type_name6,
		R.id.function_list_tv_type_name7, R.id.function_list_tv_type_name8,
		R.id.function_list_tv_type_name9, R.id.function_list_tv_type_name10,
		R.id.function_list_tv_type_name11, R.id.function_list_tv_type_name12};
	
	/**
	 * Four tiles per detail row; setFunction uses this length as the row width.
	 */
	int[] imgIds = {R.id.function_iv_img1, R.id.function_iv_img2,
			R.id.function_iv_img3, R.id.function_iv_img4};
	
	int[] nameIds = {R.id.function_tv_name1, R.id.function_tv_name2,
			R.id.function_tv_name3, R.id.function_tv_name4};
	
	int[] stateIds = {R.id.function_iv_state1, R.id.function_iv_state2,
		R.id.function_iv_state3, R.id.function_iv_state4};
	
	/**
	 * One badge per function tile in the detail list, each tagged with its MenuBean.
	 */
	private List<ImageView> stateViews = new LinkedList<ImageView>();
	
	/**
	 * Current favourites in display order; the tap handler stops adding at eight, matching the
	 * favourite slots.
	 */
	private List<MenuBean> selectFunctions = new LinkedList<MenuBean>();
	
	
	 

	@Override
	public View onCreateView(LayoutInflater inflater, 
			ViewGroup container, Bundle savedInstanceState) 
	{
		View contentView = super.initView(inflater, container, savedInstanceState);		
		
		// Must run before setFavoriteFunction, which lays out the grid from selectFunctions.
		loadFunction();
		
		final View showView = LayoutInflater.from(myActivity).inflate(
				R.layout.function_list, null);		
		
		final View editView = showView.findViewById(R.id.function_list_tv_edit);
		// The tag holds the edit state and starts false; the click handler unboxes it, so it must
		// never be null.
		editView.setTag(false);
		editView.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{
				// True means edit mode is on, so this click leaves it: the grid is rebuilt from
				// the current selection, saved, and all badges get hidden.
				boolean isGone = (Boolean)v.getTag();
				int stateVisibility = View.GONE;
				
				if(isGone)
				{
					v.setTag(false);
					((TextView)v).setText("編輯");
					setFavoriteFunction(showView);
					saveFunction();
				}
				else
				{
					stateVisibility = View.VISIBLE;
					v.setTag(true);
					((TextView)v).setText("完成");
				}
				
				
				// Each detail badge shows check for a chosen function and plus otherwise; with
				// only A chosen, A's tile shows check and every other tile shows plus.
				for(ImageView stateView: stateViews)
				{
					if(selectFunctions.contains((MenuBean)stateView.getTag()))
					{
						stateView.setImageResource(R.drawable.check);
					}
					else
					{
						stateView.setImageResource(R.drawable.plus);
					}
					
					stateView.setVisibility(stateVisibility);
					stateView.bringToFront();
				}
				
				for(ImageView stateView: favoriteStateViews)
				{
					stateView.setVisibility(stateVisibility);
					stateView.bringToFront();
				}
			}
		});
		
		ImageView closeView = (ImageView)showView.
				findViewById(R.id.function_list_iv_close);
		closeView.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{
				myActivity.goToHome();
			}
		});
		
		// The inflated list is handed to changeView, while contentView from initView is what gets
		// returned.
		changeView(showView);
		setFunctionType(showView);
		setFavoriteFunction(showView);
		
		return contentView;
	}
	
	private void setFavoriteFunction(final View rootView)
	{
		// Both rows start hidden and reappear only when a slot in them is filled. With five
		// favourites, row 1 shows slots 0 to 3, row 2 shows slot 4, and slots 5 to 7 stay
		// invisible.
		rootView.findViewById(R.id.function_list_ll_row1).
			setVisibility(View.GONE);
		rootView.findViewById(R.id.function_list_ll_row2).
			setVisibility(View.GONE);
		favoriteStateViews.clear();
		
		for(int index=0; index<this.favoriteImgIds.length; index++)
		{
			ImageView getImageView = (ImageView)rootView.
				findViewById(favoriteImgIds[index]);
			TextView getTextView = (TextView)rootView.
				findViewById(favoriteNameIds[index]);
			ImageView getStateView = (ImageView)rootView.
				findViewById(favoriteStateIds[index]);
			
			getImageView.setVisibility(View.INVISIBLE);
			getTextView.setVisibility(View.INVISIBLE);
			getStateView.setVisibility(View.INVISIBLE);
			
			if(index < selectFunctions.size())
			{
				if(index == 0)
				{
					rootView.findViewById(R.id.function_list_ll_row1).
						setVisibility(View.VISIBLE);
				}
				else if(index == 4)
				{
					rootView.findViewById(R.id.function_list_ll_row2).
						setVisibility(View.VISIBLE);
				}
				
				MenuBean menuBean = selectFunctions.get(index);
				// The bean is tagged on the badge now, before the icon loads, so the click
				// listener can read it later.
				getStateView.setTag(menuBean);
				
				final int viewIndex = index;
				final String name = menuBean.name;
				// Everything visible about the slot, including its badge registration and click
				// listener, happens only once the bitmap arrives.
				ImageFactory.getInstance().loadUrlPic(menuBean.iconUrl, 
						new Handler()
				{
					@Override
					public void handleMessage(Message msg)
					{
						final ImageView imView = (ImageView)rootView.
								findViewById(favoriteImgIds[viewIndex]);
						imView.setImageBitmap((Bitmap)msg.obj);
						imView.setScaleType(ImageView.ScaleType.CENTER_CROP);
						imView.invalidate();
						imView.setVisibility(View.VISIBLE);
						
						final TextView nameView = (TextView)rootView.
								findViewById(favoriteNameIds[viewIndex]);
						nameView.setText(name);
						nameView.setVisibility(View.VISIBLE);
						
						final ImageView stateView = (ImageView)rootView.
								findViewById(favoriteStateIds[viewIndex]);
						favoriteStateViews.add(stateView);
						
						View.OnClickListener stateClickListener = new View.OnClickListener()
						{							
							@Override
							public void onClick(View v) 
							{
								// A hidden badge means edit mode is off, so the tap opens the
								// function. In edit mode it clears the slot and drops the bean
								// from selectFunctions; storage changes only when edit mode ends.
								if(stateView.getVisibility()!=View.VISIBLE)
								{
									myActivity.openFunction(((MenuBean)stateView.getTag()).
											appId);
								}
								else
								{
									imView.setVisibility(View.INVISIBLE);
									nameView.setVisibility(View.INVISIBLE);
									stateView.setVisibility(View.INVISIBLE);
									selectFunctions.remove((MenuBean)stateView.getTag());									
								}								
							}
						};
						
						imView.setOnClickListener(stateClickListener);
						nameView.setOnClickListener(stateClickListener);
						stateView.setOnClickListener(stateClickListener);						
					}
				});				
			}
			else
			{
				stateViews.remove(getStateView);
			}
		}
	}
	
	private void setFunctionType(final View rootView)
	{
		LinearLayout typeView = (LinearLayout)rootView.findViewById(
				R.id.function_list_ll_type);
		// Categories are the root submenu entries whose flag is M; the others are skipped.
		List<MenuBean> menuList = MenuHelper.
				getSubMenu("00000");
		List<MenuBean> listByFlag = new LinkedList<MenuBean>();
		for(MenuBean menu: menuList)
		{
			if("M".equals(menu.flag))
			{
				listByFlag.add(menu);
			}
		}
		
		// Cleared here because the setFunction calls below add every detail badge again.
		stateViews.clear();
		final int typeSize = listByFlag.size();
		for(int index=0; index<typeSize; index++)
		{
			final MenuBean type = listByFlag.get(index);
			final LinearLayout layoutView = (LinearLayout)typeView.findViewById(
					typeIds[index]);
			layoutView.setVisibility(View.VISIBLE);
			
			final TextView typeNameView = (TextView)layoutView.
					findViewById(typeNameIds[index]);
			final ImageView typeIconView = (ImageView)layoutView.
					findViewById(typeImgIds[index]);
			ImageFactory.getInstance().loadUrlPic(type.iconUrl,
					new Handler()
			{
				@Override
				public void handleMessage(Message msg)
				{
					typeIconView.setImageBitmap((Bitmap)msg.obj);
					typeIconView.invalidate();
					typeNameView.setText(type.name);;
				}
			});
			
			layoutView.setOnClickListener(new View.OnClickListener() 
			{				
				@Override
				public void onClick(View v) 
				{
					final ScrollView sv = (ScrollView)rootView.
							findViewById(R.id.function_list_sv_detail);
					// The tile's tag is its header's id, so a click scrolls the detail list to
					// that category's header.
					final int scrollId = (Integer)v.getTag();
					// Posting defers the scroll until after the current click, and the header's
					// top is read at that later point.
					sv.post(new Runnable() 
					{ 
						public void run() 
						{ 
							View scrollToView = sv.findViewById(scrollId);
							sv.smoothScrollTo(0, scrollToView.getTop());
						} 
					});
				}
			});
			// The tile's id plus 98700 becomes the header's view id, so it differs from the tile's
			// own id yet is derived from it.
			layoutView.setTag(layoutView.getId()+98700);
			
			setFunction(rootView, (Integer)layoutView.getTag(), type.name, 
					MenuHelper.getSubMenu(type.nodeId));
		}
	}
	
	private void setFunction(View rootView, int id, String typeName, 
			List<MenuBean> functions)
	{
		LinearLayout detailView = (LinearLayout)rootView.findViewById(
				R.id.function_list_ll_detail);		
		TextView headerView = new TextView(myActivity);
		headerView.setText(typeName);
		headerView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
		// Padding converts dp to pixels with rounding; a density of 1.5 gives 15 × 1.5 + 0.5 =
		// 23.0, cast to 23 pixels.
		int paddingLeft = (int) ( Const.DENSITY * 15.0 + 0.5);
		int paddingTop = (int) ( Const.DENSITY * 10.0 + 0.5);
		int paddingBottom = (int) ( Const.DENSITY * 5.0 + 0.5);
		headerView.setPadding(paddingLeft, paddingTop, 0, paddingBottom);
		// This id is what the category tile's click scrolls to.
		headerView.setId(id);
		detailView.addView(headerView);		
		
		int index = 0;
		LinearLayout listView = null;
		// Runs until every function is placed and the last row is full, inflating a new four-tile
		// row whenever index is a multiple of four. With six functions, rows start at 0 and 4,
		// indexes 6 and 7 only advance, and the loop stops at 8. An empty list adds just the
		// header.
		while((index<functions.size()) || (index%imgIds.length!=0))
		{
			int currentIndex = index%imgIds.length;
			if(currentIndex == 0)
			{
				listView = (LinearLayout)LayoutInflater.from(myActivity).
					inflate(R.layout.function_list_item, null);
				detailView.addView(listView);
			}
			
			if(index < functions.size())
			{
				MenuBean function = functions.get(index);
				final String functionName = function.name;
				
				final RippleView iconView = (RippleView)listView.
						findViewById(imgIds[currentIndex]);
				final TextView nameView = (TextView)listView.
						findViewById(nameIds[currentIndex]);				
				
				final ImageView stateView = (ImageView)listView.findViewById(
						stateIds[currentIndex]);
				// The badge gets its bean and joins stateViews now, though its listener is
				// attached only after the icon loads.
				stateView.setTag(function);
				stateViews.add(stateView);
				
				ImageFactory.getInstance().loadUrlPic(function.iconUrl, new Handler()
				{
					@Override
					public void handleMessage(Message msg)
					{
						// Any failure while applying the bitmap or wiring the listeners is only
						// logged, leaving that tile without a click handler.
						try
						{
							iconView.setBackground(
									new BitmapDrawable(getResources(), (Bitmap)msg.obj));
							iconView.invalidate();							
							nameView.setText(functionName);
							
							View.OnClickListener listener = new View.OnClickListener()
							{								
								@Override
								public void onClick(View v) 
								{
									if(stateView.getVisibility()!=View.VISIBLE)
									{
										myActivity.openFunction(((MenuBean)stateView.getTag()).
												appId);
									}
									else
									{
										// In edit mode a chosen function is removed; an unchosen
										// one is added unless eight are already chosen, in which
										// case a fixed alert shows and the badge stays as it was.
										if(selectFunctions.contains(
												(MenuBean)stateView.getTag()))
										{
											stateView.setImageResource(R.drawable.plus);
											selectFunctions.remove((MenuBean)stateView.getTag());
										}
										else if((selectFunctions.size()!=8) ||
												selectFunctions.contains(((MenuBean)stateView.getTag())))
										{
											stateView.setImageResource(R.drawable.check);
											selectFunctions.add((MenuBean)stateView.getTag());
										}
										else
										{
											showAlertMsg("自訂功能最大值為八項");
											return;
										}
										
										stateView.bringToFront();
									}
								}
							};
							
							stateView.setOnClickListener(listener);
							iconView.setOnClickListener(listener);
						}
						catch(Exception e)
						{
							Logger.log(Log.ERROR, TAG, 
									"load pic fail, exception => "+e.toString());
						}
					}
				});				
			}
			index++;
		}			
	}
	
	private void saveFunction()
	{
		// Each appId gets a trailing comma, so A and B are stored as A,B, and String.split drops
		// the trailing empty piece when loading.
		StringBuilder saveValue = new StringBuilder("");
		
		for(int index=0; index<selectFunctions.size(); index++)
		{
			saveValue.append(selectFunctions.get(index).
					appId).append(",");
		}
		
		// Inserts the Favorite_Function row if none exists yet, otherwise overwrites it.
		if(MyFamiDBHelper.getInstance().getParamCount("Favorite_Function")==0)
		{
			MyFamiDBHelper.getInstance().addParam(
					"Favorite_Function", saveValue.toString());
		}
		else
		{
			MyFamiDBHelper.getInstance().updateParam(
					"Favorite_Function", saveValue.toString());
		}
	}		
	
	public static String[] loadAppIds()
	{
		Cursor cursor = MyFamiDBHelper.getInstance().
				getParam("Favorite_Function");
		
		// Only exactly one stored row is read; none or several give null, and the cursor is closed
		// on both paths.
		if(cursor.getCount()==1)
		{
			cursor.moveToFirst();
			String value = cursor.getString(
					cursor.getColumnIndex("_VALUE"));
			cursor.close();
			return value.split(",");
		}
		
		cursor.close();
		return null;
	}

	private void loadFunction()
	{	
		String[] appIds = loadAppIds();
		
		if(appIds!=null)
		{
			for(String appId:appIds)
			{
				// Ids that no longer map to a menu bean are dropped, and the rest keep their saved
				// order.
				MenuBean functionBean = MenuHelper.getMenuBean(appId);
				if(functionBean!=null)
				{
					selectFunctions.add(functionBean);
				}
			}
		}				
	}

	@Override
	public boolean backStep() 
	{
		// Back from this screen goes home and reports true.
		myActivity.goToHome();
		return true;
	}
}
