package com.calrenix.myfami.barcode;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * The gift card scanner: the barcode capture screen, reading the formats named in the
 * SCAN_FORMATS extra (CODE_39 for gift cards); its result is read with
 * IntentIntegrator.parseActivityResult.
 */
public class GiftCardCaptureActivity extends CaptureActivity {
}
