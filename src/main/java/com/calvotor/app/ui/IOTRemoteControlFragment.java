/*
 * The remote-control screen's live view: IOTTakePhotoFragment's monitor, closed when the RN tab
 * leaves it ("0" is this tab; the manager passes "1" before removing the fragment) and reopened
 * when it comes back, with an RTC reconnect.
 */
package com.calvotor.app.ui;

public class IOTRemoteControlFragment extends IOTTakePhotoFragment {

    private boolean closed;

    public static IOTRemoteControlFragment newInstance(String deviceName, String productId, String p2pInfo) {
        IOTRemoteControlFragment fragment = new IOTRemoteControlFragment();
        fragment.setArguments(IOTTakePhotoFragment.newInstance(deviceName, productId, p2pInfo).getArguments());
        return fragment;
    }

    public void handleTabChanged(String tabIndex) {
        if ("0".equals(tabIndex)) {
            if (closed) {
                closed = false;
                startConnectDevice();
            }
        } else {
            closed = true;
            handleTabChanged();
        }
    }

    public void reconnectRTC() {
        closeVideo();
        closed = false;
        startConnectDevice();
    }
}
