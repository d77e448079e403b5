/*
 * Result hooks for one HttpHelper request: onStart before it is sent, one of the onSuccess or
 * onFailure calls with the outcome, then onFinish.
 */
package com.calvotor.app.http;

import okhttp3.Headers;

public interface CallBack {

    void onSuccess(String response);

    void onSuccess(String response, Headers headers);

    void onFailure(Exception e);

    void onStart();

    void onFinish();
}
