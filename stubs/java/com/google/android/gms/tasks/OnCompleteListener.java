package com.google.android.gms.tasks;

/**
 * Stand-in for Play services' task listener (not available on this host).
 */
public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
