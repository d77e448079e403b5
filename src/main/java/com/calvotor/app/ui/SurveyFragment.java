/*
 * The survey (live view) screen: IOTTakePhotoFragment's monitor, with the live, volume and mute
 * props of SurveyWrapperView applied once its view exists, and an RTC reconnect.
 */
package com.calvotor.app.ui;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class SurveyFragment extends IOTTakePhotoFragment {

    private boolean liveStatus = true;
    private boolean volumeStatus;
    private boolean microphoneStatus;

    public static SurveyFragment newInstance(String deviceName, String productId, String p2pInfo) {
        SurveyFragment fragment = new SurveyFragment();
        fragment.setArguments(IOTTakePhotoFragment.newInstance(deviceName, productId, p2pInfo).getArguments());
        return fragment;
    }

    public void setMediaStates(boolean live, boolean volume, boolean microphone) {
        liveStatus = live;
        volumeStatus = volume;
        microphoneStatus = microphone;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (!liveStatus) {
            closeVideo();
        }
        toggleAudioStatus(!volumeStatus);
    }

    /** false stops the live view, true starts it again. */
    public void setLiveStatus(boolean status) {
        boolean changed = liveStatus != status;
        liveStatus = status;
        if (getView() == null || !changed) {
            return;
        }
        if (status) {
            startConnectDevice();
        } else {
            closeVideo();
        }
    }

    /** true plays the device's sound, false mutes it. */
    public void setVolumeStatus(boolean status) {
        volumeStatus = status;
        if (getView() != null) {
            toggleAudioStatus(!status);
        }
    }

    /** true is the "isMute" prop: the microphone goes off; false turns talk on. */
    public void setMicrophoneStatus(boolean status) {
        microphoneStatus = status;
        if (getView() != null) {
            toggleMicrophone(!status);
        }
    }

    public void reconnectRTC() {
        closeVideo();
        startConnectDevice();
    }
}
