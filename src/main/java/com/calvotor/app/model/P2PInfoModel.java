/*
 * Adds three strings to BaseResponseModel's fields: an IoT device name, an IoT product id and a
 * p2p info value. All three start null and change only through the plain setters below.
 */
package com.calvotor.app.model;

public class P2PInfoModel extends BaseResponseModel<P2PInfoModel> {


    private String iot_device_name;
    private String iot_product_id;
    private String p2p_info;

    public String getIot_device_name() {
        return iot_device_name;
    }

    public void setIot_device_name(String iot_device_name) {
        this.iot_device_name = iot_device_name;
    }

    public String getIot_product_id() {
        return iot_product_id;
    }

    public void setIot_product_id(String iot_product_id) {
        this.iot_product_id = iot_product_id;
    }

    public String getP2p_info() {
        return p2p_info;
    }

    public void setP2p_info(String p2p_info) {
        this.p2p_info = p2p_info;
    }
}
