/*
 * Shows live video from one device, identified by a product ID and device name taken from the
 * fragment arguments, and maps local broadcasts to talk, microphone and mute controls. When the
 * view is created it registers the broadcast receiver, binds the video view, sets up the FLV
 * player and the P2P callback, and then starts a monitor through the media transport coordinator.
 * Most audio and teardown steps check whether the coordinator has RTC transport selected. If it
 * does, the call goes to the coordinator; if not, it goes to the XP2P service and the FLV player.
 * On the P2P path, event 1004 queries device status on a worker thread; an online device gets a
 * local HTTP-FLV prefix and playback starts. The isConnected flag gates the microphone control and
 * is reported to React Native.
 */
package com.calvotor.app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.SurfaceTexture;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.tencent.iot.video.link.entity.DeviceStatus;
import com.tencent.iot.video.link.util.audio.AudioRecordUtil;
import com.tencent.liteav.iot.TXIoTMonitorSession;
import com.tencent.rtmp.ITXLivePlayListener;
import com.tencent.rtmp.TXLiveBase;
import com.tencent.rtmp.TXLiveBaseListener;
import com.tencent.rtmp.TXLivePlayConfig;
import com.tencent.rtmp.TXLivePlayer;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.xnet.XP2P;
import com.tencent.xnet.XP2PAppConfig;
import com.tencent.xnet.XP2PCallback;
import com.calvotor.app.MainApplication;
import com.calvotor.app.R;
import com.calvotor.app.http.HttpCallBack;
import com.calvotor.app.http.HttpHelper;
import com.calvotor.app.iot.IoTMediaTransportCoordinator;
import com.calvotor.app.model.BaseResponseModel;
import com.calvotor.app.model.DevStatus;
import com.calvotor.app.utils.Command;
import com.calvotor.app.view.CustomAlertDialog;

import java.lang.ref.WeakReference;
import java.util.List;

public class IOTTakePhotoFragment extends Fragment implements XP2PCallback, View.OnClickListener, TextureView.SurfaceTextureListener {

    /**
     * Argument keys. onCreate reads param1 as the device name, param2 as the product ID and param3
     * as the P2P info string.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String ARG_PARAM3 = "param3";
    public static final String TAG = "IOTTakePhotoFragment";

    private final static long RECONNECT_DELAY = 1000L;

    /**
     * Minimum gap in milliseconds between handled broadcasts. A broadcast arriving less than 200
     * ms after the last handled one is dropped.
     */
    private final static long BROADCAST_INTERVAL = 200L;


    /**
     * Created once in initTXLivePlayer during onCreateView. finishPlayer and toggleAudioStatus use
     * it without a null check, so they rely on the view having been created.
     */
    private TXLivePlayer mLivePlayer;

    private TXCloudVideoView video_player;

    private Surface surface;

    /**
     * Needed by startXP2PService, which returns early while it is empty. startService logs only
     * whether it is set, never its value.
     */
    private String xp2pInfo = "";

    private XP2PAppConfig xP2PAppConfig = null;
    private String productId = "";
    private String deviceName = "";
    /**
     * Channel passed to the Command builders and to the monitor. getDeviceStatus writes channel=2
     * into its own literal command string and does not read this field.
     */
    private int channel = 2;

    /**
     * Prefix returned by XP2P.delegateHttpFlv. setPlayerUrl appends a Command suffix to it to form
     * the play URL.
     */
    private String urlPrefix = "";

    private boolean isRestart = false;

    private BroadcastReceiver finishReceiver;

    /**
     * Time of the last handled broadcast. It starts at 0, so the first broadcast always passes the
     * throttle.
     */
    private long lastBroadcastTime = 0;

    /**
     * Records 16000 Hz mono 16-bit PCM for the "productId/deviceName" id. speakAble(true) starts
     * it only after the device reports status 0, and speakAble(false) stops it.
     */
    private AudioRecordUtil audioRecordUtil;

    private ReactNativeEventEmitter eventEmitter;

    /**
     * Main-looper handler. onDestroy removes all of its pending callbacks and messages.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Set true when the RTC monitor succeeds or FLV playback starts, and false on event 1003.
     * While it is false, toggleMicrophone ignores requests.
     */
    private boolean isConnected = false;

    private int maxRetryCount = 3;

    /**
     * Reset to 0 in closeVideo and delegateHttpFlv.
     */
    private int retryCount = 0;

    public IOTTakePhotoFragment() {
        // Required empty public constructor
    }

    /**
     * Callers must pass the device name first, then the product ID, then the P2P info, matching
     * the keys read in onCreate.
     */
    public static IOTTakePhotoFragment newInstance(String param1, String param2, String param3) {
        IOTTakePhotoFragment fragment = new IOTTakePhotoFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        args.putString(ARG_PARAM3, param3);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * 接收p2pinfo（仅记录日志）
     *
     * @param p2pinfo
     * @param productId1
     * @param deviceName1
     */
    public void setP2pInfo(String p2pinfo, String productId1, String deviceName1) {
        Log.e(TAG, "Received p2p info: " + p2pinfo);
    }

    /**
     * tab切换时处理
     */
    public void handleTabChanged() {
        Log.e(TAG,"handleTabChanged ");
        // Stops playback, talk, the XP2P service and the monitor for this device. Nothing in this
        // method reconnects, so a later stream needs startService to run again.
        closeVideo();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep their empty defaults, and startConnectDevice then
        // skips connecting.
        if (getArguments() != null) {
            deviceName = getArguments().getString(ARG_PARAM1);
            productId = getArguments().getString(ARG_PARAM2);
            xp2pInfo = getArguments().getString(ARG_PARAM3);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_survey, container, false);

        // Registers the receiver and starts connecting, so the connection attempt begins as soon
        // as the view exists.
        initViews(view);
        return view;
    }

    /**
     * Supplied by the React Native side. Connection events are dropped while no emitter is set.
     */
    public interface ReactNativeEventEmitter {
        void sendEventToReactNative(String eventName, WritableMap params);
    }

    public void setEventEmitter(ReactNativeEventEmitter emitter) {
        this.eventEmitter = emitter;
    }

    /**
     * Builds {event: "connectEvent", params: {isConnected}} and emits it as "onCustomEvent". For
     * example, event 1003 sends params.isConnected = false.
     */
    private void sendConnectEvent(boolean isConnected) {
        if (eventEmitter != null) {
            WritableMap params = Arguments.createMap();
            params.putString("event", "connectEvent");
            WritableMap paramsData = Arguments.createMap();
            paramsData.putBoolean("isConnected", isConnected);
            params.putMap("params", paramsData);

            eventEmitter.sendEventToReactNative("onCustomEvent", params);
        }
    }

    private void initViews(View view) {
        try {
            // A recreated view replaces the receiver that the previous view registered.
            if (finishReceiver != null) {
                LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(finishReceiver);
            }
            finishReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.e(TAG, "收到广播: " + intent.getAction());
                    long currentTime = System.currentTimeMillis();
                    // The stored time updates only when a broadcast is handled. With broadcasts at
                    // 1000, 1150 and 1250 ms, the one at 1150 is dropped (150 < 200) and the one
                    // at 1250 is handled because it is compared with 1000.
                    if (currentTime - lastBroadcastTime < BROADCAST_INTERVAL) {
                        Log.e(TAG, "广播处理过于频繁，忽略本次广播");
                        return;
                    }
                    lastBroadcastTime = currentTime;

                    String action = intent.getAction();
                    // AUDIO_CALL and AUDIO_CLOSE call speakAble directly, while MIC_OPEN and
                    // MIC_CLOSE go through toggleMicrophone, which also requires isConnected.
                    if ("com.calvotor.app.AUDIO_CALL".equals(action)) {
                        speakAble(true);
                    } else if ("com.calvotor.app.AUDIO_CLOSE".equals(action)) {
                        speakAble(false);
                    } else if ("com.calvotor.app.MIC_CLOSE".equals(action)) {
                        toggleMicrophone(false);
                    } else if ("com.calvotor.app.MIC_OPEN".equals(action)) {
                        toggleMicrophone(true);
                    } else if ("com.calvotor.app.MUTE_CLOSE".equals(action)) {
                        // MUTE_CLOSE unmutes (isSilent is false) and MUTE_OPEN mutes.
                        toggleAudioStatus(false);
                    } else if ("com.calvotor.app.MUTE_OPEN".equals(action)) {
                        toggleAudioStatus(true);
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.calvotor.app.AUDIO_CALL");
            filter.addAction("com.calvotor.app.AUDIO_CLOSE");
            filter.addAction("com.calvotor.app.MIC_CLOSE");
            filter.addAction("com.calvotor.app.MIC_OPEN");
            filter.addAction("com.calvotor.app.MUTE_CLOSE");
            filter.addAction("com.calvotor.app.MUTE_OPEN");
            // Registered with LocalBroadcastManager, so only in-process local broadcasts arrive.
            // If registration fails, the error is logged and setup continues, leaving the controls
            // without broadcast input.
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(finishReceiver, filter);
        } catch (Exception e) {
            Log.e(TAG, "注册广播接收器失败: " + e.getMessage());
        }
        // Must run before initIotVideo, because initTXLivePlayer binds the player to video_player.
        initFindViews(view);
        initIotVideo();
    }

    private void initFindViews(View view) {
        video_player = (TXCloudVideoView) view.findViewById(R.id.video_player);
    }

    private void initIotVideo() {
        // This config is consumed only by startXP2PService.
        xP2PAppConfig = new XP2PAppConfig();
        xP2PAppConfig.appKey = "YOUR_APP_KEY";
        xP2PAppConfig.appSecret = "YOUR_APP_SECRET";
        xP2PAppConfig.autoConfigFromDevice = true;
        xP2PAppConfig.type = 0;
        initTXLivePlayer("YOUR_LICENSE_URL", "YOUR_LICENSE_KEY");

        // The transport choice is read once here. When RTC is selected no P2P callback is
        // registered, so xp2pEventNotify never drives reconnects on that path.
        if (!IoTMediaTransportCoordinator.getInstance().isRtcTransportSelected()) {
            XP2P.setCallback(this);
        }

        // The recorder id uses the same "productId/deviceName" key that every XP2P call in this
        // class uses.
        audioRecordUtil = new AudioRecordUtil(getContext(), productId + "/" + deviceName, 16000, android.media.AudioFormat.CHANNEL_IN_MONO, android.media.AudioFormat.ENCODING_PCM_16BIT);
        startConnectDevice();
    }

    void startConnectDevice() {
        // Both ids must be non-empty. startService checks them again, together with the context.
        if (!TextUtils.isEmpty(deviceName) && !TextUtils.isEmpty(productId)) {
            startService();
        }
    }

    /**
     * On an active mobile connection, shows a warning and leaves connecting to the dialog's right
     * button. On any other network type, or with no active network, it connects immediately.
     * Requires an attached activity.
     */
    private void checkNetworkState() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean shouldWarn = false;

        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    shouldWarn = true;
                    showMobileNetworkWarning();
                }
            }
        }
        if (!shouldWarn) {
            startConnectDevice();
        }
    }

    private void showMobileNetworkWarning() {
        // onRightClick starts the connection. onLeftClick does nothing, so choosing it leaves the
        // device unconnected and the checkbox state is ignored.
        new CustomAlertDialog(getContext(), getString(R.string.is_mobile_net_des), false,
                getString(R.string.cancel), getString(R.string.continueText),
                new CustomAlertDialog.OnButtonClickListener() {
                    @Override
                    public void onRightClick(boolean isChecked) {
                        startConnectDevice();
                    }

                    @Override
                    public void onLeftClick(boolean isChecked) {

                    }
                }).show();
    }

    private void initTXLivePlayer(String licenseUrl, String key) {
        // Reuses an existing player, so calling this again only resets the licence, listeners and
        // config.
        if (null == mLivePlayer) {
            mLivePlayer = new TXLivePlayer(getContext());
        }

        TXLiveBase.getInstance().setLicence(getContext(), licenseUrl, key);
        TXLiveBase.setListener(new TXLiveBaseListener() {
            @Override
            public void onLicenceLoaded(int result, String reason) {
                Log.i(TAG, "onLicenceLoaded: result:" + result + ", reason:" + reason);
            }
        });

        // Keeps the live buffer short: a cache time of 1.0 with an auto-adjust ceiling of 2.0.
        TXLivePlayConfig config = new TXLivePlayConfig();
        config.setCacheTime(1.0f);
        config.setMaxAutoAdjustCacheTime(2.0f);

        mLivePlayer.setConfig(config);
        mLivePlayer.setPlayerView(video_player);
        mLivePlayer.setPlayListener(new ITXLivePlayListener() {
            @Override
            public void onPlayEvent(int i, Bundle bundle) {

            }

            @Override
            public void onNetStatus(Bundle bundle) {

            }
        });
        // Playback starts muted. The RTC success callback also mutes remote audio, so both paths
        // begin silent until MUTE_CLOSE arrives.
        mLivePlayer.setMute(true);
    }

    // 切换语音状态
    public void toggleMicrophone(boolean isOn) {
        // Both branches act only while connected. Requests that arrive before the connection are
        // dropped, not queued.
        if (isOn) {
            // 开麦操作
            if(isConnected){
                speakAble(true);
            }
        } else {
            // 关麦操作
           if(isConnected){
               speakAble(false);
           }
        }
    }

    // 切换静音状态
    void toggleAudioStatus(boolean isSilent) {
        // On RTC, mute goes to the coordinator and the FLV player is not touched.
        if (IoTMediaTransportCoordinator.getInstance().isRtcTransportSelected()) {
            IoTMediaTransportCoordinator.getInstance().muteRemoteAudio(isSilent);
            return;
        }
        if (isSilent) {
            // 静音操作
            mLivePlayer.setMute(true);
        } else {
            // 取消静音操作
            mLivePlayer.setMute(false);
        }
    }

    @Override
    public void onClick(View view) {
        view.getId();
    }

    private void deviceCmd(String json, String productId1, String deviceName1) {
        // Posts the JSON to "/device/interaction/cmd" with the shared application headers. A
        // response code other than "200" shows the server message as a toast, and transport
        // failures show nothing.
        HttpHelper.getInstance().appendUrl("/device/interaction/cmd").addHeader(MainApplication.headers).addJsonParam(json).jsonPost(
                new HttpCallBack<BaseResponseModel>(getContext()) {
                    @Override
                    public void onSuccessed(BaseResponseModel response) {
                        if (!"200".equals(response.getCode())) {
                            Toast.makeText(IOTTakePhotoFragment.this.getContext(), response.getMsg(), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailured(String errorcode, String msg) {

                    }
                }
        );
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e(TAG,"onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e(TAG,"onResume");
    }
    @Override
    public void onDestroy() {
        Log.e(TAG,"onDestroy");

        // 注销广播接收器
        if (finishReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(finishReceiver);
            } catch (Exception e) {
                Log.e(TAG, "取消注册广播接收器失败: " + e.getMessage());
            }
        }

        // 取消所有待执行的任务
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        // Runs before video_player.onDestroy, because closeVideo hands the view to stopMonitor.
        closeVideo();
        if (video_player != null) {
            video_player.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onStop() {
        Log.e(TAG,"onStop");
        super.onStop();
    }
    void closeVideo() {
        Log.e(TAG,"closeVideo ");
        // Teardown order is FLV player, talk, XP2P service, monitor, then the P2P callback, so no
        // event arrives after the service it refers to has stopped.
        finishPlayer();
        speakAble(false);
        if (!IoTMediaTransportCoordinator.getInstance().isRtcTransportSelected()) {
            XP2P.stopService(productId + "/" + deviceName); // to close
        }
        IoTMediaTransportCoordinator.getInstance().stopMonitor(video_player);
        if (!IoTMediaTransportCoordinator.getInstance().isRtcTransportSelected()) {
            XP2P.setCallback(null);
        }
        // Resets the counter so a later session starts from zero.
        retryCount = 0;
    }
    private void finishPlayer() {
        mLivePlayer.stopPlay(true);
    }


    @Override
    public void xp2pEventNotify(String id, String msg, int event) {
        // Event 1003 is handled as a disconnect: the flag clears and React Native is told. Event
        // 1005 is accepted but does nothing, and 1010 is only logged.
        if (event == 1003) {
            Log.e(TAG, "====event === 1003");
            isConnected = false;
            sendConnectEvent(false);
            Log.e(TAG, id + "通道断开，正在重连");
        } else if (event == 1004 || event == 1005) {
            // 仅 1004 时检测设备状态
            if (event == 1004) {
                Log.e(TAG, "====event === 1004");
                // Only 1004 leads to playback, through a status check that either delegates
                // HTTP-FLV or calls startService again.
                checkDeviceState();
            }

        } else if (event == 1010) {
            Log.e(TAG, "====event === " + 1010 + ", 校验失败，info撞库防止串流： $msg");
        }
    }

    /**
     * 重连
     */
    private void restartService() {
        Log.d(TAG, "====开始重连===");
        Log.d(TAG, "====开始重连===" + productId + "/" + deviceName);

        startService();
    }

    /**
     * 检测设备状态
     */
    private void checkDeviceState() {
        Log.d(TAG, "====检测设备状态===");
        // Runs on a new thread because postCommandRequestSync blocks until the device replies or
        // the timeout passes.
        new Thread(() -> {
            String id = productId + "/" + deviceName;
            Log.d(TAG, "====设备id===" + id);
            getDeviceStatus(id);
        }).start();
    }

    private void getDeviceStatus(String id) {
        Log.d(TAG, "====getDeviceStatus===");
        try {
            String data = "action=inner_define&channel=2&cmd=get_device_st&type=live&quality=high";
            byte[] jsonBytes = data.getBytes();
            // The same timeout value is passed to every synchronous command in this class.
            String response = XP2P.postCommandRequestSync(id, jsonBytes, jsonBytes.length, 2000000L);
            Log.d(TAG, "====postCommandRequestSync===");
            Log.d(TAG, "response=" + response);

            // An empty response ends the check with no retry and no UI change.
            if (!TextUtils.isEmpty(response)) {
                List<DeviceStatus> deviceStatusList = JSONArray.parseArray(response, DeviceStatus.class);

                String msg;
                int status;
                if (deviceStatusList != null && !deviceStatusList.isEmpty()) {
                    // Only the first entry's status is read. Each known code maps to a log
                    // message, and any other non-zero code falls into the rejected-request
                    // message.
                    switch (deviceStatusList.get(0).status) {
                        case 0:
                            msg =  "设备状态正常";
                            break;
                        case 404:
                            msg = "设备状态异常, error request message: " + response;
                            break;
                        case 405:
                            msg = "设备状态异常, connect number too many: " + response;
                            break;
                        case 406:
                            msg = "设备状态异常, current command don't support: " + response;
                            break;
                        case 407:
                            msg = "设备状态异常, device process error: " + response;
                            break;
                        default:
                            msg = "设备状态异常, 拒绝请求: " + response;
                            break;
                    }
                    status = deviceStatusList.get(0).status;
                } else {
                    msg = "获取设备状态失败";
                    status = -1;
                }

                // For example, status 405 makes isOnline false and calls restartService, while an
                // empty list gives status -1 and does the same. Only status 0 leads to playback.
                boolean isOnline = status == 0;
                String finalMsg = msg;
                // If the fragment has been detached, getActivity returns null and the resulting
                // exception is caught below and logged.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.e(TAG, "isOnline=" + isOnline);
                        Log.e(TAG, "getDeviceStatus=" + finalMsg);
                        if (isOnline) {
                            isRestart = false;
                            delegateHttpFlv();
                        } else {
                            restartService();
                        }
                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "" + e.getMessage());
        }
    }

    /**
     * http化接口
     */
    private void delegateHttpFlv() {
        String urlPrefix2 = "";
        // Clears the retry count before asking XP2P for a local HTTP-FLV prefix for this device.
        retryCount = 0;
        urlPrefix2 = XP2P.delegateHttpFlv(productId + "/" + deviceName);

        // An empty prefix shows a toast and starts no playback.
        if (!TextUtils.isEmpty(urlPrefix2)) {
            urlPrefix = urlPrefix2;
            setPlayerUrl(Command.getVideoHightQualityUrlSuffix(channel)); // 高清
        } else {
            Toast.makeText(getContext(), "get urlPrefix is empty", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 设置播放的 url
     *
     * @param urlSuffix
     */
    public void setPlayerUrl(String urlSuffix) {
        Handler handler = new Handler(Looper.getMainLooper());
        // The URL is built on the main thread. The play call runs on the UI thread through
        // runOnUiThread, and the blocking status command on this background thread.
        handler.post(() -> {
            String playUrl = urlPrefix + urlSuffix;
            new Thread(() -> {
                try {
                    getActivity().runOnUiThread(() -> {
                        try {
                            Log.e(TAG, "playUrl=" + playUrl);
                            // 开始播放 FLV 直播流
                            mLivePlayer.startLivePlay(playUrl, TXLivePlayer.PLAY_TYPE_LIVE_FLV);

                            // The connected flag and event are set right after startLivePlay
                            // returns, without waiting for a player event.
                            isConnected = true;
                            sendConnectEvent(true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                    String ipcStatusCmd = Command.getNvrIpcStatus(channel, 0);
                    // The reply to the channel status command is only checked for
                    // emptiness, and nothing else depends on it.
                    String response = XP2P.postCommandRequestSync(productId + "/" + deviceName, ipcStatusCmd.getBytes(), ipcStatusCmd.getBytes().length, 2000000L);

                    StringBuilder stringBuilder = new StringBuilder();
                    if (response != null) {
                        stringBuilder.append(response);
                    }

                    if (TextUtils.isEmpty(stringBuilder.toString())) {
                        String message = "执行信令 " + ipcStatusCmd + "不成功";
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                }
            }).start();

        });
    }

    /**
     * 开始连接设备视频
     */
    private void startService() {
        Log.e(TAG, "startService");
        Log.e(TAG, "productId=" + productId);
        Log.e(TAG, "deviceName=" + deviceName);
        Log.e(TAG, "xp2pInfo=" + (TextUtils.isEmpty(xp2pInfo) ? "" : "***"));

        // Without both ids or a context, no monitor starts and isConnected stays unchanged.
        if (TextUtils.isEmpty(productId) || TextUtils.isEmpty(deviceName) || getContext() == null) {
            return;
        }

        // Stops any current FLV playback first, so a reconnect through restartService does not
        // leave the old stream running.
        finishPlayer();
        // The failure callback holds only a weak reference, so a pending connection attempt does
        // not keep the fragment alive. It logs only while the fragment is still added.
        WeakReference<IOTTakePhotoFragment> fragmentRef = new WeakReference<>(this);
        // The coordinator chooses the transport and opens the HD stream on the channel into
        // video_player. Success sets isConnected and mutes remote audio but sends no React Native
        // event.
        IoTMediaTransportCoordinator.getInstance().startPreferredMonitor(
                requireContext(),
                productId,
                deviceName,
                channel,
                TXIoTMonitorSession.TXIoTStreamType.HD,
                video_player,
                () -> {
                    isConnected = true;
                    IoTMediaTransportCoordinator.getInstance().muteRemoteAudio(true);
                },
                () -> {
                    IOTTakePhotoFragment fragment = fragmentRef.get();
                    if (fragment != null && fragment.isAdded()) {
                        Log.e(TAG, "RTC 视频连接失败");
                    }
                });
    }

    /**
     * 开启xp2p服务
     */
    private void startXP2PService() {
        // Starts nothing under RTC transport, without P2P info or without a context.
        if (IoTMediaTransportCoordinator.getInstance().isRtcTransportSelected()) {
            return;
        }

        if (TextUtils.isEmpty(xp2pInfo) || getContext() == null) {
            return;
        }
        XP2P.startService(getContext(),
                productId, deviceName, xp2pInfo, xP2PAppConfig);
    }

    /**
     * 语音对讲
     *
     * @param enable true 开启对讲 false 关闭对讲
     */
    private void speakAble(boolean enable) {
        try {
            // Under RTC, talk is only the coordinator's local audio start or stop.
            if (IoTMediaTransportCoordinator.getInstance().isRtcTransportSelected()) {
                if (enable) {
                    IoTMediaTransportCoordinator.getInstance().startLocalAudio();
                } else {
                    IoTMediaTransportCoordinator.getInstance().stopLocalAudio();
                }
                return;
            }
            if (enable) {
                // 先检查设备状态，在线的再请求
                byte[] senddata = Command.getNvrIpcStatus(channel, 0).getBytes();
                // Blocks on the calling thread. From the local broadcast receiver that is the main
                // thread.
                String response = XP2P.postCommandRequestSync(productId + "/" + deviceName, senddata,
                        senddata.length, 2000000L);

                if (!TextUtils.isEmpty(response)) {
                    List<DevStatus> deviceStatusList = JSONArray.parseArray(response, DevStatus.class);
                    // Talk starts only when the reply parses to exactly one entry with status 0.
                    // Any other reply leaves talk off silently.
                    if (deviceStatusList != null && deviceStatusList.size() == 1) {
                        int status = deviceStatusList.get(0).getStatus();
                        if (status == 0) {
                            // Opens the send channel with the two-way radio command before the
                            // recorder starts, so the first captured audio has somewhere to go.
                            XP2P.runSendService(productId + "/" + deviceName, Command.getTwoWayRadio(channel), true);
                            Log.e(TAG, "audioRecordUtil.start()");
                            audioRecordUtil.start();
                        }
                    }
                }

            } else {
                // Called on every teardown through closeVideo, even if talk never started.
                audioRecordUtil.stop();
                Log.e(TAG, "audioRecordUtil.stop()");
                if (!IoTMediaTransportCoordinator.getInstance().isRtcTransportSelected()) {
                    XP2P.stopSendService(productId + "/" + deviceName, null);
                }
            }
        } catch (Exception e) {
            JSONObject postData = new JSONObject();
            postData.put("page", "IOTTakePhotoFragment");
            postData.put("error", e.getMessage());
            e.printStackTrace();

        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i1) {
        // Wraps the texture in a Surface and stores it in the surface field.
        surface = new Surface(surfaceTexture);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Returning false tells TextureView that this listener releases the SurfaceTexture itself.
        return false;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {

    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }

    @Override
    public String onDeviceMsgArrived(String id, byte[] data, int len) {
        // The XP2P callbacks from here to the end ignore their input, and this one returns no
        // reply to device messages.
        return null;
    }

    @Override
    public void commandRequest(String id, String message) {

    }

    @Override
    public void avDataRecvHandle(String id, byte[] data, int len) {

    }

    @Override
    public void fail(String id, int code) {

    }

    @Override
    public void avDataCloseHandle(String id, String msg, int code) {

    }

}
