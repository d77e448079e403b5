/*
 * One entry of the device's reply to the NVR/IPC status command; status 0 means the channel is
 * free for two-way talk.
 */
package com.calvotor.app.model;

public class DevStatus {

    private int status;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
