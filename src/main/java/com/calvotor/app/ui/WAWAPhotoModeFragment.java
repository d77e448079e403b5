/*
 * The WAWA device's photo-mode live view (TakePhotoWrapperView): IOTTakePhotoFragment's monitor,
 * talk and device commands under its own tag.
 */
package com.calvotor.app.ui;

public class WAWAPhotoModeFragment extends IOTTakePhotoFragment {

    public interface ReactNativeEventEmitter extends IOTTakePhotoFragment.ReactNativeEventEmitter {
    }

    public static WAWAPhotoModeFragment newInstance(String deviceName, String productId, String p2pInfo) {
        WAWAPhotoModeFragment fragment = new WAWAPhotoModeFragment();
        fragment.setArguments(IOTTakePhotoFragment.newInstance(deviceName, productId, p2pInfo).getArguments());
        return fragment;
    }
}
