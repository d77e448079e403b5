/*
 * Adds a device's current status string and a Bluetooth-connected flag to BaseResponseModel's
 * fields. Unlike DeviceCmdResultModel, current_status has no initializer and stays null until it
 * is set.
 */
package com.calvotor.app.model;

public class DeviceStatusModel extends BaseResponseModel<DeviceStatusModel> {

    private String current_status;
    private boolean is_bluetooth_connected;

    public String getCurrent_status() {
        return current_status;
    }

    public void setCurrent_status(String current_status) {
        this.current_status = current_status;
    }

    public boolean isIs_bluetooth_connected() {
        return is_bluetooth_connected;
    }

    public void setIs_bluetooth_connected(boolean is_bluetooth_connected) {
        this.is_bluetooth_connected = is_bluetooth_connected;
    }
}
