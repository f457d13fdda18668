package io.dcloud.feature.uniapp.bridge;

/**
 * Stand-in for the uni-app runtime's callback into JS: invoke answers once, invokeAndKeepAlive
 * may be called again.
 */
public interface UniJSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
