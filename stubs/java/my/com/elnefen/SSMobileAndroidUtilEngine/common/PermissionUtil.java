package my.com.elnefen.SSMobileAndroidUtilEngine.common;

import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * Stand-in for the wallet SDK's permission helper (the vendor SDK is not served).
 */
public class PermissionUtil {

    public enum PermissionState {
        GRANT, DENY
    }

    public static PermissionState check(Activity activity, String permission) {
        return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
                ? PermissionState.GRANT : PermissionState.DENY;
    }
}
