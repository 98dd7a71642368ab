package com.renledex.pillowsdk.interfs;

/**
 * Receives the result of an SDK call: a Boolean, an Integer, a String, a list of summaries or a
 * detail, depending on the method.
 */
public interface ResultCallback {
    void onResult(Method method, Object result);
}
