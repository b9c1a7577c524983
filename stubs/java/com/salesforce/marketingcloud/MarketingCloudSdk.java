package com.salesforce.marketingcloud;

import com.salesforce.marketingcloud.messages.push.PushMessageManager;

/**
 * Stand-in for the Marketing Cloud push SDK (not served). The app never initialises it, so
 * requestSdk never becomes ready.
 */
public class MarketingCloudSdk {

    public interface WhenReadyListener {
        void ready(MarketingCloudSdk sdk);
    }

    public static void requestSdk(WhenReadyListener listener) {
    }

    public PushMessageManager getPushMessageManager() {
        return new PushMessageManager();
    }
}
