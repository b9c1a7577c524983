package my.com.elnefen.SSMobileWalletKit.ui;

import android.app.Activity;

import io.card.payment.CreditCard;

/**
 * Stand-in for the wallet SDK's card-scan screen (the vendor SDK is not served): it holds the
 * delegate that the scan result reports to.
 */
public class SSCardIOActivity extends Activity {

    public interface SSCardIODelegate {
        void ssCardIODelegateBtnBackIsPressed();

        void ssCardIODelegateDidFinishScanCard(CreditCard card);

        void ssCardIODelegateDidReceivedError();

        void ssCardIODelegateManualEntryIsPressed();
    }

    public static SSCardIODelegate delegate;

    public static void setDelegate(SSCardIODelegate d) {
        delegate = d;
    }
}
