package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase's push message (Firebase needs the Play services app, which this host
 * lacks): it carries the sender, the type, the data and the notification body that a push brings.
 */
public class RemoteMessage {

    private final String from;
    private final String messageType;
    private final Map<String, String> data;
    private final Notification notification;

    public RemoteMessage(String from, String messageType, Map<String, String> data, String notificationBody) {
        this.from = from;
        this.messageType = messageType;
        this.data = data == null ? new HashMap<String, String>() : data;
        this.notification = notificationBody == null ? null : new Notification(notificationBody);
    }

    public String getFrom() {
        return from;
    }

    public String getMessageType() {
        return messageType;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
