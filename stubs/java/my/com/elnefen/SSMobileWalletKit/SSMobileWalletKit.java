package my.com.elnefen.SSMobileWalletKit;

import android.app.Activity;

/**
 * Stand-in for the wallet card-binding SDK's entry (the vendor SDK is not served): cancelling a
 * binding closes the binding screen.
 */
public class SSMobileWalletKit {

    public static void cancelBindCard(Activity activity) {
        activity.finish();
    }
}
