package com.google.firebase.iid;

/**
 * Stand-in for Firebase's instance id result (not available on this host).
 */
public interface InstanceIdResult {
    String getId();

    String getToken();
}
