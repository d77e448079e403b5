/*
 * The app's general bridge module for JavaScript. Each method fronts one helper: document
 * download into a user-picked file (DocumentDownloadSaver), the cached device id
 * (ForegroundDeviceIdCache, fetched only while an activity is in the foreground), the chosen
 * language (LocaleHelper), the shared HTTP headers, the web and remote-control screens, a single
 * location fix (SingleLocationHelper) and the log file (LogFileWriter). sendIoTRTCDevLog forwards
 * RTC diagnostic lines to JavaScript as "IoTRTCDevLog" events through the live module.
 */
package com.calvotor.app.rn;

import android.content.Intent;
import android.location.Location;
import android.provider.Settings;

import androidx.annotation.NonNull;

import com.calvotor.app.MainApplication;
import com.calvotor.app.ui.WAWARemoteControlActivity;
import com.calvotor.app.ui.WebViewActivity;
import com.calvotor.app.utils.LocaleHelper;
import com.calvotor.app.utils.LogFileWriter;
import com.calvotor.app.utils.SingleLocationHelper;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class AndroidModule extends ReactContextBaseJavaModule {

    /**
     * Set by the most recently constructed module and read from any thread by the static
     * sendIoTRTCDevLog; volatile makes that write visible without locking.
     */
    private static volatile AndroidModule instance;

    private final ReactApplicationContext reactContext;
    private final DocumentDownloadSaver documentDownloadSaver;
    private final ForegroundDeviceIdCache deviceIdCache = new ForegroundDeviceIdCache();

    public AndroidModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        documentDownloadSaver = new DocumentDownloadSaver(reactContext);
        instance = this;
    }

    @NonNull
    @Override
    public String getName() {
        return "AndroidModule";
    }

    /** Dropped while no module is live or its React instance is gone. */
    public static void sendIoTRTCDevLog(String line) {
        // Reading the field once means the null check and the emit refer to the same module, even
        // if invalidate clears the field in between.
        AndroidModule module = instance;
        if (module == null || !module.reactContext.hasActiveReactInstance()) {
            return;
        }
        WritableMap params = Arguments.createMap();
        params.putString("line", line);
        module.reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("IoTRTCDevLog", params);
    }

    @ReactMethod
    public void saveDocument(String url, String filename, String mimeType, Promise promise) {
        documentDownloadSaver.save(url, filename, mimeType, promise);
    }

    @ReactMethod
    public void getDeviceId(Promise promise) {
        // The cache receives whether an activity is current plus a supplier that reads
        // Settings.Secure.ANDROID_ID; the promise resolves with whatever the cache returns.
        promise.resolve(deviceIdCache.get(getCurrentActivity() != null,
                () -> Settings.Secure.getString(reactContext.getContentResolver(), Settings.Secure.ANDROID_ID)));
    }

    @ReactMethod
    public void setLanguage(String language) {
        LocaleHelper.persist(reactContext, language);
    }

    @ReactMethod
    public void getLanguage(Promise promise) {
        // With nothing persisted, the system language code is the fallback.
        promise.resolve(LocaleHelper.getPersistedData(reactContext, LocaleHelper.getSystemLanguageCode()));
    }

    /** Replaces the headers sent with the app's own HTTP calls and read by the MQTT client. */
    @ReactMethod
    public void setHeaders(ReadableMap headers) {
        // Clearing first drops keys that are absent from the new map; null values are skipped
        // because a ConcurrentHashMap rejects them with NullPointerException.
        MainApplication.headers.clear();
        ReadableMapKeySetIterator it = headers.keySetIterator();
        while (it.hasNextKey()) {
            String key = it.nextKey();
            String value = headers.getString(key);
            if (value != null) {
                MainApplication.headers.put(key, value);
            }
        }
    }

    @ReactMethod
    public void openWebView(String url, String title) {
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the React
        // application context, not from an activity.
        Intent intent = new Intent(reactContext, WebViewActivity.class)
                .putExtra("url", url)
                .putExtra("title", title)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        reactContext.startActivity(intent);
    }

    @ReactMethod
    public void openRemoteControl() {
        reactContext.startActivity(new Intent(reactContext, WAWARemoteControlActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @ReactMethod
    public void getLocation(Promise promise) {
        // The fix is waited for up to 10 s; success resolves {latitude, longitude, accuracy} with
        // accuracy widened from float to double, and any error rejects with LOCATION_ERROR and the
        // helper's message.
        new SingleLocationHelper(reactContext).getLocation(10_000L, new SingleLocationHelper.LocationCallback() {
            @Override
            public void onSuccess(@NonNull Location location) {
                WritableMap map = Arguments.createMap();
                map.putDouble("latitude", location.getLatitude());
                map.putDouble("longitude", location.getLongitude());
                map.putDouble("accuracy", location.getAccuracy());
                promise.resolve(map);
            }

            @Override
            public void onError(@NonNull String errorMessage) {
                promise.reject("LOCATION_ERROR", errorMessage);
            }
        });
    }

    @ReactMethod
    public void writeLog(String tag, String message) {
        LogFileWriter.getInstance(reactContext).writeLog(tag, message);
    }

    @ReactMethod
    public void getLogFilePath(Promise promise) {
        promise.resolve(LogFileWriter.getInstance(reactContext).getCurrentLogFilePath());
    }

    @Override
    public void invalidate() {
        documentDownloadSaver.invalidate();
        deviceIdCache.clear();
        // The field is cleared only if it still points at this module, so an older module being
        // invalidated cannot wipe a newer module's registration.
        if (instance == this) {
            instance = null;
        }
        super.invalidate();
    }
}
