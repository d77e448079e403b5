/*
 * Runs MQTTModule against a real TLS Moquette broker on a free local port. setUp picks the port,
 * starts the broker, writes the host and port into the app's shared preferences and only then
 * builds the module. The tests poll ShadowReactContext.EMITTED for the module's JS events: first a
 * connect, then a publish that comes back through the module's own subscription, and then a broker
 * loss followed by reconnection once the broker is back.
 */
package com.calvotor.app.rn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.calvotor.app.utils.SPUtils;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import rnbridge.ShadowReactContext;

/** MQTTModule against a local TLS Moquette broker on a free port, trusted through the app's cert3.pem. */
@RunWith(RobolectricTestRunner.class)
public class MQTTModuleTest {

    private Server broker;
    private int port;
    private MQTTModule module;

    /**
     * A TLS Moquette broker on 127.0.0.1:port, with the keystore in stubs/mqttbroker, whose
     * certificate (for localhost and 127.0.0.1) is signed by the CA that the app ships as
     * assets/cert3.pem.
     */
    public static Server startBroker(int port) throws Exception {
        Properties props = new Properties();
        props.setProperty("host", "127.0.0.1");
        // "disabled" turns off the plain listener, so the broker accepts only TLS connections on
        // ssl_port.
        props.setProperty("port", "disabled");
        props.setProperty("ssl_port", String.valueOf(port));
        props.setProperty("jks_path", new File("stubs/mqttbroker/broker.jks").getAbsolutePath());
        props.setProperty("key_store_type", "jks");
        props.setProperty("key_store_password", "password");
        props.setProperty("key_manager_password", "password");
        props.setProperty("allow_anonymous", "true");
        // Persistence is off, so nothing survives a restart of the broker between or within tests.
        props.setProperty("persistence_enabled", "false");
        // Turning off epoll makes Netty use its portable NIO transport.
        props.setProperty("netty.epoll", "false");
        Server broker = new Server();
        broker.startServer(new MemoryConfig(props));
        return broker;
    }

    @Before
    public void setUp() throws Exception {
        // Binding to port 0 makes the system pick a free port, and the socket is closed so the
        // broker can bind the same port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        broker = startBroker(port);
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences(SPUtils.FILE_NAME, Context.MODE_PRIVATE).edit()
                .putString("MQTT_HOST", "127.0.0.1").putInt("MQTT_PORT", port).commit();
        ShadowReactContext.EMITTED.clear();
        module = new MQTTModule(new ReactApplicationContext(context));
    }

    @After
    public void tearDown() {
        module.disconnectAndClearAll(args -> { });
        // The null check covers the case where startBroker threw in setUp.
        if (broker != null) broker.stopServer();
    }

    private static boolean emitted(String event) {
        for (Object[] call : ShadowReactContext.EMITTED) {
            // call[2] holds the event name; shorter entries are skipped.
            if (call.length > 2 && event.equals(call[2])) return true;
        }
        return false;
    }

    private static boolean receivedPayload(String payload) {
        for (Object[] call : ShadowReactContext.EMITTED) {
            // The payload counts as received when it is any value of a "mqtt_message_received"
            // map.
            if (call.length > 3 && "mqtt_message_received".equals(call[2]) && call[3] instanceof ReadableMap
                    && ((ReadableMap) call[3]).toHashMap().containsValue(payload)) return true;
        }
        return false;
    }

    /**
     * Polls every 50 ms and idles the main looper so posted events reach EMITTED. It returns
     * quietly on timeout, and the caller asserts afterwards.
     */
    private static void await(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void connectsSubscribesPublishesAndReceivesItsOwnMessage() throws Exception {
        module.connect(args -> { });
        await(() -> emitted("mqtt_connected"), 15_000);
        assertTrue(emitted("mqtt_connected"));
        module.subscribe("robot/1/state", 1, args -> { });
        // A condition that is never true makes this a plain 500 ms wait, so the subscription is in
        // place before the publish.
        await(() -> false, 500);
        module.publish("robot/1/state", "{\"battery\":80}", 1, false, args -> { });
        await(() -> receivedPayload("{\"battery\":80}"), 10_000);
        assertTrue(receivedPayload("{\"battery\":80}"));

        Object[] state = new Object[1];
        // The check confirms that isConnected carries @ReactMethod and so can be called from JS.
        assertTrue("exported to JS", MQTTModule.class.getMethod("isConnected", Callback.class).isAnnotationPresent(ReactMethod.class));
        // args[1] carries the connection state.
        module.isConnected(args -> state[0] = args[1]);
        assertEquals(true, state[0]);
    }

    @Test
    public void losingTheBrokerReportsADisconnectAndReconnectsWhenItIsBack() throws Exception {
        module.connect(args -> { });
        await(() -> emitted("mqtt_connected"), 15_000);
        broker.stopServer();
        await(() -> emitted("mqtt_disconnected"), 10_000);
        assertTrue(emitted("mqtt_disconnected"));
        // Besides the event, the static connection flag must also read false.
        assertFalse(MQTTModule.mqttConnected());
        // Emissions are cleared, so only an "mqtt_connected" from the reconnect can satisfy the
        // loop below.
        ShadowReactContext.EMITTED.clear();
        // The broker restarts on the same port, which is the one stored in preferences.
        broker = startBroker(port);
        long end = System.currentTimeMillis() + 30_000;
        while (!emitted("mqtt_connected") && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            // Each pass advances the looper by a full second, so the module's scheduled reconnect
            // delays, 2 s or more, can run within the 30 s wall-clock limit.
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        }
        assertTrue(emitted("mqtt_connected"));
    }
}
