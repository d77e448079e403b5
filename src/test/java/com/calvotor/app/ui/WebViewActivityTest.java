/*
 * Opens WebViewActivity with url and title extras and checks what it shows and loads, depending on
 * the active network reported by the shadow ConnectivityManager. Network changes are then
 * simulated by sending CONNECTIVITY_ACTION broadcasts and idling the looper so the activity's
 * receiver runs. Online, the page loads at start and is left alone on a change; offline, the
 * no-network view replaces the WebView until a connected network is announced.
 */
package com.calvotor.app.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.calvotor.app.R;
import com.calvotor.app.utils.PrivacyConsent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    /**
     * JUnit creates a new instance for each test method, so each test gets its own copy of this
     * intent.
     */
    private final Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
            .putExtra("url", "https://example.com/terms").putExtra("title", "Terms");

    @Before
    public void consent() {
        // Consent is stored before each test, since every test starts the activity.
        PrivacyConsent.grant(RuntimeEnvironment.getApplication());
    }

    @Test
    public void loadsTheGivenUrlAndTitle() {
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals("Terms", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("https://example.com/terms",
                shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadedUrl());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_no_network).getVisibility());

        WebView page = activity.findViewById(R.id.web_view);
        // A page the user moved to stands in for the page in use, so a reload of the original URL
        // would replace it as the last loaded URL.
        page.loadUrl("https://example.com/terms#privacy");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertEquals("a network change keeps the page in use", "https://example.com/terms#privacy", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void offlineShowsTheNoNetworkViewAndLoadsNothing() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network info is how the shadow reports being offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_no_network).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.web_view).getVisibility());
        // Offline, nothing has been handed to the WebView at all.
        assertEquals(null, shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadedUrl());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertEquals("https://example.com/terms", shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadedUrl());
    }
}
