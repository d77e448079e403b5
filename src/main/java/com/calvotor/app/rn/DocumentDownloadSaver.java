/*
 * Saves a file fetched over HTTP into a document the user picks through the system create-document
 * screen. save runs on the UI thread: it records the promise and the built request, then opens the
 * picker. onActivityResult receives the picker result as a registered activity listener and starts
 * an OkHttp download that streams the body into the chosen content URI. pendingPromise,
 * pendingRequest and downloadCall hold the state of the one save allowed at a time. finish is the
 * only method that clears them and settles the promise. invalidate blocks further saves and
 * rejects any save still running.
 */
package com.calvotor.app.rn;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableMap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

final class DocumentDownloadSaver extends BaseActivityEventListener {
    /**
     * Request code that links the picker result back to this listener; results carrying any other
     * code are ignored.
     */
    private static final int CREATE_DOCUMENT_REQUEST = 7143;

    private final ReactApplicationContext context;
    /**
     * Non-null from picker launch until completion; finish also compares against it as an identity
     * token.
     */
    private Promise pendingPromise;
    private Request pendingRequest;
    private Call downloadCall;
    /**
     * Set by invalidate and never reset, so every later save call is rejected.
     */
    private boolean invalidated;

    DocumentDownloadSaver(ReactApplicationContext reactContext) {
        context = reactContext;
        // Registering here lets onActivityResult receive the picker result; invalidate unregisters
        // it.
        reactContext.addActivityEventListener(this);
    }

    void save(String url, String filename, String mimeType, Promise promise) {
        UiThreadUtil.runOnUiThread(() -> {
            // Checked on the UI thread, where finish also clears state, so a second save during a
            // running one is rejected and cannot overwrite the pending promise.
            if (invalidated || pendingPromise != null) {
                promise.reject("DOWNLOAD_UNAVAILABLE", "Document download is unavailable or already in progress");
                return;
            }
            Activity activity = context.getCurrentActivity();
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                promise.reject("DOWNLOAD_FAILED", "No activity available to save the document");
                return;
            }

            // Stored before the request is built so that a malformed URL, which makes the builder
            // throw, is still settled through finish, which acts only on the stored promise.
            pendingPromise = promise;
            try {
                // Keep the URL in native memory. It is never launched by the system downloader or browser.
                pendingRequest = new Request.Builder().url(url).build();
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                // A null or empty MIME type falls back to a generic binary type for the picker.
                intent.setType(mimeType == null || mimeType.isEmpty() ? "application/octet-stream" : mimeType);
                intent.putExtra(Intent.EXTRA_TITLE, filename);
                activity.startActivityForResult(intent, CREATE_DOCUMENT_REQUEST);
            } catch (Exception error) {
                finish(promise, null, error);
            }
        });
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Ignores results with other request codes, results with no save pending, and any repeat
        // result once a download has started.
        if (requestCode != CREATE_DOCUMENT_REQUEST || pendingPromise == null || downloadCall != null) return;
        Promise promise = pendingPromise;
        if (resultCode != Activity.RESULT_OK) {
            WritableMap cancelResult = Arguments.createMap();
            cancelResult.putBoolean("cancelled", true);
            finish(promise, cancelResult, null);
            return;
        }

        // Only content-scheme URIs are accepted because the output is opened through the
        // ContentResolver.
        Uri destination = data == null ? null : data.getData();
        if (destination == null || !ContentResolver.SCHEME_CONTENT.equals(destination.getScheme())) {
            finish(promise, null, new IOException("No document selected"));
            return;
        }

        try {
            // Stream the response chunks directly into the selected document.
            downloadCall = new OkHttpClient().newCall(pendingRequest);
            downloadCall.enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException error) {
                    finish(promise, null, error);
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) {
                    // Closing the response releases the connection on every path, including the
                    // thrown status error.
                    try (response) {
                        // A non-2xx status becomes an error carrying the code, e.g. a 404 response
                        // rejects with "Download HTTP status 404".
                        if (!response.isSuccessful() || response.body() == null) {
                            throw new IOException("Download HTTP status " + response.code());
                        }
                        try (InputStream input = response.body().byteStream();
                             OutputStream output = context.getContentResolver().openOutputStream(destination, "wt")) {
                            if (output == null) {
                                throw new IOException("Cannot open the selected document");
                            }
                            byte[] buffer = new byte[8192];
                            int read;
                            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                        }
                        WritableMap result = Arguments.createMap();
                        result.putBoolean("saved", true);
                        finish(promise, result, null);
                    } catch (Exception error) {
                        finish(promise, null, error);
                    }
                }
            });
        } catch (Exception error) {
            finish(promise, null, error);
        }
    }

    /**
     * Keeps all state writes on the UI thread. The identity check means a promise is settled at
     * most once: a late callback whose promise is no longer pending finds pendingPromise changed
     * or null and returns.
     */
    private void finish(Promise promise, WritableMap result, Exception error) {
        UiThreadUtil.runOnUiThread(() -> {
            if (pendingPromise != promise) return;
            pendingPromise = null;
            pendingRequest = null;
            downloadCall = null;
            if (error == null) promise.resolve(result);
            else promise.reject("DOWNLOAD_FAILED", error.getMessage(), error);
        });
    }

    /**
     * Cancelling the call leads OkHttp to report a failure, and the finish below also rejects.
     * Whichever finish runs first settles the promise, and the other finds the state cleared and
     * does nothing.
     */
    void invalidate() {
        UiThreadUtil.runOnUiThread(() -> {
            invalidated = true;
            context.removeActivityEventListener(this);
            if (downloadCall != null) downloadCall.cancel();
            if (pendingPromise != null) finish(pendingPromise, null, new IOException("Document download was cancelled"));
        });
    }
}
