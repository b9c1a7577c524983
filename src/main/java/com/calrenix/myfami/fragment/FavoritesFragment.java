/*
 * Shows the user's favourite menu functions three per row and offers static add, remove and lookup
 * helpers. Favourites are kept as one comma-separated string of app ids under FAVORITES_SAVE_ID in
 * the database helper's params, and the static list mirrors it. addFavorites and delFavorites
 * reload the list before changing it and write it back afterwards. When no stored id yields a menu
 * bean, an explanation image is shown instead of the list.
 */
package com.calrenix.myfami.fragment;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calrenix.myfami.R;
import com.calrenix.myfami.db.MyFamiDBHelper;
import com.calrenix.myfami.model.MenuBean;
import com.calrenix.myfami.ui.RippleView;
import com.calrenix.myfami.util.ImageFactory;
import com.calrenix.myfami.util.MenuHelper;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import tw.com.belnonex.util.Logger;
import tw.com.belnonex.util.Util;

public class FavoritesFragment extends MenuFragment {

	private static final String TAG = "FavoritesFragment";
	private static final String FAVORITES_SAVE_ID = "Favorite_Function";
	
	/**
	 * The list is shared by all instances and read again each time the page opens. It keeps
	 * insertion order.
	 */
	private static List favoritesAppIds = new LinkedList();
	/**
	 * Obtained once when the class is initialised and used by all the static helpers.
	 */
	private static MyFamiDBHelper dbHelper =
			MyFamiDBHelper.getInstance();
	
	private static void loadFavorites() {
		String favoritesAppIdsStr = dbHelper.
				getParamValue(FAVORITES_SAVE_ID);
		// Cleared first so each load replaces rather than appends; String.split drops the trailing
		// empty entry, so "A,B," gives two ids.
		favoritesAppIds.clear();
		// A blank stored value gives an empty list; the functions tab ends the list with a comma.
		if (!Util.isBlank(favoritesAppIdsStr))
			Collections.addAll(
					favoritesAppIds, favoritesAppIdsStr.split(","));
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		loadFavorites();
		View rootView = inflater.inflate(R.layout.fragment_favorites,
										 container, false);

		List<MenuBean> menuBeans =
				MenuHelper.getMenuBeans(favoritesAppIds);
		if (menuBeans.size()>0) {
			ListView mListView = (ListView) rootView
					.findViewById(R.id.favorites_lv_list);
			mListView.setAdapter(new FavoritesAdapter(menuBeans));
		} else {
			ImageView imageView = (ImageView)
					rootView.findViewById(R.id.favorites_iv_explanation);
			imageView.setVisibility(View.VISIBLE);
		}
		return rootView;
	}

	class FavoritesAdapter extends BaseAdapter {

		private int rowSize = 3;
		private List<MenuBean> nodes;

		public FavoritesAdapter(List<MenuBean> nodes) {
			this.nodes = nodes;
		}

		@Override
		public int getCount() {
			// Row count rounds up: 4 favourites give 1 + 1 = 2 rows.
			return nodes.size() / rowSize + (nodes.size() % rowSize > 0 ? 1 : 0);
		}

		@Override
		public Object getItem(int i) {
			return null;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = LayoutInflater.from(myActivity).inflate(R.layout.favorites_list_item, null);

			for (int i = 0; i < rowSize; i++) {
				// Stops at the end of nodes, so with 4 favourites row 1 fills only slot 0 (index
				// 3) and the other slots keep the layout's defaults.
				if ((position * rowSize) + i >= nodes.size()
						|| i >= rowSize)
					break;
				final RippleView ripple =
						(RippleView) v.findViewById(MENUIDS[i]);
				final TextView tv =
						(TextView) v.findViewById(MENU_TITLE_IDS[i]);

				final MenuBean mb =
						nodes.get((position * rowSize) + i);
				// Title, background and click listener are all set only in the icon callback, so a
				// slot has no listener until its icon loads; errors are logged.
				ImageFactory.getInstance().
						loadUrlPic(mb.iconUrl, new Handler() {
							@Override
							public void handleMessage(Message msg) {
								try {
									tv.setText(mb.name);
									ripple.setVisibility(View.VISIBLE);
									ripple.setBackground(new BitmapDrawable(
											getResources(), (Bitmap) msg.obj));
									ripple.invalidate();
									ripple.setOnClickListener(
											new MenuOnClickListener(myActivity, mb));
								} catch (Exception e) {
									Logger.log(Log.ERROR, TAG,
											"load pic fail, exception => " + e.toString());
								}
							}
						});
			}
			v.setTag(position);
			return v;
		}
	}

	public static void addFavorites(String appId) {
		// Reloads from storage first so the duplicate check and the save both use the stored data;
		// saves only when the id is new.
		loadFavorites();
		if (!isFavorites(appId)) {
			favoritesAppIds.add(appId);
			saveFavorites();
		}
	}

	public static void delFavorites(String appId) {
		loadFavorites();
		// remove(Object) drops only the first match; an absent id leaves the list unchanged, but
		// the list is still saved.
		favoritesAppIds.remove(appId);
		saveFavorites();
	}
	
	private static void saveFavorites() {
		// Joins without a trailing comma, so [A, B] becomes "A,B"; an empty list saves an empty
		// string.
		String favoritesAppIdsStr = TextUtils.join(",", favoritesAppIds);
		dbHelper.addParam(FAVORITES_SAVE_ID, favoritesAppIdsStr);
	}

	public static boolean isFavorites(String appId) {
		// Checks only the in-memory list, so the result reflects the last load or change rather
		// than a new read; addFavorites calls it right after loading.
		return favoritesAppIds.indexOf(appId)>=0;
	}
	
}
