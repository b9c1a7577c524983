package com.calrenix.myfami.uni;

import android.location.Location;

/**
 * Receives one location result; null means no location was available.
 */
public interface LocationCallBack {
    public void onCallBack(Location location);
}
