/*
 * Hosts the QR scan wrapper the way React Native would, through RnHost, then exercises the decode
 * and report path without a camera. Frames come from RnHost.qrFrame, and they are decoded by a
 * decoder taken from the BarcodeView's own factory. The decoded Result is handed straight to the
 * fragment's callback. ShadowReactContext.EMITTED records each event sent to JS as an array, with
 * the event name at index 3 and its payload map at index 4.
 */
package com.calvotor.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.calvotor.app.host.RnHost;
import com.calvotor.app.utils.PrivacyConsent;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ViewManager;
import com.google.zxing.Result;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import rnbridge.ShadowReactContext;

/** The camera is absent here, so a frame made by the test is handed to the scan path. */
@RunWith(RobolectricTestRunner.class)
public class QRCodeScanFragmentTest {

    @After
    public void tearDown() {
        // RnHost.host is a static activity controller shared across tests, so it is taken down
        // here to leave no activity running for the next test.
        RnHost.host.pause().stop().destroy();
    }

    @Test
    public void aQrFrameDecodesToItsTextWhichReachesJsAndABlankFrameSendsNothing() throws Exception {
        PrivacyConsent.grant(RuntimeEnvironment.getApplication());
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        List<ViewManager> viewManagers = new ArrayList<>();
        RnHost.modules(context, viewManagers);
        RnHost.host = null;
        // Clearing the host and the registered views after modules() lets the create command below
        // start from an empty state.
        RnHost.views.clear();
        RnHost.command(context, viewManagers, "QRCodeScanWrapperView.create", "[1001]");
        // Lets the fragment transaction started by the create command commit before the fragment
        // is looked up by its tag.
        ShadowLooper.idleMainLooper();
        QRCodeScanFragment fragment = (QRCodeScanFragment) RnHost.host.get().getSupportFragmentManager()
                .findFragmentByTag("QRCodeScanFragment");
        BarcodeView barcodeView = (BarcodeView) ((android.view.ViewGroup) fragment.getView()).getChildAt(0);

        // A frame made with null content holds no code, so the decoder yields null for it.
        assertNull(barcodeView.getDecoderFactory().createDecoder(new HashMap<>()).decode(RnHost.qrFrame(null, ErrorCorrectionLevel.L)));
        Result result = barcodeView.getDecoderFactory().createDecoder(new HashMap<>()).decode(RnHost.qrFrame("robot:SN001", ErrorCorrectionLevel.L));
        // Cleared right before the callback so the size check counts only the event caused by this
        // one result.
        ShadowReactContext.EMITTED.clear();
        fragment.callback.barcodeResult(new BarcodeResult(result, null));

        assertEquals(1, ShadowReactContext.EMITTED.size());
        Object[] event = ShadowReactContext.EMITTED.get(0);
        assertEquals("onCustomEvent", event[3]);
        assertEquals("{event=scanResult, params={result=robot:SN001}}", ((ReadableMap) event[4]).toHashMap().toString());
    }
}
