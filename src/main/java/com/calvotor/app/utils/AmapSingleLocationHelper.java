/*
 * Requests one high-accuracy location fix with an address from the AMap SDK and hands the result
 * to a caller's callback on the main thread. getLocation builds a client, configures it for a
 * single fix and registers a listener that reposts each result to a main-looper Handler. It then
 * starts the client. The posted runnable reports success, the SDK's error code, or -1 for a null
 * result, then destroys the client. cancel sets a flag, drops pending posts and destroys the
 * client, so a result that is still queued or arrives later is released without any callback.
 */
package com.calvotor.app.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

public class AmapSingleLocationHelper {

    /**
     * Holds the client of the latest getLocation call; destroyClient nulls it when it releases that
     * client, so repeated cleanup calls do nothing.
     */
    private AMapLocationClient mLocationClient = null;
    private Context mContext;
    /**
     * Bound to the main looper, so success and error callbacks from the listener run on the UI
     * thread.
     */
    private Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Set by cancel and read in the posted runnable before any result is delivered.
     */
    private boolean cancelled;

    public interface LocationCallback {
        void onSuccess(AMapLocation location);

        void onError(int errorCode, String errorInfo);
    }

    public AmapSingleLocationHelper(Context context) {
        // Keeps the application context so the helper does not hold on to an Activity.
        this.mContext = context.getApplicationContext();
    }

    public void getLocation(LocationCallback callback) {
        // Default timeout of 10*1000 = 10000 ms.
        getLocation(10*1000, callback);
    }

    /**
     * The timeout is in milliseconds and is passed to the option's HTTP timeout; exceptions thrown
     * during setup are reported through onError with code -2.
     */
    public void getLocation(long timeout, LocationCallback callback) {
        cancelled = false;
        try {
            // Each call creates a new client and overwrites the field, so cancel only reaches the
            // newest one; each result releases its own client.
            final AMapLocationClient client = new AMapLocationClient(mContext);
            mLocationClient = client;
            AMapLocationClientOption option = new AMapLocationClientOption();

            // 1. 设置定位模式：高精度模式（兼顾GPS和网络定位）
            option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            // 2. 设置是否单次定位（关键：true表示单次，false表示持续）
            option.setOnceLocation(true);
            // 3. 如果需要返回地址信息，设置为true
            option.setNeedAddress(true);
            // 4. 设置定位超时时间（单位毫秒）
            option.setHttpTimeOut(timeout);

            mLocationClient.setLocationOption(option);

            // 设置定位结果监听器
            mLocationClient.setLocationListener(new AMapLocationListener() {
                @Override
                public void onLocationChanged(final AMapLocation aMapLocation) {

                    // The listener may be invoked off the main thread, so the result is reposted
                    // to mMainHandler before it is checked and delivered.
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // 检查是否被取消或隐私未授权
                            if (cancelled || !PrivacyConsent.isGranted(mContext)) {
                                // Neither callback fires here, so a cancelled or unconsented
                                // request ends without notifying the caller.
                                destroyClient(client); // 静默释放
                                return;
                            }

                            // 处理定位结果
                            if (aMapLocation != null) {
                                // Error code 0 marks a successful fix; any other code goes to
                                // onError with the SDK's text.
                                if (aMapLocation.getErrorCode() == 0) {
                                    // --- 定位成功 ---
                                    if (callback != null) {
                                        callback.onSuccess(aMapLocation);
                                    }
                                } else {
                                    // --- 定位失败 ---
                                    if (callback != null) {
                                        callback.onError(aMapLocation.getErrorCode(), aMapLocation.getErrorInfo());
                                    }
                                }
                            }else{
                                if (callback != null) {
                                    // -1 is used only for a null location object, separate from
                                    // SDK error codes.
                                    callback.onError(-1, "未知错误：定位返回空对象");
                                }
                            }

                            // A single fix is complete after delivery, so the client is released.
                            destroyClient(client);
                        }
                    });

                }
            });

            // 启动定位
            mLocationClient.startLocation();

        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                // -2 marks setup failures, with the exception's message appended.
                callback.onError(-2, "初始化定位客户端异常: " + e.getLocalizedMessage());
            }
            destroyClient(mLocationClient); // 发生异常时也务必清理
        }
    }


    public void cancel() {

        cancelled = true;
        // Passing null removes every pending runnable on this handler, including result posts
        // already queued.
        mMainHandler.removeCallbacksAndMessages(null);
        destroyClient(mLocationClient);

    }

    /**
     * Stops and destroys the client, then clears the field if it held that client, so a second call
     * skips it.
     */
    private void destroyClient(AMapLocationClient client){

        if (client != null) {
            client.stopLocation();
            client.onDestroy();
            if (mLocationClient == client) mLocationClient = null;
        }

    }


}
