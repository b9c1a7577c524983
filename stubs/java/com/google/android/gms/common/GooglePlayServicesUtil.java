package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for the Play services availability check: the stand-ins are always there, so it
 * answers success.
 */
public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
