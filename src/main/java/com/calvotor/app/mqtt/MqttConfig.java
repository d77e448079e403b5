/*
 * Builds the connection settings for a TLS MQTT broker from a host, port and credentials. Missing
 * values are filled in once in the constructor, so none of the getters returns null. The broker
 * string always uses the ssl scheme. The CA certificate file name is one fixed constant shared by
 * every instance.
 */
package com.calvotor.app.mqtt;

/**
 * MQTT 配置类
 */
public class MqttConfig {

    /** MQTT消费者前缀 */
    public static final String MQTT_CONSUMER = "joyin_app_consumer_";

    /** 最大客户端ID与用户ID长度 */
    public static final int MAX_CLIENT_ID_USER_ID_LENGTH = 64;
    /** CA证书文件名 */
    private static final String CA_CERT_FILE = "cert3.pem";

    /** MQTT Broker地址 */
    private final String broker;
    /** MQTT用户名 */
    private final String username;
    /** MQTT密码 */
    private final String password;


    public MqttConfig(String Host, int Port, String MQTTUserName, String MQTTPassword) {
        final String host = (Host == null) ? "" : Host;
        final int port = (Port <= 0) ? 8883 : Port;
        this.broker = "ssl://" + host + ":" + port;
        this.username = (MQTTUserName == null) ? "" : MQTTUserName;
        this.password = (MQTTPassword == null) ? "" : MQTTPassword;
    }


    /**
     * 获取MQTT Broker地址
     */
    public String getBroker() {
        return broker;
    }

    /**
     * 获取MQTT用户名
     */
    public String getUsername() {
        return username;
    }

    /**
     * 获取MQTT密码
     */
    public String getPassword() {
        return password;
    }

    /**
     * 获取CA证书文件名
     */
    public String getCaCertFile() {
        return CA_CERT_FILE;
    }
}
