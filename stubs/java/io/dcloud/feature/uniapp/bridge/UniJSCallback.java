package io.dcloud.feature.uniapp.bridge;

/**
 * Stand-in for the uni-app SDK's callback into JavaScript (not served).
 */
public interface UniJSCallback {
    void invoke(Object data);
}
