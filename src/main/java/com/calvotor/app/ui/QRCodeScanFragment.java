/*
 * QR scanner shown inside QRCodeScanWrapperView: a ZXing camera preview under CustomViewfinderView
 * (id zxing_viewfinder_view, framed by the scan rectangle QRCodeViewManager stored on the
 * container). Each QR code decoded is sent to React Native as onCustomEvent
 * {event: "scanResult", params: {result}}.
 */
package com.calvotor.app.ui;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.calvotor.app.R;
import com.calvotor.app.view.CustomViewfinderView;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;

import java.util.Collections;

public class QRCodeScanFragment extends Fragment {

    public interface ReactNativeEventEmitter {
        void sendEventToReactNative(String eventName, WritableMap params);
    }

    private ReactNativeEventEmitter eventEmitter;
    private BarcodeView barcodeView;

    /**
     * decodeContinuous calls this for every decoded frame, and nothing here filters repeats, so a
     * code held in view can be sent more than once.
     */
    final BarcodeCallback callback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            // Results are dropped while no emitter has been set or when no text was decoded.
            if (eventEmitter == null || result.getText() == null) {
                return;
            }
            WritableMap params = Arguments.createMap();
            params.putString("event", "scanResult");
            WritableMap data = Arguments.createMap();
            data.putString("result", result.getText());
            params.putMap("params", data);
            eventEmitter.sendEventToReactNative("onCustomEvent", params);
        }
    };

    public static QRCodeScanFragment newInstance() {
        return new QRCodeScanFragment();
    }

    public void setEventEmitter(ReactNativeEventEmitter emitter) {
        this.eventEmitter = emitter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(requireContext());
        barcodeView = new BarcodeView(requireContext());
        // The decoder factory is limited to QR_CODE, so other barcode formats are never reported.
        barcodeView.setDecoderFactory(new DefaultDecoderFactory(Collections.singletonList(BarcodeFormat.QR_CODE)));
        root.addView(barcodeView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        CustomViewfinderView viewfinder = new CustomViewfinderView(requireContext(), null);
        // The viewfinder is linked to the preview so it can draw over it, and it gets the
        // zxing_viewfinder_view id.
        viewfinder.setId(R.id.zxing_viewfinder_view);
        viewfinder.setCameraPreview(barcodeView);
        // The scan rectangle is read from the container's tag under that same id and applied only
        // if it is a Rect; with no container or no Rect, the viewfinder keeps its default frame.
        Object frame = container == null ? null : container.getTag(R.id.zxing_viewfinder_view);
        if (frame instanceof Rect) {
            viewfinder.setScanFrame((Rect) frame);
        }
        root.addView(viewfinder, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Decoding is armed here, but the camera itself runs only between onResume and onPause,
        // following the fragment's lifecycle.
        barcodeView.decodeContinuous(callback);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        barcodeView.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        barcodeView.pause();
    }
}
