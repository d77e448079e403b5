package com.calvotor.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.calvotor.app.R;
import com.calvotor.app.utils.PrivacyConsent;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.xnet.XP2P;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SurveyFragmentTest {

    @Test
    public void theFragmentShowsTheLiveViewAndTheTabChangeClosesIt() {
        PrivacyConsent.grant(RuntimeEnvironment.getApplication());
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        container.setId(4242);
        activity.setContentView(container);
        SurveyFragment fragment = SurveyFragment.newInstance("dev1", "pid1", "p2p-info");
        fragment.setMediaStates(true, false, true);
        activity.getSupportFragmentManager().beginTransaction().replace(4242, fragment, "SurveyFragment").commitNow();
        ShadowLooper.idleMainLooper();

        assertNotNull(fragment.getView().findViewById(R.id.video_player));
        assertEquals(TXCloudVideoView.class, fragment.getView().findViewById(R.id.video_player).getClass());
        fragment.handleTabChanged();
        ShadowLooper.idleMainLooper();
        assertEquals("", XP2P.delegateHttpFlv("pid1/dev1"));
        assertFalse(fragment.isRemoving());
    }
}
