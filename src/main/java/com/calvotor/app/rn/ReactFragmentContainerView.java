/*
 * A FrameLayout that makes each child exactly fill its bounds, so children added outside React's
 * layout pass, such as fragment views, are still measured and laid out. It also keeps three plain
 * status flags with getters and setters.
 */
package com.calvotor.app.rn;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

final class ReactFragmentContainerView extends FrameLayout {
    private boolean liveStatus;
    private boolean volumeStatus;
    private boolean microphoneStatus;

    ReactFragmentContainerView(Context context) {
        super(context);
    }

    public ReactFragmentContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    boolean getLiveStatus() {
        return liveStatus;
    }

    void setLiveStatus(boolean status) {
        this.liveStatus = status;
    }

    boolean getVolumeStatus() {
        return volumeStatus;
    }

    void setVolumeStatus(boolean status) {
        this.volumeStatus = status;
    }

    boolean getMicrophoneStatus() {
        return microphoneStatus;
    }

    void setMicrophoneStatus(boolean status) {
        this.microphoneStatus = status;
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        child.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));
        // Posted because the container's size may still be 0 when the child is added; layoutChild
        // ignores zero sizes.
        post(() -> layoutChild(child, getWidth(), getHeight()));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int width = right - left;
        int height = bottom - top;
        if (width <= 0 || height <= 0) {
            return;
        }

        // Every layout pass lays out every child again at the full container size.
        for (int i = 0; i < getChildCount(); i++) {
            layoutChild(getChildAt(i), width, height);
        }
    }

    private void layoutChild(View child, int width, int height) {
        if (child == null || width <= 0 || height <= 0) {
            return;
        }
        // EXACTLY specs make the child take exactly the container's width and height.
        child.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        );
        child.layout(0, 0, width, height);
    }
}
