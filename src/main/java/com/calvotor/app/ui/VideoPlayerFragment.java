/*
 * Plays a video-on-demand URL with TXVodPlayer inside a fragment that React Native code can host.
 * The URL comes from the fragment arguments in onCreate, and onCreateView builds the controls and
 * sizes the video container to a 4:3 height. The player itself is created in a callback posted
 * after the view is built, and it starts playing at once. Player events then keep the time text,
 * the seek bar and the play flag current, while the buttons and seek bar drive the player back. A
 * root layout listener re-sizes the container when the root changes size, and the lifecycle
 * methods pause, detach and release things in order.
 */
package com.calvotor.app.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.tencent.rtmp.ITXVodPlayListener;
import com.tencent.rtmp.TXVodPlayer;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.calvotor.app.R;

import java.util.Locale;

/**
 * 视频播放Fragment
 * 使用 TXVodPlayer API 播放视频点播
 * 包含播放/暂停、进度条、时间显示、静音等功能
 */
public class VideoPlayerFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = "VideoPlayerFragment";
    /**
     * Argument key holding the play URL, written by newInstance and read in onCreate.
     */
    private static final String ARG_PARAM1 = "param1";

    // UI 组件
    private TXCloudVideoView mPlayerView;
    private SeekBar seekBar;
    private TextView timeText;
    private ImageButton playPauseBtn;
    private ImageButton muteBtn;
    private RelativeLayout videoContainer; // 视频容器，用于调整尺寸
    
    // TXVodPlayer 相关
    private TXVodPlayer mVodPlayer;
    /**
     * Last height given to the container; -1 means nothing has been applied to the current view
     * yet, so the first call never matches it and always sets the params.
     */
    private int appliedContainerHeight = -1;
    private final View.OnLayoutChangeListener rootLayoutChangeListener =
            (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                int width = right - left;
                int height = bottom - top;
                // Re-sizes only when the root's width or height really changed. The new height is
                // passed as the cap, so the container never grows taller than the root. The call
                // is posted so the layout params change outside the current layout pass.
                if (width != oldRight - oldLeft || height != oldBottom - oldTop) {
                    v.post(() -> setVideoContainerRatio(width, height));
                }
            };

    // 播放状态
    private boolean isPlaying = false;
    private boolean isMuted = false;
    /**
     * Both values are filled only from player progress events and are used for seeking and the
     * time text.
     */
    private int totalDuration = 0;
    private int currentDuration = 0;
    
    // 播放地址
    private String playUrl = "";
    
    /**
     * React Native 事件发送器接口
     */
    public interface ReactNativeEventEmitter {
        void sendEventToReactNative(String eventName, WritableMap params);
    }
    
    /**
     * Stays null until setEventEmitter is called; sendConnectEvent sends nothing while it is null.
     */
    private ReactNativeEventEmitter eventEmitter;

    /**
     * Kept so onDestroyView can remove the layout listener from the same view.
     */
    private View rootView;

    /**
     * The string is stored as the play URL and started by initTXVodPlayer.
     */
    public static VideoPlayerFragment newInstance(String param1) {
        VideoPlayerFragment fragment = new VideoPlayerFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only logs the call.
     */
    public void handleTabChanged() {
        Log.e(TAG, "handleTabChanged ");
    }
    

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            playUrl = getArguments().getString(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_player, container, false);
        rootView = view;
        // The listener is added before initViews, so it also sees the first real layout of the
        // root.
        view.addOnLayoutChangeListener(rootLayoutChangeListener);
        initViews(view);
        return view;
    }
    
    /**
     * 设置事件发送器
     */
    public void setEventEmitter(ReactNativeEventEmitter emitter) {
        this.eventEmitter = emitter;
    }

    /**
     * 初始化视图
     */
    private void initViews(View view) {
        // 查找视图并设置监听
        initFindViews(view);
        initListeners();

        // Before layout, getWidth() is 0, so the screen width is used instead. For example, a 1080
        // px screen gives a 810 px container, with no height cap because 0 is passed.
        int initWidth = view.getWidth() > 0 ? view.getWidth() : getResources().getDisplayMetrics().widthPixels;
        setVideoContainerRatio(initWidth, 0);

        // 使用 post 在视图布局后初始化播放器
        videoContainer.post(this::initTXVodPlayer);
    }

    /**
     * 查找所有视图
     */
    private void initFindViews(View view) {
        mPlayerView = view.findViewById(R.id.video_view);
        videoContainer = view.findViewById(R.id.video_container);
        seekBar = view.findViewById(R.id.seek_bar);
        timeText = view.findViewById(R.id.time_text);
        playPauseBtn = view.findViewById(R.id.play_pause_btn);
        muteBtn = view.findViewById(R.id.mute_btn);
        // With a max of 100, progress is a whole percent of the total duration.
        seekBar.setMax(100);
    }

    /**
     * 设置视频容器尺寸
     * 强制4:3宽高比（宽×高 = 4:3）
     */
    private void setVideoContainerRatio(int containerWidth, int maxHeight) {
        // Returns when the width is not known yet or the views have not been found.
        if (containerWidth <= 0 || videoContainer == null) {
            return;
        }

        // Height is three quarters of the width, then capped. For example, width 1080 gives 810,
        // and a cap of 700 lowers it to 700.
        int newContainerHeight = (int) (containerWidth * 3.0 / 4.0);
        if (maxHeight > 0) {
            newContainerHeight = Math.min(newContainerHeight, maxHeight);
        }
        // Skipping an unchanged height avoids a new layout request each time the listener fires.
        if (newContainerHeight == appliedContainerHeight) {
            return;
        }

        // FrameLayout params, so the container's parent must be a FrameLayout; CENTER gravity
        // keeps the shorter container centred vertically.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                newContainerHeight
        );
        params.gravity = android.view.Gravity.CENTER;
        videoContainer.setLayoutParams(params);
        appliedContainerHeight = newContainerHeight;

        // Forces the player view to fill the container, so it follows each new container height.
        ViewGroup.LayoutParams playerParams = mPlayerView.getLayoutParams();
        if (playerParams.width != ViewGroup.LayoutParams.MATCH_PARENT
                || playerParams.height != ViewGroup.LayoutParams.MATCH_PARENT) {
            playerParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            playerParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            mPlayerView.setLayoutParams(playerParams);
        }
        Log.e(TAG, "setVideoContainerRatio container=" + containerWidth + "x" + newContainerHeight
                + " playerView=" + mPlayerView.getWidth() + "x" + mPlayerView.getHeight());
    }

    /**
     * 初始化监听器
     */
    private void initListeners() {
        // 播放/暂停
        playPauseBtn.setOnClickListener(v -> {
            // Needs mVodPlayer to exist already, which happens only after the posted
            // initTXVodPlayer runs. The flag is flipped after the call and is also set by player
            // events.
            if (isPlaying) {
                mVodPlayer.pause();
                playPauseBtn.setImageResource(R.drawable.ic_pause);
            } else {
                mVodPlayer.resume();
                playPauseBtn.setImageResource(R.drawable.ic_play);
            }
            isPlaying = !isPlaying;
        });

        // 静音
        muteBtn.setOnClickListener(v -> {
            if (isMuted) {
                mVodPlayer.setMute(false);
                muteBtn.setImageResource(R.drawable.ic_volume);
            } else {
                mVodPlayer.setMute(true);
                muteBtn.setImageResource(R.drawable.ic_mute);
            }
            isMuted = !isMuted;
        });

        // 进度条拖动：用户拖动时直接seek
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Only user drags seek, so the setProgress calls made by progress events do
                    // not seek back. For example, a total of 120 and progress 25 seeks to 30.
                    long seekTime = totalDuration * progress / 100;
                    mVodPlayer.seek(seekTime);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * 初始化 TXVodPlayer 并开始播放
     */
    private void initTXVodPlayer() {
        // Creates the player only once, and only while the fragment is attached and has a context;
        // a recreated view is bound to the surviving player.
        if (mVodPlayer != null) {
            mVodPlayer.setPlayerView(mPlayerView);
        } else if (getContext() != null) {
            mVodPlayer = new TXVodPlayer(getContext());
            // The view is attached to the player before playback starts, so frames have a surface
            // to render into.
            mVodPlayer.setPlayerView(mPlayerView);
            mVodPlayer.setRenderMode(1);
            Log.e(TAG, "setPlayerView size=" + mPlayerView.getWidth() + "x" + mPlayerView.getHeight());
            // 设置播放监听
            mVodPlayer.setVodListener(new ITXVodPlayListener() {
                @Override
                public void onPlayEvent(TXVodPlayer player, int event, Bundle param) {
                    switch (event) {
                        case 2004:
                            // 开始播放，获取总时长
                            totalDuration = param.getInt("EVT_PLAY_DURATION");
                            isPlaying = true;
                            playPauseBtn.setImageResource(R.drawable.ic_play);
                            break;
                        case 2005:
                            // 更新进度
                            totalDuration = param.getInt("EVT_PLAY_DURATION");
                            currentDuration = param.getInt("EVT_PLAY_PROGRESS");
                            timeText.setText(formatTime(currentDuration) + "/" + formatTime(totalDuration));
                            // The check avoids dividing by zero before the duration is known. For
                            // example, progress 30 of 120 gives 30 * 100 / 120 = 25 on the bar.
                            if (totalDuration > 0) {
                                int progress = (currentDuration * 100) / totalDuration;
                                seekBar.setProgress(progress);
                            }
                            break;
                        case 2006:
                            // 播放结束
                            isPlaying = false;
                            playPauseBtn.setImageResource(R.drawable.ic_pause);
                            break;
                        default:
                            break;
                    }
                }

                @Override
                public void onNetStatus(TXVodPlayer player, Bundle status) {
                }
            });

            // 开始播放
            mVodPlayer.startVodPlay(playUrl);
            Log.e(TAG, "startVodPlay");
        }
    }

    /**
     * 格式化时间（秒转分:秒）
     */
    private String formatTime(int totalSeconds) {
        // Minutes are not wrapped into hours. For example, 125 gives "02:05" and 3725 gives
        // "62:05".
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
    }

    @Override
    public void onClick(View v) {
        // 所有点击事件都在 initListeners() 中设置
    }

    @Override
    public void onPause() {
        super.onPause();
        // The player is null before the posted init runs and after onDestroy. The paused state is
        // shown, so the next tap resumes.
        if (mVodPlayer != null) {
            mVodPlayer.pause();
            isPlaying = false;
            playPauseBtn.setImageResource(R.drawable.ic_pause);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "onDestroy");
        // 释放TXVodPlayer资源
        if (mVodPlayer != null) {
            // Cleared after stopping, so the null checks in onPause and initTXVodPlayer treat the
            // player as gone.
            mVodPlayer.stopPlay(true);
            mVodPlayer = null;
        }
        if (mPlayerView != null) {
            // Lets the cloud video view release its own resources after the player is stopped.
            mPlayerView.onDestroy();
        }
    }

    @Override
    public void onDestroyView() {
        if (rootView != null) {
            // Removing the listener here stops resize callbacks for a view that is being torn
            // down; rootView is cleared with it, and the next view gets its own container height.
            rootView.removeOnLayoutChangeListener(rootLayoutChangeListener);
            rootView = null;
            appliedContainerHeight = -1;
        }
        super.onDestroyView();
    }
    
    // ==================== 事件发送方法 ====================
    
    /**
     * 发送连接状态事件到 React Native
     * @param isConnected true=连接成功, false=连接失败
     */
    private void sendConnectEvent(boolean isConnected) {
        if (eventEmitter != null) {
            // Sends an "onCustomEvent" whose map is { event: "connectEvent", params: { isConnected
            // } }.
            WritableMap params = Arguments.createMap();
            params.putString("event", "connectEvent");
            WritableMap eventParams = Arguments.createMap();
            eventParams.putBoolean("isConnected", isConnected);
            params.putMap("params", eventParams);
            eventEmitter.sendEventToReactNative("onCustomEvent", params);
        }
    }
}
