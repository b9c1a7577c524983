package com.google.android.gms.maps;

import android.content.Context;

/**
 * Stand-in for the Maps SDK's initializer: nothing to set up.
 */
public class MapsInitializer {

    public static int initialize(Context context) {
        return 0;
    }
}
