package io.dcloud.feature.sdk;

/**
 * Stand-in for the uni-app mini-program SDK's init config (the SDK is not served): the app's
 * InitConfigListener is handed a builder and sets nothing on it.
 */
public class DCSDKInitConfig {

    public static class Builder {

        public DCSDKInitConfig build() {
            return new DCSDKInitConfig();
        }
    }
}
