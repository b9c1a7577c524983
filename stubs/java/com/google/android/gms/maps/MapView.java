package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for the Maps SDK's map view (it needs the Play services app, which this host lacks):
 * an empty frame whose getMapAsync hands over (posted) one GoogleMap that keeps what it is given.
 */
public class MapView extends FrameLayout {

    private final GoogleMap map = new GoogleMap();

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    /** as the SDK does, the map is handed over later on the main thread, not during the call */
    public void getMapAsync(OnMapReadyCallback callback) {
        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }
}
