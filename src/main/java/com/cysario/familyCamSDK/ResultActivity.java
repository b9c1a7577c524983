/*
 * Shows the zxing capture layout and gives its barcode view to a ResultManager. The manager is set
 * up from the launching intent and any saved state, then told to decode; every later lifecycle
 * callback is passed on to it after the superclass call.
 */
package com.cysario.familyCamSDK;

import android.app.Activity;
import android.os.Bundle;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;

/**
 * The QR capture screen that ResultIntentIntegerator opens: the scanner view, driven by
 * ResultManager, which returns only codes of the expected format.
 */
public class ResultActivity extends Activity {

    private ResultManager manager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.google.zxing.client.android.R.layout.zxing_capture);
        // The view exists only after setContentView has inflated the layout, so this lookup must
        // come after it.
        DecoratedBarcodeView barcodeView = (DecoratedBarcodeView) findViewById(com.google.zxing.client.android.R.id.zxing_barcode_scanner);
        manager = new ResultManager(this, barcodeView);
        manager.initializeFromIntent(getIntent(), savedInstanceState);
        // decode is called only once initializeFromIntent has received the intent and saved state.
        manager.decode();
    }

    @Override
    protected void onResume() {
        super.onResume();
        manager.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        manager.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        manager.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        manager.onSaveInstanceState(outState);
    }
}
