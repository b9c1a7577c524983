/*
 * Reads device location through the system LocationManager and reports it to a LocationCallBack.
 * The class is a process-wide singleton. getCurrentLocation first checks that location services
 * are on, then tries the cached last known fix for the chosen provider. It only asks for a fresh
 * fix when none is cached, and delivers that fix through an executor on the given looper, or on
 * the caller's looper when none is given. The provider defaults to passive, and
 * setLocationProvider changes it for every later request because the instance is shared.
 */
package com.calrenix.myfami.uni;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import androidx.core.location.LocationManagerCompat;
import androidx.core.os.CancellationSignal;
import androidx.core.os.ExecutorCompat;

import java.lang.ref.SoftReference;
import java.util.concurrent.Executor;

public class LocationHandler {
    private static LocationHandler handler;
    private LocationManager locationManager;
    private String provider = LocationManager.PASSIVE_PROVIDER;
    private SoftReference<Context> reference;

    private LocationHandler(Context context){
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        reference = new SoftReference<Context>(context);
    }

    /**
     * The first caller's context is kept, and contexts passed later are ignored.
     */
    public static LocationHandler getInstance(Context context){
        if (handler == null){
            synchronized (LocationHandler.class){
                if (handler == null){
                    handler = new LocationHandler(context);
                }
            }
        }
        return handler;
    }

    public void setLocationProvider(String provider){
        this.provider = provider;
    }

    public void getCurrentLocation(Looper looper,LocationCallBack callBack){
        // With a null looper, Looper.myLooper() is used, so the calling thread must have a looper.
        Executor executor = looper == null ? ExecutorCompat.create(new Handler(Looper.myLooper())):ExecutorCompat.create(new Handler(looper));

        if (isLocationEnabled()){
            // A cached fix goes to the callback at once on the calling thread, without the
            // executor.
            Location location = locationManager.getLastKnownLocation(provider);
            if (location == null){
                // The fresh fix may itself be null, and the callback receives it as is.
                LocationManagerCompat.getCurrentLocation(locationManager,provider,new CancellationSignal(),executor,location1 -> {
                    callBack.onCallBack(location1);
                });
            }else {
                callBack.onCallBack(location);
            }
        }else {
            // Disabled location services are reported as a null location rather than as an error.
            callBack.onCallBack(null);
        }
    }

    /**
     * 检查位置服务是否开启
     * @return
     */
    public boolean isLocationEnabled(){
        return LocationManagerCompat.isLocationEnabled(locationManager);
    }
    /**
     * 跳转到定位设置
     * @param context
     */
    public static void toSettingLocation(Context context){
        Intent in = new Intent();
        // Uses the action string of the system location source settings screen.
        in.setAction("android.settings.LOCATION_SOURCE_SETTINGS");
        context.startActivity(in);
    }
}
