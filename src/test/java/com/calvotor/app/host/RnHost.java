/*
 * The host example (README): does the React Native runtime's part under Robolectric and no more.
 * It takes the packages of MainApplication's ReactNativeHost, builds a ReactApplicationContext,
 * creates every native module and view manager of the project's packages, lists them, then calls
 * the module method named by -Dcall=Module.method with the JSON array -Dargs as its arguments
 * (a trailing Promise or Callback is supplied) and prints what it resolves, rejects, returns or emits (events
 * are printed by the bridge stand-in in stubs/rnbridge). Not a test; run it with
 * mvn -q test -Dtest=RnHost -Dsurefire.failIfNoSpecifiedTests=false -Dcall=... -Dargs='[...]'
 */
package com.calvotor.app.host;

import com.calvotor.app.MainApplication;
import com.calvotor.app.ble.StandInPeripheral;
import com.calvotor.app.iot.IoTRTCCallController;
import com.calvotor.app.http.DownloadListener;
import com.calvotor.app.http.HttpCallBack;
import com.calvotor.app.http.HttpHelper;
import com.calvotor.app.model.BaseResponseModel;
import com.calvotor.app.utils.PrivacyConsent;
import com.calvotor.app.utils.SPUtils;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ViewManager;

import android.content.Intent;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.tencent.liteav.iot.TXIoTEngine;
import com.tencent.liteav.iot.TXIoTEngineDef;
import com.tencent.rtmp.ui.TXCloudVideoView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs as a Robolectric test so Maven can launch it with a full Android environment; native
 * graphics mode makes views draw real pixels for png.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class RnHost {

    /**
     * Every line the host prints starts with [host], which sets it apart from the app's own log
     * output.
     */
    static void say(String line) {
        System.out.println("[host] " + line);
    }

    /** The project's modules, created from MainApplication's packages (RN's own packages aside). */
    public static List<NativeModule> modules(ReactApplicationContext context, List<ViewManager> viewManagers) {
        // Only packages whose class lies under com.calvotor. contribute; each adds its native
        // modules to the returned list and its view managers to the caller's list. Needs
        // MainApplication.mainApplication to be set and its host's ReactInstanceManager to list
        // the packages.
        List<NativeModule> modules = new ArrayList<>();
        for (ReactPackage p : MainApplication.mainApplication.getReactNativeHost().getReactInstanceManager().getPackages()) {
            if (!p.getClass().getName().startsWith("com.calvotor.")) {
                continue;
            }
            modules.addAll(p.createNativeModules(context));
            viewManagers.addAll(p.createViewManagers(context));
        }
        return modules;
    }

    /**
     * Turns parsed JSON into the bridge's types, recursively: objects become JavaOnlyMap, arrays
     * JavaOnlyArray, JSONObject.NULL null, and strings, numbers and booleans pass through. For
     * example {"a":[1,null]} becomes a map with a → [1, null].
     */
    static Object fromJson(Object value) throws Exception {
        if (value instanceof JSONObject) {
            JSONObject o = (JSONObject) value;
            List<Object> kv = new ArrayList<>();
            for (java.util.Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                kv.add(k);
                kv.add(fromJson(o.get(k)));
            }
            // JavaOnlyMap.of takes alternating keys and values, in the order kv was filled.
            return JavaOnlyMap.of(kv.toArray());
        }
        if (value instanceof JSONArray) {
            JSONArray a = (JSONArray) value;
            Object[] items = new Object[a.length()];
            for (int i = 0; i < a.length(); i++) items[i] = fromJson(a.get(i));
            return JavaOnlyArray.of(items);
        }
        return value == JSONObject.NULL ? null : value;
    }

    /**
     * JSON numbers come out as Integer, Long or Double, while Method.invoke needs the parameter's
     * exact type. So 1 for a double parameter becomes 1.0, and 2.7 for an int becomes 2, since
     * intValue truncates. Other values and types are returned unchanged.
     */
    static Object convert(Object value, Class<?> type) {
        if (value instanceof Number) {
            Number n = (Number) value;
            if (type == int.class || type == Integer.class) return n.intValue();
            if (type == double.class || type == Double.class) return n.doubleValue();
            if (type == long.class) return n.longValue();
            if (type == float.class) return n.floatValue();
        }
        return value;
    }

    /** A Promise that records "resolve:value" or "reject:code" in settled. */
    public static Promise recordingPromise(List<String> settled) {
        // A dynamic proxy, so every Promise method, resolve or any reject overload, lands here and
        // records its name with its first argument, which for reject is the code. A ReadableMap is
        // turned into a HashMap so the entry prints as resolve:{name=Robot-1, ...}. The handler
        // returns null, which suits the void methods.
        return (Promise) java.lang.reflect.Proxy.newProxyInstance(Promise.class.getClassLoader(), new Class<?>[]{Promise.class},
                (proxy, method, args) -> {
                    Object first = args == null ? null : args[0];
                    if (first instanceof ReadableMap) first = ((ReadableMap) first).toHashMap();
                    settled.add(method.getName() + ":" + first);
                    return null;
                });
    }

    /** Logs the engine in, as nothing in the app does. */
    public static void login(android.content.Context context, String userId, String appId, String signatureText) {
        // Only the signature text is set on the signature object before login.
        TXIoTEngine.TXIoTUserSignature signature = new TXIoTEngine.TXIoTUserSignature();
        signature.signature = signatureText;
        TXIoTEngine.getInstance(context).login(userId, appId, signature);
    }

    /**
     * A camera frame showing a QR code of text printed at error-correction level, or a blank frame
     * when text is null.
     */
    public static com.google.zxing.RGBLuminanceSource qrFrame(String text, com.google.zxing.qrcode.decoder.ErrorCorrectionLevel level)
            throws Exception {
        int size = 240;
        int[] pixels = new int[size * size];
        java.util.Arrays.fill(pixels, 0xFFFFFFFF);
        if (text != null) {
            com.google.zxing.common.BitMatrix matrix = new com.google.zxing.qrcode.QRCodeWriter()
                    .encode(text, com.google.zxing.BarcodeFormat.QR_CODE, size, size,
                            java.util.Map.of(com.google.zxing.EncodeHintType.ERROR_CORRECTION, level));
            // Pixels are row-major: index p is column p % size and row p / size, so p = 241 is (1,
            // 1); set matrix bits become black.
            for (int p = 0; p < pixels.length; p++) if (matrix.get(p % size, p / size)) pixels[p] = 0xFF000000;
        }
        return new com.google.zxing.RGBLuminanceSource(size, size, pixels);
    }

    /**
     * Prints the outcome; every reject overload ends in reject(code, message), with throwables and
     * user-info maps printed through String.valueOf.
     */
    static Promise printingPromise(String call) {
        return new Promise() {
            public void resolve(Object value) {
                say(call + " resolved: " + (value instanceof ReadableMap ? ((ReadableMap) value).toHashMap() : value));
            }
            public void reject(String code, String message) { say(call + " rejected: " + code + " " + message); }
            public void reject(String code, Throwable throwable) { reject(code, String.valueOf(throwable)); }
            public void reject(String code, String message, Throwable throwable) { reject(code, message); }
            public void reject(Throwable throwable) { reject("ERROR", String.valueOf(throwable)); }
            public void reject(Throwable throwable, com.facebook.react.bridge.WritableMap userInfo) { reject(throwable); }
            public void reject(String code, com.facebook.react.bridge.WritableMap userInfo) { reject(code, String.valueOf(userInfo)); }
            public void reject(String code, Throwable throwable, com.facebook.react.bridge.WritableMap userInfo) { reject(code, throwable); }
            public void reject(String code, String message, com.facebook.react.bridge.WritableMap userInfo) { reject(code, message); }
            public void reject(String code, String message, Throwable throwable, com.facebook.react.bridge.WritableMap userInfo) { reject(code, message); }
            @Deprecated public void reject(String message) { reject("ERROR", message); }
        };
    }

    /** Calls module.method with the JSON arguments, adding a Promise or Callback when the method takes one last. */
    static Object call(List<NativeModule> modules, String call, String jsonArgs) throws Exception {
        // Splits at the first dot: BLEConnectModule.scanForName gives module BLEConnectModule and
        // method scanForName.
        String moduleName = call.substring(0, call.indexOf('.'));
        String methodName = call.substring(call.indexOf('.') + 1);
        // Null or empty arguments mean an empty JSON array.
        JSONArray args = new JSONArray(jsonArgs == null || jsonArgs.isEmpty() ? "[]" : jsonArgs);
        for (NativeModule module : modules) {
            if (!module.getName().equals(moduleName)) continue;
            // Public methods, inherited ones included; the first with the right name and count is
            // used, so among overloads of equal arity the pick follows getMethods' order.
            for (Method m : module.getClass().getMethods()) {
                Class<?>[] types = m.getParameterTypes();
                // A last parameter of type Promise or Callback is filled in here and not counted
                // against the JSON arguments: scanForName with ["Robot-1", 300] matches a
                // three-parameter method.
                boolean promise = types.length > 0
                        && (types[types.length - 1] == Promise.class || types[types.length - 1] == Callback.class);
                if (!m.getName().equals(methodName) || types.length != args.length() + (promise ? 1 : 0)) continue;
                Object[] values = new Object[types.length];
                for (int i = 0; i < args.length(); i++) values[i] = convert(fromJson(args.get(i)), types[i]);
                // Promises print their outcome; callbacks print all the values they receive.
                if (promise) values[types.length - 1] = types[types.length - 1] == Promise.class
                        ? printingPromise(call)
                        : (Callback) result -> say(call + " called back: " + java.util.Arrays.toString(result));
                Object result = m.invoke(module, values);
                // Only a method with a return value prints one.
                if (m.getReturnType() != void.class) say(call + " returned: " + result);
                return result;
            }
            // The module exists but has no matching method; modules later in the list with the
            // same name are not tried.
            throw new IllegalArgumentException("no method " + methodName + " taking " + args.length() + " arguments");
        }
        throw new IllegalArgumentException("no module " + moduleName);
    }

    /**
     * One host activity for the whole run, shared by every call that needs a window.
     */
    public static ActivityController<AppCompatActivity> host;
    private static FrameLayout content;
    /**
     * One view per view manager name, kept so later commands and props reach the same view.
     */
    public static final Map<String, android.view.View> views = new HashMap<>();
    /**
     * Fragments already reported, so each is printed once.
     */
    private static final java.util.Set<Object> shown = new java.util.HashSet<>();

    /** The host's resumed activity, made on first use and set as the context's current activity. */
    public static AppCompatActivity hostActivity(ReactApplicationContext context) {
        // setup() takes the activity to resumed, and onHostResume then makes it the context's
        // current activity for modules that ask for one. Only the first call's context is told,
        // since later calls find host set.
        if (host == null) {
            host = Robolectric.buildActivity(AppCompatActivity.class).setup();
            content = new FrameLayout(host.get());
            host.get().setContentView(content);
            context.onHostResume(host.get());
        }
        return host.get();
    }

    /** Makes context the current React context of MainApplication's ReactInstanceManager, as a started RN runtime does. */
    public static void attach(ReactApplicationContext context) throws Exception {
        // Sets the manager's private current-context field by reflection, so code reading the
        // current React context gets this one; attach must run before modules look for it.
        java.lang.reflect.Field current = com.facebook.react.ReactInstanceManager.class.getDeclaredField("mCurrentReactContext");
        current.setAccessible(true);
        current.set(MainApplication.mainApplication.getReactNativeHost().getReactInstanceManager(), context);
    }

    /**
     * IoTEngine.method, IoTFamily.method, IoTDevice.method and IoTCloudStorage.method [device, ...]
     * call TXIoTEngine, its family or device manager, or that device's cloud storage, as a caller
     * does. A device is given as "productId/deviceName", a time zone by its id; what the callback
     * receives is printed field by field.
     */
    static void iot(android.content.Context context, String call, JSONArray args) throws Exception {
        TXIoTEngine engine = TXIoTEngine.getInstance(context);
        String target = call.substring(0, call.indexOf('.'));
        String name = call.substring(call.indexOf('.') + 1);
        // For IoTCloudStorage the first argument names the device whose cloud storage receives the
        // call and is not passed on, so skip shifts the rest by one.
        int skip = target.equals("IoTCloudStorage") ? 1 : 0;
        // Chooses the receiver: family manager, device manager, that device's cloud storage, or
        // the engine itself for IoTEngine.
        Object receiver = target.equals("IoTFamily") ? engine.getFamilyManager()
                : target.equals("IoTDevice") ? engine.getDeviceManager()
                : skip == 1 ? engine.getCloudStorage((TXIoTEngineDef.TXIoTDeviceId) iotArg(args.get(0), TXIoTEngineDef.TXIoTDeviceId.class))
                : engine;
        if (receiver == null) {
            say(call + ": the engine hands out nothing (no user logged in)");
            return;
        }
        for (Method m : receiver.getClass().getMethods()) {
            Class<?>[] types = m.getParameterTypes();
            // The method must take the remaining arguments plus a trailing callback:
            // IoTCloudStorage.m ["p/d", 5] needs a method m of two parameters.
            if (!m.getName().equals(name) || types.length != args.length() - skip + 1) continue;
            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length - 1; i++) values[i] = iotArg(args.get(i + skip), types[i]);
            // The callback is always the last parameter; its success value is printed through
            // describe.
            values[types.length - 1] = new TXIoTEngineDef.TXIoTCallback<Object>() {
                public void onSuccess(Object result) { say(call + " succeeded: " + describe(result)); }
                public void onError(TXIoTEngineDef.TXIoTErrorCode code, String message) { say(call + " failed: " + code + " " + message); }
            };
            m.invoke(receiver, values);
            return;
        }
        throw new IllegalArgumentException("no method " + name + " taking " + (args.length() - skip) + " arguments");
    }

    static Object iotArg(Object value, Class<?> type) throws Exception {
        if (type == TXIoTEngineDef.TXIoTDeviceId.class) {
            // Split at the first slash only, so "p/d/e" gives product p and device d/e; with no
            // slash the device name is empty.
            String[] parts = String.valueOf(value).split("/", 2);
            TXIoTEngineDef.TXIoTDeviceId id = new TXIoTEngineDef.TXIoTDeviceId();
            id.productId = parts[0];
            id.deviceName = parts.length > 1 ? parts[1] : "";
            return id;
        }
        // An unknown id gives GMT, as TimeZone.getTimeZone does.
        if (type == java.util.TimeZone.class) return java.util.TimeZone.getTimeZone(String.valueOf(value));
        return convert(fromJson(value), type);
    }

    /** A result's public fields, nested; lists item by item. */
    static String describe(Object value) {
        // Scalars and enums print as their string form, and lists item by item. Any other object
        // prints as its public instance fields in getFields order, skipping names that begin with
        // two underscores. For example {name=x, items=[1, 2]}.
        if (value == null || value instanceof CharSequence || value instanceof Number || value instanceof Boolean || value instanceof Enum) {
            return String.valueOf(value);
        }
        if (value instanceof List) {
            List<String> items = new ArrayList<>();
            for (Object item : (List<?>) value) items.add(describe(item));
            return items.toString();
        }
        StringBuilder b = new StringBuilder("{");
        for (java.lang.reflect.Field f : value.getClass().getFields()) {
            if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) || f.getName().startsWith("__")) continue;
            try {
                // The separator goes in only when something already follows the opening brace.
                b.append(b.length() > 1 ? ", " : "").append(f.getName()).append('=').append(describe(f.get(value)));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return b.append('}').toString();
    }

    /**
     * -Dserve=DIR: a server on 127.0.0.1 (a free port) that answers a GET or POST of /path with the
     * file DIR/path, or 404.
     */
    static okhttp3.mockwebserver.MockWebServer fileServer(java.io.File dir) throws Exception {
        okhttp3.mockwebserver.MockWebServer server = new okhttp3.mockwebserver.MockWebServer();
        server.setDispatcher(new okhttp3.mockwebserver.Dispatcher() {
            public okhttp3.mockwebserver.MockResponse dispatch(okhttp3.mockwebserver.RecordedRequest request) {
                // The request's encoded path is resolved under dir, whatever the method: GET or
                // POST /a/b.json serves DIR/a/b.json, and the whole file becomes the body.
                java.io.File file = new java.io.File(dir, request.getRequestUrl().encodedPath());
                say("server: " + request.getMethod() + " " + request.getPath() + " (" + request.getBodySize() + " bytes) -> "
                        + (file.isFile() ? file : "404"));
                try {
                    return file.isFile() ? new okhttp3.mockwebserver.MockResponse().setBody(new okio.Buffer().write(
                            java.nio.file.Files.readAllBytes(file.toPath())))
                            : new okhttp3.mockwebserver.MockResponse().setResponseCode(404).setBody("no such file");
                } catch (java.io.IOException e) {
                    // A file that cannot be read answers 500 with the exception text.
                    return new okhttp3.mockwebserver.MockResponse().setResponseCode(500).setBody(e.toString());
                }
            }
        });
        // Port 0 lets the system pick a free port, read back through getPort.
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        return server;
    }

    /**
     * Http.get|paramPost [path, {params}], Http.jsonPost [path, json], Http.uploadFile [path, file]
     * and Http.downloadFile [path, dir, name] make that HttpHelper call on the API base that
     * initSdks set, printing what its callback or download listener receives.
     */
    static void http(String method, JSONArray a) throws Exception {
        // The first argument is the path appended to the base URL that initSdks configured.
        HttpHelper helper = HttpHelper.getInstance().appendUrl(a.getString(0));
        HttpCallBack<BaseResponseModel> callBack = new HttpCallBack<BaseResponseModel>(RuntimeEnvironment.getApplication()) {
            public void onSuccessed(BaseResponseModel r) {
                say("Http." + method + " model: code=" + r.getCode() + " msg=" + r.getMsg() + " data=" + r.getData());
            }
            public void onFailured(String code, String msg) { say("Http." + method + " failed: " + code + " " + msg); }
        };
        Map<String, Object> params = new HashMap<>();
        // A second argument that is missing or not an object leaves the parameters empty, since
        // optJSONObject gives null.
        JSONObject given = a.optJSONObject(1);
        for (java.util.Iterator<String> it = given == null ? java.util.Collections.emptyIterator() : given.keys(); it.hasNext(); ) {
            String key = it.next();
            params.put(key, given.get(key));
        }
        switch (method) {
            case "get": helper.addGetParam(params).get(callBack); break;
            case "paramPost": helper.addPostParam(params).paramPost(callBack); break;
            // jsonPost sends the second argument's JSON text as it is.
            case "jsonPost": helper.addJsonParam(a.get(1).toString()).jsonPost(callBack); break;
            case "uploadFile": helper.addFiles(new java.io.File[]{new java.io.File(a.getString(1))}).uploadFile(callBack); break;
            case "downloadFile":
                // The second and third arguments name the directory and the file name to save
                // under.
                helper.addSavePath(a.getString(1)).addFileName(a.getString(2)).addDownLoadListener(new DownloadListener() {
                    public void onDownloadSuccess(java.io.File file) { say("Http.downloadFile saved " + file + " (" + file.length() + " bytes)"); }
                    public void onDownloadFailed(Exception e) { say("Http.downloadFile failed: " + e); }
                }).downloadFile();
                break;
            default: throw new IllegalArgumentException("no Http." + method);
        }
    }

    /**
     * Answers the create-document screen as a user picking file would; the result goes to the
     * context as MainActivity hands it on.
     */
    public static void pickDocument(ReactApplicationContext context, org.robolectric.shadows.ShadowActivity.IntentForResult picker,
            java.io.File file) {
        // The parent directory is made first so the output stream can be opened.
        file.getParentFile().mkdirs();
        android.net.Uri uri = android.net.Uri.parse("content://com.calvotor.app.host.documents/" + file.getName());
        // Only the shadow content resolver knows this uri: anything the app writes to it through
        // openOutputStream goes into file.
        org.robolectric.Shadows.shadowOf(context.getContentResolver()).registerOutputStreamSupplier(uri, () -> {
            try {
                return new java.io.FileOutputStream(file);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        });
        say("create-document screen (" + picker.intent.getType() + ", " + picker.intent.getStringExtra(Intent.EXTRA_TITLE)
                + ") answered with " + file);
        // Hands back RESULT_OK with the uri as MainActivity would pass it on; host must exist,
        // which run ensures by calling hostActivity first.
        context.onActivityResult(host.get(), picker.requestCode, android.app.Activity.RESULT_OK, new Intent().setData(uri));
    }

    /**
     * The player last shown; once it is set, run prints its state after every call.
     */
    static com.calvotor.app.ui.VideoPlayerFragment videoPlayer;

    /**
     * VideoPlayer.show [url] shows VideoPlayerFragment as its RN host would (newInstance, an event
     * emitter to JS) in the host's activity; VideoPlayer.playPause and VideoPlayer.mute press its
     * buttons, VideoPlayer.seek [percent] taps its seek bar there, and VideoPlayer.watch [seconds]
     * lets that much time pass.
     */
    static void videoPlayer(ReactApplicationContext context, String action, JSONArray args) {
        if (action.equals("show")) {
            AppCompatActivity activity = hostActivity(context);
            // Each show adds its own container, with a fresh id that also serves as the view tag
            // for its JS events.
            FrameLayout box = new FrameLayout(activity);
            box.setId(android.view.View.generateViewId());
            content.addView(box);
            videoPlayer = com.calvotor.app.ui.VideoPlayerFragment.newInstance(args.optString(0));
            videoPlayer.setEventEmitter((name, params) -> context.getJSModule(
                    com.facebook.react.uimanager.events.RCTEventEmitter.class).receiveEvent(box.getId(), name, params));
            // commitNow creates the fragment's view at once, so later actions can find its
            // buttons.
            activity.getSupportFragmentManager().beginTransaction().add(box.getId(), videoPlayer, "VideoPlayerFragment").commitNow();
        } else if (action.equals("watch")) {
            // Advances the main looper one second at a time, so delayed work runs in the order it
            // would across that many seconds; no argument means 0 seconds.
            for (int second = 0; second < args.optInt(0); second++) ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        } else if (action.equals("seek")) {
            android.widget.SeekBar bar = videoPlayer.requireView().findViewById(com.calvotor.app.R.id.seek_bar);
            // The touch x lies that percent across the bar's track inside its padding: width 200,
            // padding 10 each side and 50 give 10 + 180 × 0.5 = 100.
            float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * args.optInt(0) / 100f;
            long now = android.os.SystemClock.uptimeMillis();
            // A press, then a release 50 ms later at mid-height, as a tap.
            bar.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
            bar.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        } else {
            // mute presses the mute button; any other action, playPause included, presses
            // play/pause.
            videoPlayer.requireView().findViewById(action.equals("mute") ? com.calvotor.app.R.id.mute_btn
                    : com.calvotor.app.R.id.play_pause_btn).performClick();
        }
    }

    /** What the user sees: each shown view with its size, and its text where it has one. */
    public static void describe(android.view.View view, String indent) {
        // A view that is not visible is skipped with all its children.
        if (view.getVisibility() != android.view.View.VISIBLE) return;
        // Each level indents two more spaces; TextView subclasses such as buttons also print their
        // text.
        say(indent + view.getClass().getSimpleName() + " " + view.getWidth() + "x" + view.getHeight()
                + (view instanceof android.widget.TextView ? " \"" + ((android.widget.TextView) view).getText() + "\"" : ""));
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) describe(group.getChildAt(i), indent + "  ");
        }
    }

    /** Saves a PNG of what the activity shows. */
    public static void png(android.app.Activity activity, java.io.File file) throws Exception {
        android.view.View root = activity.getWindow().getDecorView();
        // The decor view is drawn at its laid-out size; a window with zero width or height makes
        // createBitmap throw.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                android.graphics.Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        // getAbsoluteFile gives a bare file name a parent to create.
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        say("saved " + file + " (" + root.getWidth() + "x" + root.getHeight() + ")");
    }

    static IoTRTCCallController rtcCall;

    /**
     * IoTCall.start [video, productId, deviceName] places a call as a caller does (video views in
     * the host's activity); IoTCall.method [boolean] then calls that controller method.
     */
    static void rtcCall(ReactApplicationContext context, String method, JSONArray args) throws Exception {
        if (method.equals("start")) {
            boolean video = args.getBoolean(0);
            AppCompatActivity activity = hostActivity(context);
            // A video call gets two TXCloudVideoViews from the host activity; an audio call passes
            // null for both.
            rtcCall = new IoTRTCCallController(video, video ? new TXCloudVideoView(activity) : null,
                    video ? new TXCloudVideoView(activity) : null, new IoTRTCCallController.Listener() {
                        public void onConnected() { say("call connected"); }
                        public void onEnded() { say("call ended"); }
                        public void onError(String message) { say("call error: " + message); }
                    });
            rtcCall.start(activity, args.getString(1), args.getString(2));
        } else if (args.length() == 0) {
            IoTRTCCallController.class.getMethod(method).invoke(rtcCall);
        } else {
            IoTRTCCallController.class.getMethod(method, boolean.class).invoke(rtcCall, args.getBoolean(0));
        }
    }

    /**
     * View.command: sends the command (or sets the prop of that name to the first argument and ends
     * the props update) to the view manager named View, as JS does, on a view that the host creates
     * the first time (ids from 1001, in a resumed activity).
     */
    public static boolean command(ReactApplicationContext context, List<ViewManager> viewManagers, String call, String json)
            throws Exception {
        // A name without a dot throws StringIndexOutOfBoundsException here. This returns false
        // when no view manager has that name, so run falls back to a module call.
        String name = call.substring(0, call.indexOf('.'));
        for (ViewManager manager : viewManagers) {
            if (!manager.getName().equals(name)) continue;
            // The activity and its content layout must exist before a view can be added.
            hostActivity(context);
            android.view.View root = views.get(name);
            if (root == null) {
                // createViewInstance is protected, so it is reached through reflection; views get
                // ids 1001, 1002 and on in creation order.
                Method create = ViewManager.class.getDeclaredMethod("createViewInstance", ThemedReactContext.class);
                create.setAccessible(true);
                root = (android.view.View) create.invoke(manager, new ThemedReactContext(context, host.get()));
                root.setId(1001 + views.size());
                content.addView(root);
                views.put(name, root);
                say("view " + name + " created with id " + root.getId());
            }
            String command = call.substring(call.indexOf('.') + 1);
            // Command names map to ids in getCommandsMap; the id is passed on as a string.
            Map<?, ?> commands = manager.getCommandsMap();
            Object id = commands == null ? null : commands.get(command);
            if (id != null) {
                manager.receiveCommand(root, String.valueOf(id), (ReadableArray) fromJson(new JSONArray(json)));
                return true;
            }
            // Not a command: look for a @ReactProp setter of that name, which takes the view and
            // the value, and give it the first JSON argument converted to its second parameter's
            // type.
            for (Method m : manager.getClass().getMethods()) {
                ReactProp prop = m.getAnnotation(ReactProp.class);
                if (prop != null && prop.name().equals(command)) {
                    m.invoke(manager, root, convert(fromJson(new JSONArray(json).get(0)), m.getParameterTypes()[1]));
                    // As after a batch of props from JS, onAfterUpdateTransaction then runs on the
                    // view.
                    Method after = ViewManager.class.getDeclaredMethod("onAfterUpdateTransaction", android.view.View.class);
                    after.setAccessible(true);
                    after.invoke(manager, root);
                    return true;
                }
            }
            // The view stays created even when the name is neither a command nor a prop.
            throw new IllegalArgumentException("no command or prop " + command);
        }
        return false;
    }

    /**
     * QRCode.scan: there is no camera here, so a QR frame of the text is made and handed to the
     * shown QRCodeScanFragment's own decoder and scan callback. The finder misses a few perfect,
     * noiseless prints, so, as a user would hold up another print, each error-correction level is
     * tried until one decodes; a text that none decodes is reported.
     */
    static void scan(String text) throws Exception {
        // Needs a QRCodeScanFragment shown in the host's activity under that tag; its view's first
        // child is the BarcodeView.
        androidx.fragment.app.Fragment fragment = host.get().getSupportFragmentManager().findFragmentByTag("QRCodeScanFragment");
        com.journeyapps.barcodescanner.BarcodeView view =
                (com.journeyapps.barcodescanner.BarcodeView) ((FrameLayout) fragment.getView()).getChildAt(0);
        // The scanner's own decoder factory builds the decoder, here with no extra hints.
        com.journeyapps.barcodescanner.Decoder decoder = view.getDecoderFactory().createDecoder(new HashMap<>());
        com.google.zxing.Result result = null;
        // Levels are tried in enum order and the first decode wins.
        for (com.google.zxing.qrcode.decoder.ErrorCorrectionLevel level : com.google.zxing.qrcode.decoder.ErrorCorrectionLevel.values()) {
            result = decoder.decode(qrFrame(text, level));
            if (result != null) break;
        }
        say("QR frame of " + text + " decoded to " + (result == null ? null : result.getText()));
        // An undecoded text is printed as null and the scan callback is not called.
        if (result == null) return;
        // The fragment's private callback field is read by reflection and given the result with no
        // source image.
        java.lang.reflect.Field callback = fragment.getClass().getDeclaredField("callback");
        callback.setAccessible(true);
        ((com.journeyapps.barcodescanner.BarcodeCallback) callback.get(fragment))
                .barcodeResult(new com.journeyapps.barcodescanner.BarcodeResult(result, null));
    }

    /** Sets a setting of the app (SharedPreferences file read through SPUtils). */
    static void setting(String key, Object value) {
        // Integers are stored with putInt and anything else is cast to String. commit writes at
        // once, so initSdks and SPUtils see the value right after.
        android.content.SharedPreferences.Editor editor = RuntimeEnvironment.getApplication()
                .getSharedPreferences(SPUtils.FILE_NAME, android.content.Context.MODE_PRIVATE).edit();
        (value instanceof Integer ? editor.putInt(key, (Integer) value) : editor.putString(key, (String) value)).commit();
    }

    static android.location.LocationManager locationManager() {
        return (android.location.LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
    }

    /**
     * The last activity started by a call; png draws it in place of the host.
     */
    private static android.app.Activity shownActivity;

    @Test
    public void run() throws Exception {
        // Consent is recorded before any module is made, as the BLE tests also do in setUp.
        PrivacyConsent.grant(RuntimeEnvironment.getApplication());
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        // Attached before modules are created, so anything reading the current React context
        // already finds this one.
        attach(context);
        List<ViewManager> viewManagers = new ArrayList<>();
        List<NativeModule> modules = modules(context, viewManagers);
        for (NativeModule m : modules) say("module " + m.getName() + " (" + m.getClass().getSimpleName() + ")");
        for (ViewManager v : viewManagers) say("view manager " + v.getName() + " (" + v.getClass().getSimpleName() + ")");
        // Made before the first call, so modules see a current activity.
        hostActivity(context);
        // a phone has an ANDROID_ID; Robolectric's has none until one is set
        android.provider.Settings.Secure.putString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID,
                java.util.UUID.randomUUID().toString().replace("-", "").substring(0, 16));
        okhttp3.mockwebserver.MockWebServer server = System.getProperty("serve") == null ? null
                : fileServer(new java.io.File(System.getProperty("serve")));
        String local = server == null ? null : "http://127.0.0.1:" + server.getPort();
        // -Dapi wins over the local server; with neither, API_BASE stays unset and initSdks is not
        // called.
        String api = System.getProperty("api", local);
        if (api != null) {
            setting("API_BASE", api.replaceAll("/$", ""));
            MainApplication.mainApplication.initSdks();
            say("API_BASE " + SPUtils.getString(RuntimeEnvironment.getApplication(), "API_BASE"));
        }
        String calls = System.getProperty("call", "");
        String allArgs = System.getProperty("args", "");
        // {server} in the arguments becomes the local server's base URL, only when -Dserve is
        // given.
        if (server != null) allArgs = allArgs.replace("{server}", local);
        // Calls and argument lists are split on ;; with any spaces around it and paired by
        // position, and a call with no list of its own gets []. -Dcall='A.x ;; B.y' -Dargs='[1]'
        // runs A.x with [1] and B.y with [].
        String[] argList = allArgs.split("\\s*;;\\s*");
        String[] callList = calls.isEmpty() ? new String[0] : calls.split("\\s*;;\\s*");
        // The peripheral is started only when a BLEConnectModule method is among the calls, with
        // the address and name the BLE tests use.
        if (calls.contains("BLEConnectModule.")) {
            StandInPeripheral.start(StandInPeripheral.radioOn(RuntimeEnvironment.getApplication()),
                    "00:11:22:33:44:55", "Robot-1", 0x1234, "SN001");
            say("stand-in BLE peripheral Robot-1 at 00:11:22:33:44:55 advertising, service "
                    + StandInPeripheral.SERVICE + ", characteristic " + StandInPeripheral.CHARACTERISTIC);
        }
 if (calls.contains("MQTTModule.")) {
            int port;
            // Opening and closing a socket on port 0 finds a free port for the broker.
            try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
                port = free.getLocalPort();
            }
            com.calvotor.app.rn.MQTTModuleTest.startBroker(port);
            setting("MQTT_HOST", "127.0.0.1");
            // Stored with putInt, since port is boxed as an Integer.
            setting("MQTT_PORT", port);
            say("local TLS MQTT broker on 127.0.0.1:" + port + ", certificate signed by the CA in assets/cert3.pem");
        }
        android.location.Location fix = null;
        if (System.getProperty("fix") != null) {
            // -Dfix=lat,lon: for example 31.2,121.5 gives latitude 31.2 and longitude 121.5;
            // location permissions and the GPS provider are enabled with it.
            String[] latLon = System.getProperty("fix").split(",");
            fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
            fix.setLatitude(Double.parseDouble(latLon[0]));
            fix.setLongitude(Double.parseDouble(latLon[1]));
            org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
            org.robolectric.Shadows.shadowOf(locationManager()).setLocationEnabled(true);
            org.robolectric.Shadows.shadowOf(locationManager()).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        }
        java.io.File saved = null;
        for (int i = 0; i < callList.length; i++) {
            say("calling " + callList[i] + " " + (i < argList.length ? argList[i] : "[]"));
            String args = i < argList.length ? argList[i] : "[]";
            // The order of these tests matters: IoTEngine.login is taken before the IoT pattern,
            // which it would also match. Anything not claimed by a prefix goes to view managers,
            // then to modules. The lengths passed to substring are those of broadcast., IoTCall.,
            // VideoPlayer. and Http.
            if (callList[i].startsWith("broadcast.")) {
                // broadcast.ACTION sends a local broadcast of that action synchronously, so
                // receivers have run before the next step.
                LocalBroadcastManager.getInstance(context).sendBroadcastSync(new Intent(callList[i].substring(10)));
            } else if (callList[i].equals("QRCode.scan")) {
                scan(new JSONArray(args).getString(0));
            } else if (callList[i].startsWith("IoTCall.")) {
                rtcCall(context, callList[i].substring(8), new JSONArray(args));
            } else if (callList[i].equals("IoTEngine.login")) {
                JSONArray a = new JSONArray(args);
                login(context, a.getString(0), a.getString(1), a.getString(2));
            } else if (callList[i].startsWith("VideoPlayer.")) {
                videoPlayer(context, callList[i].substring(12), new JSONArray(args));
            } else if (callList[i].startsWith("Http.")) {
                http(callList[i].substring(5), new JSONArray(args));
            } else if (callList[i].matches("IoT(Engine|Family|Device|CloudStorage)\\..*")) {
                iot(context, callList[i], new JSONArray(args));
            } else if (!command(context, viewManagers, callList[i], args)) {
                call(modules, callList[i], args);
            }
            // After each call, posted work runs and a fix stamped with the current time is
            // delivered, so listeners see a fresh location.
            if (fix != null) {
                ShadowLooper.idleMainLooper();
                fix.setTime(System.currentTimeMillis());
                org.robolectric.Shadows.shadowOf(locationManager()).simulateLocation(fix);
            }
            // About 600 ms of settling after each call, in twelve steps of 50 ms.
            for (int t = 0; t < 12; t++) {
                Thread.sleep(50);
                // the clock keeps pace with the wall clock, which the MQTT client's liveness checks need
                ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
                org.robolectric.shadows.ShadowActivity.IntentForResult picker =
                        org.robolectric.Shadows.shadowOf(host.get()).getNextStartedActivityForResult();
                if (picker != null && Intent.ACTION_CREATE_DOCUMENT.equals(picker.intent.getAction())) {
                    // -Dsave=FILE, or target/host-saved/ with the suggested name
                    saved = new java.io.File(System.getProperty("save",
                            "target/host-saved/" + picker.intent.getStringExtra(Intent.EXTRA_TITLE))).getAbsoluteFile();
                    pickDocument(context, picker, saved);
                    // Answering a create-document request restarts the count, so the app gets a
                    // full settling period after the result.
                    t = 0;
                }
            }
            if (saved != null && saved.length() > 0) {
                // At most the first 16 bytes, read as ISO-8859-1 so each byte is one character,
                // with non-printable ones shown as dots.
                byte[] head = java.util.Arrays.copyOf(java.nio.file.Files.readAllBytes(saved.toPath()), (int) Math.min(16, saved.length()));
                say("document " + saved + ": " + saved.length() + " bytes, first bytes " + new String(head, java.nio.charset.StandardCharsets.ISO_8859_1).replaceAll("[^\\x20-\\x7e]", "."));
                saved = null;
            }
            // One started activity per call is taken. One naming a component is built with its
            // intent, taken to resumed and its content printed, while an implicit intent is only
            // printed.
            android.content.Intent started = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication())
                    .getNextStartedActivity();
            if (started != null) say("activity started: " + (started.getComponent() != null
                    ? started.getComponent().getClassName() : started.getAction()) + " " + started.getExtras());
            if (started != null && started.getComponent() != null) {
                shownActivity = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                        .asSubclass(android.app.Activity.class), started).setup().get();
                describe(shownActivity.getWindow().getDecorView().findViewById(android.R.id.content), "");
            }
            if (videoPlayer != null) {
                android.view.View v = videoPlayer.requireView();
                // The player's private isPlaying and isMuted fields are read by reflection to
                // report its state.
                java.lang.reflect.Field playing = videoPlayer.getClass().getDeclaredField("isPlaying");
                java.lang.reflect.Field muted = videoPlayer.getClass().getDeclaredField("isMuted");
                playing.setAccessible(true);
                muted.setAccessible(true);
                say("video player: time " + ((android.widget.TextView) v.findViewById(com.calvotor.app.R.id.time_text)).getText()
                        + ", seek bar " + ((android.widget.SeekBar) v.findViewById(com.calvotor.app.R.id.seek_bar)).getProgress()
                        + "%, playing " + playing.get(videoPlayer) + ", muted " + muted.get(videoPlayer));
            }
            org.robolectric.shadows.ShadowApplication app = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication());
            // Drains every started and then every stopped service recorded since the last call.
            for (Intent s; (s = app.getNextStartedService()) != null; ) say("service started: " + s.getComponent().getClassName());
            for (Intent s; (s = app.getNextStoppedService()) != null; ) say("service stopped: " + s.getComponent().getClassName());
            for (androidx.fragment.app.Fragment f : host == null ? new ArrayList<androidx.fragment.app.Fragment>()
                    : host.get().getSupportFragmentManager().getFragments()) {
                // shown.add is false for a fragment reported before, so each fragment is printed
                // once.
                if (shown.add(f)) say("fragment " + f.getClass().getSimpleName() + " shown in view " + f.getId());
            }
        }
        // -Dpng saves the last started activity, or the host activity if none started.
        if (System.getProperty("png") != null) {
            png(shownActivity != null ? shownActivity : hostActivity(context), new java.io.File(System.getProperty("png")));
        }
    }
}
