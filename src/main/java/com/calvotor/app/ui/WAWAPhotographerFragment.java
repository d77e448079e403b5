/*
 * The WAWA device's photographer live view (TakePhotoSecWrapperView): IOTTakePhotoFragment's
 * monitor, talk and device commands under its own tag.
 */
package com.calvotor.app.ui;

public class WAWAPhotographerFragment extends IOTTakePhotoFragment {

    public interface ReactNativeEventEmitter extends IOTTakePhotoFragment.ReactNativeEventEmitter {
    }

    public static WAWAPhotographerFragment newInstance(String deviceName, String productId, String p2pInfo) {
        WAWAPhotographerFragment fragment = new WAWAPhotographerFragment();
        fragment.setArguments(IOTTakePhotoFragment.newInstance(deviceName, productId, p2pInfo).getArguments());
        return fragment;
    }
}
