package com.salesforce.marketingcloud.messages.push;

import com.google.firebase.messaging.RemoteMessage;

/**
 * Stand-in for the Marketing Cloud push handler (not served): a Marketing Cloud push is one whose
 * data carries the _sid key.
 */
public class PushMessageManager {

    public static boolean isMarketingCloudPush(RemoteMessage message) {
        return message != null && message.getData().containsKey("_sid");
    }

    public boolean handleMessage(RemoteMessage message) {
        return isMarketingCloudPush(message);
    }
}
