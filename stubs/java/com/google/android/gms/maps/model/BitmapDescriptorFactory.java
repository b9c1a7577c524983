package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Stand-in for the Maps SDK's icon factory.
 */
public class BitmapDescriptorFactory {

    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        return new BitmapDescriptor(bitmap);
    }
}
