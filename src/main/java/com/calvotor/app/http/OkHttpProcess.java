/*
 * IHttpProcess over OkHttp: builds each of the five request shapes, passes it through
 * HttpRequestGate, and reports to the CallBack (onStart, then onSuccess with the body and headers
 * or onFailure, then onFinish) or, for downloads, to the two listeners.
 */
package com.calvotor.app.http;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * All five request methods share one OkHttpClient; each call is handed to HttpRequestGate.submit,
 * and every OkHttp callback below calls HttpRequestGate.INSTANCE.finish() first, so each submit is
 * paired with one finish whatever the outcome.
 */
public class OkHttpProcess implements IHttpProcess {

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final MediaType OCTET = MediaType.get("application/octet-stream");

    private final OkHttpClient client;

    /**
     * The phase logger must be applied to the builder before build(), since a built OkHttpClient's
     * configuration cannot be changed.
     */
    public OkHttpProcess() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        HttpCallPhaseLogger.applyTo(builder);
        client = builder.build();
    }

    @Override
    public void get(String url, Map<String, Object> params, Object tag, Map<String, String> header, CallBack callBack) {
        // HttpUrl.get throws on a malformed url, and it does so before execute runs, so in that
        // case the CallBack gets no onStart at all.
        HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
        if (params != null) {
            for (Map.Entry<String, Object> e : params.entrySet()) {
                // Values are stringified with String.valueOf and percent-encoded, so {page: 2, q:
                // "a b"} gives ?page=2&q=a%20b and a null value is sent as the text "null".
                urlBuilder.addQueryParameter(e.getKey(), String.valueOf(e.getValue()));
            }
        }
        execute(request(urlBuilder.build().toString(), tag, header).get().build(), callBack);
    }

    @Override
    public void post(String url, Map<String, Object> params, Object tag, Map<String, String> header, CallBack callBack) {
        // Same String.valueOf rule as get, but sent as an application/x-www-form-urlencoded body.
        FormBody.Builder form = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, Object> e : params.entrySet()) {
                form.add(e.getKey(), String.valueOf(e.getValue()));
            }
        }
        execute(request(url, tag, header).post(form.build()).build(), callBack);
    }

    @Override
    public void post(String url, String json, Object tag, Map<String, String> header, CallBack callBack) {
        // A null json still makes a POST, with an empty body typed as JSON.
        execute(request(url, tag, header).post(RequestBody.create(json == null ? "" : json, JSON)).build(), callBack);
    }

    @Override
    public void uploadFile(String url, Map<String, Object> params, Object tag, Map<String, String> header, CallBack callBack, File... files) {
        // Params come first as plain form fields, then every file is added under the same part
        // name "file" with its own file name; with no files only the params are sent.
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        if (params != null) {
            for (Map.Entry<String, Object> e : params.entrySet()) {
                body.addFormDataPart(e.getKey(), String.valueOf(e.getValue()));
            }
        }
        if (files != null) {
            for (File file : files) {
                body.addFormDataPart("file", file.getName(), RequestBody.create(file, OCTET));
            }
        }
        execute(request(url, tag, header).post(body.build()).build(), callBack);
    }

    @Override
    public void downloadFile(String url, String savePath, String fileName, Object tag, Map<String, String> header,
                             DownloadListener downloadListener, ProgressListener listener) {
        // Downloads bypass execute and the CallBack, so there is no onStart or onFinish, and
        // either listener may be null.
        Call call = client.newCall(request(url, tag, header).get().build());
        HttpRequestGate.INSTANCE.submit(() -> call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                HttpRequestGate.INSTANCE.finish();
                if (downloadListener != null) downloadListener.onDownloadFailed(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                HttpRequestGate.INSTANCE.finish();
                // The target is savePath/fileName; parent directories are only created once the
                // status is successful, so a failed status writes nothing to disk.
                File file = new File(savePath, fileName);
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful() || body == null) {
                        throw new HttpCallBack.HttpStatusException(response.code(), response.message());
                    }
                    file.getParentFile().mkdirs();
                    // contentLength is -1 when the server sends no length, and that -1 is passed
                    // on as total to every progress call.
                    long total = body.contentLength();
                    long current = 0;
                    byte[] buffer = new byte[8192];
                    try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                        int n;
                        // Progress is cumulative; for a 20000-byte body, current climbs chunk by
                        // chunk to 20000 while total stays 20000, or -1 if unknown.
                        while ((n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                            current += n;
                            if (listener != null) listener.onProgress(current, total);
                        }
                    }
                    // Success is reported only after the inner try-with-resources has closed both
                    // streams, so the file is fully written.
                    if (downloadListener != null) downloadListener.onDownloadSuccess(file);
                } catch (Exception e) {
                    if (downloadListener != null) downloadListener.onDownloadFailed(e);
                }
            }
        }), call::cancel);
    }

    private static Request.Builder request(String url, Object tag, Map<String, String> header) {
        // A tag is set only when non-null, and header entries with a null key or value are
        // skipped; header() replaces any earlier value of the same name.
        Request.Builder builder = new Request.Builder().url(url);
        if (tag != null) builder.tag(tag);
        if (header != null) {
            for (Map.Entry<String, String> e : header.entrySet()) {
                if (e.getKey() != null && e.getValue() != null) builder.header(e.getKey(), e.getValue());
            }
        }
        return builder;
    }

    private void execute(Request request, CallBack callBack) {
        // onStart runs on the caller's thread before the gate queues the call, while the outcome
        // callbacks run on an OkHttp background thread, which is why HttpCallBack posts its
        // results to the main thread.
        callBack.onStart();
        Call call = client.newCall(request);
        HttpRequestGate.INSTANCE.submit(() -> call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                HttpRequestGate.INSTANCE.finish();
                callBack.onFailure(e);
                callBack.onFinish();
            }

            @Override
            public void onResponse(Call call, Response response) {
                HttpRequestGate.INSTANCE.finish();
                try (ResponseBody body = response.body()) {
                    // The body is read in full even for error statuses, so a 404 with body "not
                    // found" becomes onFailure(HttpStatusException(404, "not found")).
                    String text = body == null ? "" : body.string();
                    if (response.isSuccessful()) {
                        callBack.onSuccess(text, response.headers());
                    } else {
                        callBack.onFailure(new HttpCallBack.HttpStatusException(response.code(), text));
                    }
                } catch (IOException e) {
                    // An IOException while reading the body also becomes onFailure; in every path
                    // onFinish comes last.
                    callBack.onFailure(e);
                }
                callBack.onFinish();
            }
        }), call::cancel);
    }
}
