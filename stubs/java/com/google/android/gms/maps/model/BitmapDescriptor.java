package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Stand-in for the Maps SDK's marker icon: the bitmap it shows.
 */
public class BitmapDescriptor {

    public final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
