/*
 * Runs continuous barcode decoding on a DecoratedBarcodeView and finishes only when the scanned
 * text matches the format for the current mode. decode starts the loop with the callback below.
 * Each result is checked against the static FamilyCamWebFragment.isPayBill flag, and a match
 * pauses the view and passes the result to CaptureManager.returnResult after a short delay. Text
 * that does not match is ignored, so scanning goes on.
 */
package com.cysario.familyCamSDK;

import android.app.Activity;
import android.os.Handler;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.util.List;

public class ResultManager extends CaptureManager {

    private DecoratedBarcodeView barcodeView;
    /**
     * Milliseconds between accepting a code and returning it.
     */
    private static final long DELAY_BEEP = 150L;


    private BarcodeCallback callback = new BarcodeCallback() {
        @Override
        public void barcodeResult(final BarcodeResult result) {
            String resultStringCheck = result.getResult().getText();
            // The text before the first colon must be exactly 77 characters long. Index 0 always
            // exists, so "abc:x" checks "abc", and text with no colon is checked whole.
            boolean isCollectiveInvoiceValid = resultStringCheck.split(":", -1)[0].length() == 77;
            // Pay-bill codes must be exactly 32 characters in total.
            boolean isPayBillValid = resultStringCheck.length() == 32;
            boolean isResultValid;
            // The expected code format depends on the current mode
            if(FamilyCamWebFragment.isPayBill) {
                isResultValid = isPayBillValid;
            } else {
                isResultValid = isCollectiveInvoiceValid;
            }
            if (isResultValid) {
                barcodeView.pause();
                // Handler() uses the current thread's looper, so returnResult runs on the thread
                // that delivered this callback.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        returnResult(result);
                    }
                }, DELAY_BEEP);
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
            // Possible result points are ignored
        }
    };


    public ResultManager(Activity activity, DecoratedBarcodeView barcodeView) {
        super(activity, barcodeView);
        this.barcodeView = barcodeView;
    }


    @Override
    public void decode() {
        barcodeView.decodeContinuous(callback);
    }
}
