/*
 * Stand-in for the patched Paho Android service client (cloud.deepblue.mqttfix, not served by any
 * registry). The Android service layer is left out: it is Paho's own MqttAsyncClient, which does
 * the real MQTT work with the same connect, subscribe, publish and callback members.
 */
package cloud.deepblue.mqttfix.mqtt;

import android.content.Context;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttException;

public class MqttAndroidClient extends MqttAsyncClient {

    public MqttAndroidClient(Context context, String serverURI, String clientId, MqttClientPersistence persistence)
            throws MqttException {
        super(serverURI, clientId, persistence);
    }
}
