/*
 * Exposes one process-wide MQTT connection to JavaScript and forwards MQTT events as device
 * events. The static mqttManager is shared by every module instance and by the static helpers that
 * native code calls. connect creates or reconfigures it, subscribe, unsubscribe and publish
 * require it to be non-null, and disconnectAndClearAll releases it and sets it to null. Results go
 * back through React Native callbacks in error-first form, (error, result).
 */
package com.calvotor.app.rn;

import android.content.Context;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.calvotor.app.mqtt.MQTTManager;
import com.calvotor.app.mqtt.MqttConfig;
import com.calvotor.app.utils.SPUtils;

import java.util.concurrent.atomic.AtomicBoolean;

public class MQTTModule extends ReactContextBaseJavaModule implements MQTTManager.MQTTCallbackListener {
    private static final String TAG = "MQTTModule";
    /**
     * The field is volatile because it is read and replaced from bridge calls and from static
     * helpers called by native code.
     */
    private static volatile MQTTManager mqttManager;
    private static ReactApplicationContext reactApplicationContext;

    // Event names
    private static final String EVENT_CONNECTED = "mqtt_connected";
    private static final String EVENT_DISCONNECTED = "mqtt_disconnected";
    private static final String EVENT_MESSAGE_RECEIVED = "mqtt_message_received";
    private static final String EVENT_ERROR = "mqtt_error";

    public MQTTModule(ReactApplicationContext reactContext) {
        super(reactContext);
        reactApplicationContext = reactContext;
    }

    private static MqttConfig configFromRegionCenter(Context context) {
        String brokerUrl = SPUtils.getString(context, "MQTT_HOST");
        // The broker comes from the stored "MQTT_HOST" value, and the port defaults to 8883 when
        // none is stored. Username and password are passed as empty strings.
        int port = SPUtils.getInt(context, "MQTT_PORT", 8883);
        return new MqttConfig(brokerUrl, port, "", "");
    }

    @Override
    public String getName() {
        return TAG;
    }

    /**
     * The four listener methods below are invoked by MQTTManager once connect registers this
     * module. Each one re-emits the event to JavaScript through sendEvent.
     */
    @Override
    public void onConnected() {
        Log.d(TAG, "MQTT connected");
        sendEvent(EVENT_CONNECTED, null);
    }

    @Override
    public void onDisconnected() {
        Log.d(TAG, "MQTT disconnected");
        sendEvent(EVENT_DISCONNECTED, null);
    }

    @Override
    public void onMessageReceived(String topic, String message) {
        Log.d(TAG, "Message received: " + topic);
        WritableMap params = Arguments.createMap();
        params.putString("topic", topic);
        params.putString("message", message);
        sendEvent(EVENT_MESSAGE_RECEIVED, params);
    }

    @Override
    public void onError(String error) {
        Log.e(TAG, "MQTT error: " + error);
        WritableMap params = Arguments.createMap();
        params.putString("error", error);
        sendEvent(EVENT_ERROR, params);
    }

    @ReactMethod
    public void connect(Callback callback) {
        try {
            ReactApplicationContext ctx = getReactApplicationContext();
            MqttConfig newConfig = configFromRegionCenter(ctx);
            Log.d(TAG, "MQTT connect: host=" + SPUtils.getString(ctx, "MQTT_HOST"));

            if (mqttManager == null) {
                mqttManager = new MQTTManager(ctx, newConfig);
                mqttManager.setCallbackListener(this);
                mqttManager.connect();
                callback.invoke(null, "Connecting...");
            } else {
                // A null configured broker is compared as "". For example, if the stored host and
                // the manager's broker are both "a" and it is connected, the callback gets
                // "isConnected" and nothing reconnects.
                String wantBroker = newConfig.getBroker() == null ? "" : newConfig.getBroker();
                String currentBroker = mqttManager.getBroker();
                boolean sameHost = wantBroker.equals(currentBroker);
                if (!mqttManager.isConnected() || !sameHost) {
                    mqttManager.setCallbackListener(this);
                    // The new config is applied before connect, so a changed host takes effect on
                    // the same manager instance.
                    mqttManager.setConfig(newConfig);
                    mqttManager.connect();
                    callback.invoke(null, "Connecting...");
                } else {
                    callback.invoke(null, "isConnected");
                    // Re-emitting the connected event lets JavaScript listeners that subscribed
                    // after the original connection see the current state.
                    sendEvent(EVENT_CONNECTED, null);
                }
            }
        } catch (Exception e) {
            String msg = e.getMessage();
            // Exceptions with no message are reported with a fixed fallback text.
            callback.invoke(msg == null ? "MQTT connect failed" : msg, null);
        }
    }

    @ReactMethod
    public void disconnect(Callback callback) {
        try {
            if (mqttManager != null) {
                // The manager is kept, so a later connect takes the reconfigure branch instead of
                // creating a new one.
                mqttManager.disconnect();
            }
            callback.invoke(null, "Disconnected");
        } catch (Exception e) {
            callback.invoke(e.getMessage(), null);
        }
    }

    @ReactMethod
    public void subscribe(String topic, int qos, Callback callback) {
        try {
            // Only a null manager is rejected here. An existing but disconnected manager still
            // receives the call.
            if (mqttManager != null) {
                mqttManager.subscribe(topic, qos);
                callback.invoke(null, "Subscribed to " + topic);
            } else {
                callback.invoke("MQTT not connected", null);
            }
        } catch (Exception e) {
            callback.invoke(e.getMessage(), null);
        }
    }

    @ReactMethod
    public void unsubscribe(String topic, Callback callback) {
        try {
            if (mqttManager != null) {
                mqttManager.unsubscribe(topic);
                callback.invoke(null, "Unsubscribed from " + topic);
            } else {
                callback.invoke("MQTT not connected", null);
            }
        } catch (Exception e) {
            callback.invoke(e.getMessage(), null);
        }
    }

    @ReactMethod
    public void publish(String topic, String message, int qos, boolean retained, Callback callback) {
        // A React Native callback may be invoked at most once. The flag ensures that only the
        // first of onSuccess, onFailure or the catch block replies.
        AtomicBoolean done = new AtomicBoolean(false);

        try {
            if (mqttManager == null) {
                if (done.compareAndSet(false, true)) {
                    callback.invoke("MQTT not connected", null);
                }
                return;
            }
            mqttManager.publish(topic, message, qos, retained, new MQTTManager.PublishCallback() {
                @Override
                public void onSuccess() {
                    if (done.compareAndSet(false, true)) {
                        callback.invoke(null, "Published to " + topic);
                    }
                }

                @Override
                public void onFailure(String error) {
                    if (done.compareAndSet(false, true)) {
                        callback.invoke(error, null);
                    }
                }
            });
        } catch (Exception e) {
            if (done.compareAndSet(false, true)) {
                callback.invoke(e.getMessage(), null);
            }
        }
    }

    @ReactMethod
    public static boolean mqttConnected() {
        // Reading the volatile field once means the null check and isConnected use the same
        // instance, even if another thread clears the field.
        MQTTManager manager = mqttManager;
        return manager != null && manager.isConnected();
    }

    @ReactMethod
    public void isConnected(Callback callback) {
        MQTTManager manager = mqttManager;
        callback.invoke(null, manager != null && manager.isConnected());
    }

    private void sendEvent(String eventName, WritableMap params) {
        try {
            ReactApplicationContext ctx = getReactApplicationContext();
            // Skip emitting when there is no active Catalyst instance
            if (ctx == null || !ctx.hasActiveCatalystInstance()) {
                Log.w(TAG, "sendEvent skipped (no active Catalyst): " + eventName);
                return;
            }
            // Emits on the global device event emitter. The connected and disconnected events
            // carry null params.
            ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, params);
        } catch (Throwable t) {
            // Any failure while emitting is only logged
            Log.w(TAG, "sendEvent failed: " + eventName + " err=" + t.getMessage());
        }
    }

    @ReactMethod
    public void disconnectAndClearAll(Callback callback) {
        try {
            MQTTManager manager = mqttManager;
            if (manager != null) {
                Log.d(TAG, "MQTT disconnectAndClearAll: disconnecting and unsubscribing all topics");
                // Topics are unsubscribed before release. Setting the field to null makes the next
                // connect build a fresh manager from the stored config.
                manager.unsubscribeAll();
                manager.release();
                mqttManager = null;
            }
            callback.invoke(null, "Disconnected and cleared all subscriptions");
        } catch (Exception e) {
            callback.invoke(e.getMessage(), null);
        }
    }

    /**
     * This is the same teardown as disconnectAndClearAll for native callers that have no
     * JavaScript callback.
     */
    public static void disconnectAndClearAllStatic() {
        MQTTManager manager = mqttManager;
        if (manager != null) {
            Log.d(TAG, "MQTT disconnectAndClearAllStatic: disconnecting and unsubscribing all topics");
            manager.unsubscribeAll();
            manager.release();
            mqttManager = null;
        }
    }

    /**
     * Does nothing until connect has created a manager. Otherwise it leaves the reconnect decision
     * to MQTTManager.onActivityResume.
     */
    public static void checkAndReconnect() {
        MQTTManager manager = mqttManager;
        if (manager == null) {
            Log.d(TAG, "MQTT checkAndReconnect: mqttManager is null, need to connect first");
            return;
        }
        Log.d(TAG, "MQTT checkAndReconnect: schedule via onActivityResume");
        manager.onActivityResume();
    }
}
