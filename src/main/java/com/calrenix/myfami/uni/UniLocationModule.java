/*
 * Exposes location to uni-app JavaScript: it can check whether location services are on, open the
 * settings screen and fetch coordinates. getCoordinates stores the JS callback. It requests
 * runtime permission when neither coarse nor fine location is granted, and otherwise goes straight
 * to requestLocation. The permission result handler then either reports null or continues to
 * requestLocation. The stored callback receives null on refusal or failure, or a map with lat and
 * lng doubles on success.
 */
package com.calrenix.myfami.uni;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.HashMap;
import java.util.Map;

public class UniLocationModule extends UniModule {

    /**
     * Gates all showLog output, and since it is public and static, one change affects every
     * instance.
     */
    public static boolean isDebug = true;



    private LocationHandler handler;
    /**
     * Holds only the latest callback, so a second getCoordinates call before the first finishes
     * replaces it.
     */
    private UniJSCallback callback;
    @UniJSMethod(uiThread = false)
    public boolean isOpenLocationService(){
        handler = LocationHandler.getInstance(mWXSDKInstance.getContext());
        return handler.isLocationEnabled();
    }

    @UniJSMethod
    public void toLocationSettingPage(){
        LocationHandler.toSettingLocation(mWXSDKInstance.getContext());
    }

    @UniJSMethod(uiThread = false)
    public void getCoordinates(UniJSCallback callback){
        handler = LocationHandler.getInstance(mWXSDKInstance.getContext());
        this.callback = callback;
        showLog("location","getCoordinates");
        if (checkPermission()){
            showLog("location","requestPermission");
            // The context is cast to Activity, so this path needs the module to be hosted in an
            // activity; request code 100 is not checked when the result arrives.
            ActivityCompat.requestPermissions((Activity) mWXSDKInstance.getContext(),new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
            },100);
        }else {
            requestLocation();
        }
    }

    /**
     * Returns true when neither coarse nor fine location permission is granted.
     */
    private boolean checkPermission(){
        // Either permission alone is enough to proceed.
        boolean b = ActivityCompat.checkSelfPermission(mWXSDKInstance.getContext(),Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(mWXSDKInstance.getContext(),Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED;
        return b;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (checkPermission()){
            // Shown when neither permission is granted after the dialog, and the JS callback then
            // gets null.
            Toast.makeText(mWXSDKInstance.getContext(),"您拒絕了定位許可權，無法打開定位",Toast.LENGTH_SHORT).show();
            callback.invoke(null);
        }else {
            requestLocation();
        }
    }

    private void requestLocation(){
        // Checks again because this is reached from the permission result as well as directly.
        if (checkPermission()){
            return;
        }
        showLog("location","requestLocationStart");
        // A null looper makes LocationHandler deliver a fresh fix on this thread's looper.
        handler.getCurrentLocation(null,location -> {
            if (location == null){
                callback.invoke(null);
                showLog("location","requestLocationEnd fail");
            }else {
                double lat = location.getLatitude();
                double lng = location.getLongitude();
                showLog("location","requestLocationEnd lat:"+lat+" lng:"+lng);
                // The two doubles are boxed into the map under the keys lat and lng.
                Map map = new HashMap();
                map.put("lat",lat);
                map.put("lng",lng);
                callback.invoke(map);
            }
        });
    }

    /**
     * Every message is prefixed with "locationModule: " under the given tag.
     */
    public void showLog(String tag,String message){
        if (isDebug) {
            Log.d(tag,"locationModule: "+message);
        }
    }

}
