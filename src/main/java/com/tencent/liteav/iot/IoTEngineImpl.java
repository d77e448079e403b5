/*
 * Runs the process-wide engine. It loads the native libraries when the class loads and registers
 * this object with native code so native code can call back into it. It builds one family manager,
 * device manager, call session and monitor session, handing them out only while native code
 * reports a logged-in user. Login calls go to native code, and login, logout, signature-expiry and
 * push events return through the private on* methods, which notify a snapshot of the listener set.
 * getSharedInstance keeps one shared engine, while cloud storage objects are created anew for each
 * request.
 */
package com.tencent.liteav.iot;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.liteav.base.ContextUtils;
import com.tencent.liteav.base.annotations.JNINamespace;
import com.tencent.liteav.base.util.SoLoader;

import java.util.HashSet;
import java.util.Set;

@JNINamespace("liteav::iot")
public class IoTEngineImpl extends TXIoTEngine {
    /**
     * Set once by getSharedInstance under the class lock and never cleared in this class.
     */
    private static TXIoTEngine sInstance;

    /**
     * Guarded by its own monitor; every read or write of the set happens inside synchronized
     * (mListenerSet).
     */
    private final Set<TXIoTEngineListener> mListenerSet = new HashSet<>();

    /**
     * Created once in the constructor; the getters below return them only while a login user
     * exists.
     */
    private final TXIoTFamilyManager mFamilyManager;
    private final TXIoTDeviceManager mDeviceManager;
    private final TXIoTCallSession mCallSession;
    private final TXIoTMonitorSession mMonitorSession;

    static {
        // Runs when the class is initialized, before any native method of this class can be
        // called, since those declarations need the libraries loaded to resolve.
        SoLoader.loadAllLibraries();
    }

    public IoTEngineImpl(Context context) {
        // Storing the application context rather than the one passed in means a shorter-lived
        // context such as an Activity is not held by the shared engine.
        ContextUtils.initApplicationContext(context.getApplicationContext());
        ContextUtils.setDataDirectorySuffix("liteav");

        // Passing this lets native code call the private callbacks below; it runs before the
        // managers are built.
        nativeInitialize(this);

        mFamilyManager = new IoTFamilyManagerImpl();
        mDeviceManager = new IoTDeviceManagerImpl();
        mCallSession = new IoTCallSessionImpl();
        mMonitorSession = new IoTMonitorSessionImpl();
    }

    /**
     * The class lock stops two threads from building two engines; the context is used only on the
     * first call, and later calls ignore it.
     */
    public static TXIoTEngine getSharedInstance(Context context) {
        synchronized (IoTEngineImpl.class) {
            if (sInstance == null) {
                sInstance = new IoTEngineImpl(context);
            }
            return sInstance;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Releases the native side when the engine is collected; while sInstance refers to the
        // shared engine, that does not happen for it.
        nativeUninitialize();
        super.finalize();
    }

    @Override
    public void addListener(TXIoTEngineListener listener) {
        synchronized (mListenerSet) {
            // A null listener is ignored, and because this is a HashSet, adding the same listener
            // twice keeps one entry.
            if (listener != null) {
                mListenerSet.add(listener);
            }
        }
    }

    @Override
    public void removeListener(TXIoTEngineListener listener) {
        synchronized (mListenerSet) {
            // Removing a listener that was never added, or null, leaves the set unchanged.
            mListenerSet.remove(listener);
        }
    }

    @Override
    public void login(String userId, String sdkAppId, TXIoTUserSignature signature, TXIoTRegion region) {
        // Any null argument makes login return silently: no native call is made and no listener is
        // notified.
        if (userId == null || sdkAppId == null || signature == null || region == null) {
            return;
        }
        IoTStructConvertor.UserSignatureJni jni = new IoTStructConvertor.UserSignatureJni(signature);
        // The region enum becomes the int code that nativeLogin takes.
        nativeLogin(userId, sdkAppId, jni, IoTEnumConvertor.regionToInt(region));
    }

    @Override
    public void login(String userId, String sdkAppId, TXIoTUserSignature signature) {
        // Without a region, login uses TXIoTRegion.DEFAULT.
        login(userId, sdkAppId, signature, TXIoTRegion.DEFAULT);
    }

    @Override
    public void logout() {
        nativeLogout();
    }

    @Override
    public TXIoTEngineDef.TXIoTUserInfo getLoginUserInfo() {
        // Null from native code means no user is logged in; otherwise the JNI holder is unpacked
        // into the public type.
        IoTStructConvertor.UserInfoJni userInfo = nativeGetLoginUserInfo();
        if (userInfo == null) {
            return null;
        }
        return userInfo.getUserInfo();
    }

    @Override
    public void setUserProfile(String nickname, String profile, TXIoTEngineDef.TXIoTCallback<Void> callback) {
        nativeSetUserProfile(nickname, profile, new IoTCallbacks.VoidCallback(callback));
    }

    @Override
    public synchronized TXIoTFamilyManager getFamilyManager() {
        // The login state is asked of native code on every call, so after logout this returns null
        // even though the manager object still exists.
        if (nativeGetLoginUserInfo() == null) {
            return null;
        }
        return mFamilyManager;
    }

    @Override
    public synchronized TXIoTDeviceManager getDeviceManager() {
        if (nativeGetLoginUserInfo() == null) {
            return null;
        }
        return mDeviceManager;
    }

    @Override
    public synchronized TXIoTCallSession getCallSession() {
        if (nativeGetLoginUserInfo() == null) {
            return null;
        }
        return mCallSession;
    }

    @Override
    public synchronized TXIoTMonitorSession getMonitorSession() {
        if (nativeGetLoginUserInfo() == null) {
            return null;
        }
        return mMonitorSession;
    }

    /**
     * Not synchronized, unlike the getters above, and each call builds a new IoTCloudStorageImpl
     * with its own native handle.
     */
    @Override
    public TXIoTCloudStorage getCloudStorage(TXIoTEngineDef.TXIoTDeviceId deviceId) {
        if (nativeGetLoginUserInfo() == null) {
            return null;
        }
        // Both productId and deviceName must be non-empty; for example, a productId of "" returns
        // null and no native object is created.
        if (deviceId == null || TextUtils.isEmpty(deviceId.productId) || TextUtils.isEmpty(deviceId.deviceName)) {
            return null;
        }
        return new IoTCloudStorageImpl(deviceId);
    }

    // Invoked from native code.
    @SuppressWarnings("unused")
    private void onLoginSuccess() {
        // Iterating a copy means a listener can add or remove listeners during its callback
        // without a ConcurrentModificationException, and the set's lock is not held while
        // listeners run.
        for (TXIoTEngineListener listener : duplicateEngineListeners()) {
            listener.onLoginSuccess();
        }
    }

    // Invoked from native code.
    @SuppressWarnings("unused")
    private void onLoginFailure(int error, String message) {
        for (TXIoTEngineListener listener : duplicateEngineListeners()) {
            // The native int error is converted to the public error code type once for each
            // listener.
            listener.onLoginFailure(IoTEnumConvertor.createErrorCode(error), message);
        }
    }

    // Invoked from native code.
    @SuppressWarnings("unused")
    private void onLogout() {
        for (TXIoTEngineListener listener : duplicateEngineListeners()) {
            listener.onLogout();
        }
    }

    // Invoked from native code.
    @SuppressWarnings("unused")
    private void onUserSignatureExpired() {
        for (TXIoTEngineListener listener : duplicateEngineListeners()) {
            listener.onUserSignatureExpired();
        }
    }

    // Invoked from native code.
    @SuppressWarnings("unused")
    private void onReceivePushMessage(IoTStructConvertor.PushMessageJni message) {
        for (TXIoTEngineListener listener : duplicateEngineListeners()) {
            // getPushMessage is called once for each listener, on the same JNI message object.
            listener.onReceivePushMessage(message.getPushMessage());
        }
    }

    /**
     * The copy is taken under the lock, and notification order follows HashSet iteration, so it is
     * unspecified.
     */
    private Set<TXIoTEngineListener> duplicateEngineListeners() {
        synchronized (mListenerSet) {
            return new HashSet<>(mListenerSet);
        }
    }

    /**
     * Instance natives, unlike the static ones in the manager classes, so native code receives
     * this object with each call.
     */
    public native void nativeInitialize(IoTEngineImpl instance);

    public native void nativeUninitialize();

    public native void nativeLogin(String userId, String sdkAppId, IoTStructConvertor.UserSignatureJni signature, int region);

    public native void nativeLogout();

    public native IoTStructConvertor.UserInfoJni nativeGetLoginUserInfo();

    public native void nativeSetUserProfile(String nickname, String profilePhoto, IoTCallbacks.VoidCallback callback);
}
