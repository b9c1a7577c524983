package my.com.elnefen.SSMobileWalletKit.ui;

import android.app.Activity;

/**
 * Stand-in for the wallet SDK's card-binding screen (the vendor SDK is not served): it holds the
 * delegate that its camera button reports to.
 */
public class SSBindCardActivity extends Activity {

    public interface SSBindCardDelegate {
        void ssBindCardDelegateBtnCameraIsPressed();
    }

    public static SSBindCardDelegate delegate;

    public static void setDelegate(SSBindCardDelegate d) {
        delegate = d;
    }
}
