/*
 * Shows a map of shops near the device, lets the user search shops by name or by address, and
 * filters the map markers with per-service toggle icons. The map is created only when both
 * location permissions are granted and the Play services check passes. onMapReady then runs
 * initMapView, which reads the device location, marks neighbouring shops, centres the camera and
 * wires the search and service controls. Shared fields link these steps: showSBs holds the shops
 * currently in play, selectedShop the focused one, and serviceEnable the toggles that
 * filterShowShops reads whenever markers are redrawn.
 */
package com.calrenix.myfami.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.calrenix.myfami.R;
import com.calrenix.myfami.exception.InputCheckException;
import com.calrenix.myfami.model.ShopInfoBean;
import com.calrenix.myfami.model.ShopServiceBean;
import com.calrenix.myfami.ui.FEditText;
import com.calrenix.myfami.util.ImageFactory;
import com.calrenix.myfami.util.InfoAdapter;
import com.calrenix.myfami.util.ShopHelper;
import com.calrenix.myfami.util.ShopServiceHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import tw.com.belnonex.util.Config;
import tw.com.belnonex.util.Logger;

/**
 * Implements LocationListener so getLocation can register for updates while reading a position,
 * and OnMapReadyCallback to receive the map.
 */
public class FindShopFragment extends BasicFragment
	implements LocationListener, OnMapReadyCallback
{
	private static final String TAG = "FindShopFragment";
	
	private View rootView;
	private Location mostRecentLocation;
	private GoogleMap mGoogleMap;
	private List<ShopInfoBean> showSBs;
	private ShopInfoBean selectedShop;
	
	private ImageView searchByStoreIV, searchByAddIV;
	private LinearLayout searchLL;
	/**
	 * True for search by name, false for search by address; set by the two mode icons and read by
	 * doSearch to choose the field label and the search path.
	 */
	private boolean searchyStore = true;
	private List<ShopServiceBean> shopServices;
	/**
	 * One flag per entry of shopServices, at the same index; every setService call rebuilds it
	 * with all flags off.
	 */
	private boolean[] serviceEnable;
	
	private Bundle mBundle;
	private MapView mMapView;
	/**
	 * Kept so showShop does not open a second dialog while one is showing, and so the dialog click
	 * handler can dismiss it.
	 */
	private AlertDialog showDialog;
	
	
	/**
	 * Description rows of every service entry, shown or hidden together by the info button;
	 * emptied and refilled by setService.
	 */
	private List<LinearLayout> titleViews = new ArrayList<LinearLayout>();
	private boolean isShowTitle = false;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		rootView = super.initView(inflater, container, savedInstanceState);

        mBundle = savedInstanceState;
        
        // Fine and coarse location must both be granted. Otherwise they are requested with code
        // 200 and no map is added, so onMapReady does not run for this view.
        boolean fineLocationPermition = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean coarseLocationPermition = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean locationPermition = fineLocationPermition && coarseLocationPermition;
        
		if (!locationPermition) {
			ActivityCompat.requestPermissions(getActivity(),
					new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
					200);
		} else {
			if (checkGMSVersion()) {
				Log.d(TAG, "GMS Version OK!");
				
				View mapView = inflater.inflate(R.layout.fragment_map, container, false);
				showFrame.addView(mapView);
				mMapView = (MapView) mapView.findViewById(R.id.map);
				// MapView needs its lifecycle forwarded by hand: onCreate and onResume here, then
				// onResume, onPause and onDestroy from this fragment's own callbacks below;
				// getMapAsync hands the map to onMapReady.
				mMapView.onCreate(mBundle);
				mMapView.onResume();
				mMapView.getMapAsync(this);
			}
		}
		
		return rootView;
	}
	
	@Override
	public void onMapReady(GoogleMap gm) {
		mGoogleMap = gm;
		initMapView();
		Log.d(TAG, "onMapReady");
	}
	
	private void showLocationShop() {
    	Log.d(TAG, "showLocationShop");
		// getLocation must fill mostRecentLocation first; shops within
		// Config.neighboringShopDistance of that point get a marker each.
		getLocation();
		showSBs = ShopHelper.getNeighboringShops(mostRecentLocation.getLatitude(), mostRecentLocation.getLongitude(), Config.neighboringShopDistance);
		markShops(showSBs);
		Log.d(TAG, "showLocationShop finish");
	}
	
	private void doSearch(FEditText searchKeyET) {
		// 欄位輸入驗證
		try {
			// The label set here is the field name the input check puts in its alert, chosen by
			// search mode.
			if (searchyStore) searchKeyET.setAlertName("店舖名稱");
			else searchKeyET.setAlertName("地址");
			searchKeyET.inputCheck();
		} catch(InputCheckException e) {
			showAlertMsg(e.toString());
			return;
		}
		
		// Old markers are removed before any search, and setService turns every service toggle
		// back off.
		mGoogleMap.clear() ;
		hideInputFrom();
		setService();
		String key = searchKeyET.getText().toString();
		if (searchyStore) searchByStore(key);
		else searchByAdd(key);
		
		// The search panel closes and both mode icons return to their inactive images.
		searchLL.setVisibility(View.INVISIBLE);
		searchByAddIV.setImageResource(R.drawable.map_shopadd_button);
		searchByStoreIV.setImageResource(R.drawable.map_shoplist_button);
	}
	
	private void moveMap(double lat, double lng) {
		LatLng latLng = new LatLng(lat, lng);
		Log.i(TAG, "move focus to(" + lat + "," + lng + ")");
		// Every camera move uses the same fixed zoom level of 15.
		mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
	}
	
    private void markShops(List<ShopInfoBean> shopSBs) {
		// Each marker's snippet joins address and service with a ※ separator, and the logo bitmap
		// is decoded again for each shop.
		for (ShopInfoBean item : shopSBs) {
			LatLng latLng = new LatLng(item.lat, item.lng);
			mGoogleMap.addMarker(new MarkerOptions()
							.position(latLng)
							.title(item.name)
							.snippet(item.addr+"※"+item.service)
							.icon( BitmapDescriptorFactory.fromBitmap(
								      BitmapFactory.decodeResource(myActivity.getResources(), R.drawable.logo) ) ) ) ;
		}
	}
	
	private void getClosestShop() {
		Logger.log(Log.INFO, TAG, "local:", mostRecentLocation.getLatitude(), ",", mostRecentLocation.getLongitude());
		// Asks ShopHelper for the single shop nearest the last read location and shows it with its
		// info window open.
		selectedShop = ShopHelper.getClosestShop(mostRecentLocation.getLatitude(), mostRecentLocation.getLongitude());
		showInforMarker(selectedShop);
	}
	
	private void showInforMarker(ShopInfoBean bean) {
		LatLng latLng = new LatLng( bean.lat, bean.lng) ;
		// Same marker style as markShops, but showInfoWindow opens the details at once, so the
		// focused shop's details appear without a tap.
		mGoogleMap.addMarker(new MarkerOptions().position(latLng)
												.title(bean.name)
												.snippet(bean.addr+"※"+bean.service)
												.icon( BitmapDescriptorFactory.fromBitmap(
										      BitmapFactory.decodeResource( myActivity.getResources(),
									              R.drawable.logo ) ) ) ).showInfoWindow();
	}
	
	
	/**
	 * Function to get latitude and longitude
	 */
	public void getLocation() {
		// The permission check is repeated here. Without both permissions it only requests them
		// and returns, leaving mostRecentLocation unchanged.
		boolean fineLocationPermition = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean coarseLocationPermition = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean locationPermition = fineLocationPermition && coarseLocationPermition;
        
		if (!locationPermition) {
			ActivityCompat.requestPermissions(getActivity(),
					new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
					200);
			return;
		}
		
		try {
			LocationManager locationManager = (LocationManager) myActivity.getSystemService(Context.LOCATION_SERVICE);
			boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			// GPS is tried first: updates are requested so the provider is active, then its last
			// known fix is read. The network provider is consulted only when GPS gave no fix.
			if (isGPSEnabled) {
				// A 1 ms minimum interval and 0 m distance deliver every change; initMapView
				// removes this listener after the first read.
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1, 0, this);
				Logger.log(Log.DEBUG, TAG, "GPS Enabled");
			}
			if (locationManager != null) {
				mostRecentLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}
			
			if (mostRecentLocation == null) {
				if (isNetworkEnabled) {
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1, 0, this);
					Logger.log(Log.DEBUG, TAG, "Network Enabled");
				}
				if (locationManager != null) {
					mostRecentLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				}
			}
			
			// 無法由GPS或行動網路取得座標
			if (mostRecentLocation == null) {
				// A fixed fallback coordinate is used when neither provider has a last known fix,
				// so later reads of latitude and longitude have a value.
				mostRecentLocation = new Location("dummyprovider");//use common value
				mostRecentLocation.setLatitude(25.1848919);
				mostRecentLocation.setLongitude(121.444357);
			}

		} catch (Exception e) {
			// Any failure is only printed; mostRecentLocation keeps whatever it held by then.
			e.printStackTrace();
		}
	}
	
	/**
	 * Order matters here: showLocationShop sets mostRecentLocation before moveMap reads it, and
	 * shopServices is loaded before setService builds the toggles from it.
	 */
	private void initMapView() {
		// 防止點擊功能區域時，連同裡層的google map一起移動
		((LinearLayout)getView().findViewById(R.id.function_ll)).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		((LinearLayout)getView().findViewById(R.id.search_ll)).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		getChildFragmentManager();
		mGoogleMap.getUiSettings().setZoomControlsEnabled(false);
		mGoogleMap.getUiSettings().setMyLocationButtonEnabled(true);
		mGoogleMap.setInfoWindowAdapter(new InfoAdapter(myActivity));
		MapsInitializer.initialize(myActivity);
		showLocationShop();
		moveMap(mostRecentLocation.getLatitude(), mostRecentLocation.getLongitude());
		
		searchByStoreIV = (ImageView)rootView.findViewById(R.id.iv_store_search);
		searchByAddIV = (ImageView)rootView.findViewById(R.id.iv_add_search);
		searchLL = (LinearLayout)rootView.findViewById(R.id.search_ll);
		
		// Choosing a mode only records it and opens the search panel; the search itself runs from
		// doSearch.
		searchByStoreIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchByAddIV.setImageResource(R.drawable.map_shopadd_button);
				searchByStoreIV.setImageResource(R.drawable.map_shoplist_active_button);
				
				searchyStore = true;
				searchLL.setVisibility(View.VISIBLE);
			}
     	});
		searchByAddIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchByAddIV.setImageResource(R.drawable.map_shopadd_active_button);
				searchByStoreIV.setImageResource(R.drawable.map_shoplist_button);
				
				searchyStore = false;
				searchLL.setVisibility(View.VISIBLE);
			}
     	});
		
		ImageView searchIV = (ImageView) getView().findViewById(R.id.iv_search);
		final FEditText searchKey = (FEditText) getView().findViewById(R.id.et_search_key);
		searchIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doSearch(searchKey);
			}
     	});
		// The keyboard's editor action runs the same search, and returning true marks the action
		// as handled.
		searchKey.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int id, KeyEvent event) {
				doSearch(searchKey);
				return true;
			}
		});
		
		shopServices = ShopServiceHelper.getService();
		setService();
		setInfoButton();
		
		checkNetwork();
		
		// 不做自動更新
		LocationManager locationManager = (LocationManager) myActivity.getSystemService(Context.LOCATION_SERVICE);
		locationManager.removeUpdates(this);
	}
	
	private void searchByStore(String key) {
		// A failed network check ends the search without touching the map.
		if (!checkNetwork()) return;
		
		Map<String, ShopInfoBean> shopSBs = ShopHelper.getShopsByName(key);
		// Results come back keyed by string; showShop decides between focusing a single result and
		// offering a choice dialog.
		showShop(shopSBs, false);
	}
	
	private void searchByAdd(String add) {
		if(!checkNetwork()) return;
		
		Geocoder gecoder = new Geocoder(myActivity);
		try {
			// A fixed place prefix is added to the typed address, and only the first geocoder
			// result is requested.
			add = "台灣 " + add;
			List<Address> addressList = gecoder.getFromLocationName(add, 1);
			// With no geocoder result, a no-data alert is shown and the map stays cleared from
			// doSearch.
			if (addressList.size() == 0) {
				showAlertMsg(R.string.dialog_msg_nodata);
				return;
			}
			
			double lat = addressList.get(0).getLatitude();
			double lng = addressList.get(0).getLongitude();
			
			selectedShop = ShopHelper.getClosestShop(lat, lng);
			List<ShopInfoBean> showSBs = ShopHelper.getNeighboringShops(lat, lng, Config.neighboringShopDistance);
			Map<String, ShopInfoBean> shopSBs = new HashMap<String, ShopInfoBean>();
			for (ShopInfoBean bean : showSBs) shopSBs.put(bean.name, bean);
			
			// refresh marks the shops near the geocoded point through the service filter and
			// centres the camera there.
			refresh(lat, lng);
			moveMap(lat, lng);
		} catch (IOException e) {
			// An IOException from the geocoder is only logged; the user sees no alert.
			Log.e(TAG, "searchByAdd error, exception => " + e.toString());
		}
	}
	
	private void showShop(Map<String, ShopInfoBean> shopSBs, final boolean showNeighboring) {
		// The click handler maps the dialog's which index into this list, so it relies on the
		// dialog listing shops in the order of shopSBs.values().
		showSBs = new LinkedList<ShopInfoBean>(shopSBs.values());
		
		// Zero or several matches go to the selection dialog. A null builder shows nothing, and a
		// dialog that is already open is not replaced.
		if (shopSBs.size() != 1) {
			AlertDialog.Builder builder = ShopHelper.showShopSelectView(myActivity, shopSBs, new FindShopOnShowDialogClick(showNeighboring));
			if (builder != null && (showDialog == null || !showDialog.isShowing())) {
				showDialog = builder.show();
			}
		} else {
			// Exactly one match is focused directly: showNeighboring chooses between redrawing
			// nearby shops around it and only moving the camera.
			selectedShop = (new ArrayList<ShopInfoBean>(shopSBs.values())).get(0);
			if (showNeighboring) refresh(selectedShop.lat, selectedShop.lng);
			else moveMap(selectedShop.lat, selectedShop.lng);
			showInforMarker(selectedShop);
		}
	}
	
	/**
	 * Carries showNeighboring into the dialog click, so a chosen shop is handled the same way as a
	 * single match.
	 */
	private class FindShopOnShowDialogClick implements DialogInterface.OnClickListener {
		private final boolean showNeighboring;
		
		FindShopOnShowDialogClick(boolean showNeighboring) {
			this.showNeighboring = showNeighboring;
		}
		
        @Override
        public void onClick(DialogInterface dialogin, int which) {
            selectedShop = showSBs.get(which);
        	if (showNeighboring) refresh(selectedShop.lat, selectedShop.lng);
        	else moveMap(selectedShop.lat, selectedShop.lng);
        	showInforMarker(selectedShop);
            
        	showDialog.dismiss();
            // After the dialog closes, showSBs holds only the chosen shop, so later service
            // toggles filter just that one.
            showSBs.clear();
            showSBs.add(selectedShop);
        }
	}
	
	private void refresh (double lat, double lng) {
		// Replaces showSBs with the shops around the point and redraws them through the current
		// service filter before moving the camera.
		showSBs = ShopHelper.getNeighboringShops(lat, lng, Config.neighboringShopDistance);
		filterShowShops(showSBs);
		moveMap(lat, lng);
	}
	
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	/**
	 * Left empty: positions are read with getLastKnownLocation in getLocation, not from these
	 * callbacks.
	 */
	@Override
	public void onLocationChanged(Location location) {
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// mMapView stays null when permission or the Play services check failed in onCreateView,
		// so each lifecycle forward checks for null.
		if (mMapView != null) mMapView.onResume();
	}
	
	@Override
	public void onPause() {
		if (mMapView != null) mMapView.onPause();
		super.onPause();
	}
	
	@Override
	public void onDestroyView() {
		if (mMapView != null) {
			mMapView.onDestroy();
			// Cleared after onDestroy so a later lifecycle call does not reach a destroyed
			// MapView.
			mMapView = null;
		}
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy() {
		clearData();
		super.onDestroy();
	}
	
	@Override
	public boolean backStep() {
		// Back always goes to the home screen and reports the key as handled.
		myActivity.goToHome();
		return true;
	}
	
	private void setService() {
		LinearLayout llService_L = (LinearLayout) rootView.findViewById(R.id.findshop_ll_service_l);
		llService_L.removeAllViews(); 
		LinearLayout llService_R = (LinearLayout) rootView.findViewById(R.id.findshop_ll_service_r);
		llService_R.removeAllViews(); 
		titleViews.clear();
		
		serviceEnable = new boolean[shopServices.size()];
		for(int i = 0; i < shopServices.size(); i++) {
			View table = null;
			// The left column takes the larger half. With 5 services, 5/2 + 5%2 = 3, so indexes 0
			// to 2 go left and 3 to 4 go right; with 4 services it is 2 and 2.
			if (i < shopServices.size() / 2 + shopServices.size() % 2) {
				table = createService(i, shopServices.get(i), R.layout.shop_service_l);
				llService_L.addView(table);
			} else {
				table = createService(i, shopServices.get(i), R.layout.shop_service_r);
				llService_R.addView(table);
			}
			
			serviceEnable[i] = false;
		}
	} 
	
	private View createService(int num, ShopServiceBean bean, int layoutId) {
		// inflater and container are fields inherited from BasicFragment.
		View table = inflater.inflate(layoutId, container, false);
		final ImageView icon = (ImageView) table.findViewById(R.id.shop_service_icon);
		// The locally cached off icon is shown at once; setServiceIcon then fetches the same URL
		// and replaces it when the bitmap arrives.
		icon.setImageBitmap(ImageFactory.getInstance().getLocalImage(bean.iconOffUrl));
		setServiceIcon(icon, bean.iconOffUrl);
		icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The index comes from the tag set below and picks both the service and its flag
				// in serviceEnable.
				int num = (Integer)v.getTag();
				
				ShopServiceBean bean = shopServices.get(num);
				String newIconUrl;
				if (serviceEnable[num]) {
					newIconUrl = bean.iconOffUrl;
					serviceEnable[num] = false;
				} else {
					newIconUrl = bean.iconOnUrl;
					serviceEnable[num] = true;
				}
				setServiceIcon(icon, newIconUrl);
				// Each toggle redraws the current showSBs through the new filter.
				filterShowShops(showSBs);
			}
		});
		icon.setTag(num);
		
		TextView title = (TextView) table.findViewById(R.id.shop_service_title);
		LinearLayout content = (LinearLayout) table.findViewById(R.id.shop_service_desc);
		title.setText(bean.name);
		titleViews.add(content);
		
		return table;
	}
	
	private void filterShowShops(List<ShopInfoBean> shopSBs) {
		mGoogleMap.clear();
		// When isShowAllService is true, every shop is marked; otherwise only shops whose
		// hasMatchService accepts the flag array are marked.
		if (isShowAllService()) {
			markShops(shopSBs);
			return;
		}
		
		List<ShopInfoBean> list = new ArrayList<ShopInfoBean>();
		for (ShopInfoBean bean : shopSBs) {
			if (bean.hasMatchService(serviceEnable)) list.add(bean);
		}
		markShops(list);
	}
	
	private boolean isShowAllService() {
		// Returns true only if every flag is on, or if there are no services. For example, flags
		// {true, false} give false.
		for(int i = 0; i < serviceEnable.length; i++) {
			if (!serviceEnable[i]) return false;
		}
		return true;
	}
	
	private void setServiceIcon(final ImageView icon, String url) {
		ImageFactory.getInstance().loadUrlPic(url, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Only a message with what equal to 1 carries a bitmap in obj; other messages
				// leave the icon unchanged.
				if (msg.what == 1) {
			    	try {
				    	icon.setImageBitmap((Bitmap)(msg.obj));
				    	icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
			    	} catch(Exception e) {
			    		Logger.log(Log.ERROR, TAG, "load pic fail, exception => ", e.toString());
			    	}
			    }
			}
		});
	}
	
	private void setInfoButton() {
		ImageView infoIV = (ImageView)rootView.findViewById(R.id.findshop_iv_info);
		infoIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap flips isShowTitle and applies the matching visibility to every
				// description row.
				int visible = isShowTitle? View.GONE : View.VISIBLE;
				for(LinearLayout ll : titleViews) {
					ll.setVisibility(visible);
				}
				isShowTitle = !isShowTitle;
			}
     	});
	}
	
	private void clearData() {
	}
}
