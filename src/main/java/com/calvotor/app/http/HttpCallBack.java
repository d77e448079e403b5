/*
 * CallBack that parses the response body with fastjson into the type argument of the anonymous
 * subclass and hands it to onSuccessed on the main thread; a non-200 HTTP status, a transport
 * failure or a body that does not parse goes to onFailured instead.
 */
package com.calvotor.app.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.Headers;

public abstract class HttpCallBack<T> implements CallBack {

    protected final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public HttpCallBack(Context context) {
        this.context = context;
    }

    public abstract void onSuccessed(T response);

    public abstract void onFailured(String errorcode, String msg);

    @Override
    public void onSuccess(String response) {
        T model;
        try {
            Type type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
            model = JSON.parseObject(response, type);
        } catch (Exception e) {
            mainHandler.post(() -> onFailured(String.valueOf(HttpResultCode.UNKNOWN_ERROR), e.getMessage()));
            return;
        }
        mainHandler.post(() -> onSuccessed(model));
    }

    @Override
    public void onSuccess(String response, Headers headers) {
        onSuccess(response);
    }

    @Override
    public void onFailure(Exception e) {
        String code = e instanceof HttpStatusException
                ? String.valueOf(((HttpStatusException) e).code)
                : String.valueOf(e instanceof java.net.SocketTimeoutException ? HttpResultCode.TIMEOUT : HttpResultCode.NETWORK_ERROR);
        mainHandler.post(() -> onFailured(code, e.getMessage()));
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onFinish() {
    }

    /** A response that arrived with an HTTP status other than 2xx. */
    public static class HttpStatusException extends Exception {
        public final int code;

        public HttpStatusException(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
