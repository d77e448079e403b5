/*
 * Command response that adds a conflict flag and a status string to BaseResponseModel's fields,
 * passing its own type as the type argument.
 */
package com.calvotor.app.model;

public class DeviceCmdResultModel extends BaseResponseModel<DeviceCmdResultModel> {

    private boolean is_confilct;
    /**
     * Starts as an empty string, so the getter returns a non-null value unless null is set
     * explicitly.
     */
    private String current_status = "";

    public boolean isIs_confilct() {
        return is_confilct;
    }

    public void setIs_confilct(boolean is_confilct) {
        this.is_confilct = is_confilct;
    }

    public String getCurrent_status() {
        return current_status;
    }

    public void setCurrent_status(String current_status) {
        this.current_status = current_status;
    }
}
