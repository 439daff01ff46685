/*
 * Receives exactly one outcome per SDK call, always on the main thread.
 */
package com.fendetor.android.plugin.controller;

public interface SdkResponseHandler<T> {

    void onSuccess(T result);

    // result: what the server answered, if anything
    void onError(Object result, Throwable e);
}
