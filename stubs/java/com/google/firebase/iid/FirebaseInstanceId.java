package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

/**
 * Stand-in for Firebase instance ids (they need the Play services app, which this host lacks):
 * the id and its push token are made on the device, once per process.
 */
public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;
    private final String id = UUID.randomUUID().toString();
    private final String token = id.replace("-", "") + ":" + UUID.randomUUID().toString().replace("-", "");

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return new Task<InstanceIdResult>(new InstanceIdResult() {
            public String getId() {
                return id;
            }

            public String getToken() {
                return token;
            }
        }, null);
    }
}
