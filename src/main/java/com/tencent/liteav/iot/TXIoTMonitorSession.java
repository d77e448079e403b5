/*
 * Declares a live viewing session with one device. startSession opens it, and progress arrives
 * through TXIoTMonitorSessionListener callbacks rather than return values. Once the session is
 * established, remote channels are bound to a TXCloudVideoView with startRemoteView and can later
 * be switched between HD and SD. Local camera and microphone capture are started separately.
 * Per-channel actions such as recording, snapshots, PTZ moves and remote muting are keyed by an
 * int channelId and report back through matching listener methods, for example takeSnapshot
 * through onSnapshotComplete. stopSession ends the session.
 */
package com.tencent.liteav.iot;

import android.graphics.Bitmap;

import com.tencent.rtmp.ui.TXCloudVideoView;

/**
 * startSession takes the device id and stopSession takes none, so one session object serves one
 * device at a time. Listeners are removed by reference, so the instance given to removeListener
 * must be the one given to addListener.
 */
public interface TXIoTMonitorSession {

  /**
   * Constant names give width then height, so the last four are the portrait forms of the first
   * four; e.g. RESOLUTION_720_1280 is RESOLUTION_1280_720 turned upright.
   */
  enum TXIoTVideoResolution {
    /* 640 x 360 16:9*/
    RESOLUTION_640_360,
    /* 960 x 540 16:9*/
    RESOLUTION_960_540,
    /* 1280 x 720 16:9*/
    RESOLUTION_1280_720,
    /* 1920 x 1080 16:9*/
    RESOLUTION_1920_1080,
    /* 360 x 640 9:16*/
    RESOLUTION_360_640,
    /* 540 x 960 9:16*/
    RESOLUTION_540_960,
    /* 720 x 1280 9:16*/
    RESOLUTION_720_1280,
    /* 1080 x 1920 9:16*/
    RESOLUTION_1080_1920,
  }

  /**
   * Chosen per channel in startRemoteView and changeable later with switchRemoteStream, which
   * takes no view.
   */
  enum TXIoTStreamType {
    /** 高清流，码率高、画质好 */
    HD,
    /** 低清流，码率低、省流量 */
    SD,
  }

  /**
   * Delivered per channel through onPlayStateChanged, so each channel keeps its own state.
   */
  enum TXIoTPlayState {
    /** 播放中 */
    PLAYING,
    /** 加载中 */
    LOADING,
    /** 已停止 */
    STOPPED,
  }

  /**
   * STOP ends a movement that a direction or zoom command started; sendPTZCommand sends every
   * command together with a speed whose scale is not defined here.
   */
  enum TXIoTPTZCommand {
    /** 向上转动 */
    UP,
    /** 向下转动 */
    DOWN,
    /** 向左转动 */
    LEFT,
    /** 向右转动 */
    RIGHT,
    /** 放大 */
    ZOOM_IN,
    /** 缩小 */
    ZOOM_OUT,
    /** 停止转动 */
    STOP,
  }

  /**
   * resolution starts as null; this object is the encoder parameter of startLocalVideo.
   */
  class TXIoTVideoEncoderParams {
    /** 本地视频编码分辨率 */
    public TXIoTVideoResolution resolution;
  }

  /**
   * Passed to startLocalRecording. Its outcome arrives in onLocalRecordBegin, progress with the
   * MP4 path arrives in onLocalRecording, and the end arrives in onLocalRecordComplete after
   * stopLocalRecording. Leave filePath empty rather than null to get the default location.
   */
  class TXIoTLocalRecordingParams {
    /**
     * 文件存储路径，路径需有存储和创建权限；
     * 若不填，则使用默认存储路径
     */
    public String filePath = "";
  }

  /**
   * Per-channel callbacks carry a channelId, so one listener can tell channels apart, while
   * session-level callbacks carry none. A dropped connection is reported as onSessionReconnecting,
   * followed by onSessionRecovery once restored.
   */
  interface TXIoTMonitorSessionListener {

    /**
     * @brief   查看会话建立回调，视频通话建立成功，可以继续其他操作或者视频流绑定渲染
     */
    void onSessionEstablished();

    /**
     * @brief   查看会话重建中回调
     */
    void onSessionReconnecting();

    /**
     * @brief   查看会话重建恢复回调
     */
    void onSessionRecovery();

    /**
     * @brief   远端视频状态改变回调
     *
     * @param channelId 通道号
     * @param isAvailable true=有音视频数据 false=无音视频数据
     */
    void onRemoteStreamAvailable(int channelId, boolean isAvailable);

    /**
     * @brief   远端首帧渲染回调，从此时起可以对视频通话进行远端设备相关操作了
     *
     * @param channelId 通道号
     */
    void onRenderFirstFrame(int channelId);

    /**
     * @brief   尝试本地录制结果
     *
     * @param channelId 通道号
     * @param errorCode 错误码
     * @param errorMessage 错误或警告信息
     */
    void onLocalRecordBegin(int channelId, TXIoTEngineDef.TXIoTErrorCode errorCode, String errorMessage);

    /**
     * @brief   尝试本地录制中
     *
     * @param channelId 通道号
     * @param durationMs 本地录制时长，单位：毫秒
     * @param recordPath 本地录制文件路径，MP4后缀
     */
    void onLocalRecording(int channelId, long durationMs, String recordPath);

    /**
     * @brief   尝试本地录制完成
     *
     * @param channelId 通道号
     * @param errorCode 错误码
     * @param errorMessage 错误或警告信息
     */
    void onLocalRecordComplete(int channelId, TXIoTEngineDef.TXIoTErrorCode errorCode, String errorMessage);

    /**
     * @brief   播放状态发生改变
     *
     * @param channelId 通道号
     * @param playState  一般会在远端视频状态回调或者正在播放状态回调中触发，如果是播放状态请用来移除播放loading，参考（TXIoTPlayState）
     */
    void onPlayStateChanged(int channelId, TXIoTPlayState playState);

    /**
     * @brief   截图结果
     *
     * @param channelId 通道号
     * @param photo 截图后的图片数据
     * @param errorCode 错误码
     */
    void onSnapshotComplete(int channelId, Bitmap photo, TXIoTEngineDef.TXIoTErrorCode errorCode);

    /**
     * @brief   查看会话过程中请求设备失败回调，当发送指令或查询信息时调用相关接口异常了
     *
     * @param channelId 通道号
     * @param errorCode 错误码
     * @param errorMessage 错误或警告信息
     */
    void onError(int channelId, TXIoTEngineDef.TXIoTErrorCode errorCode, String errorMessage);
  }

  /**
   * @brief   开始使视频通话，调用后则正式开始和设备建立音视频通话，会有异步执行的回调
   *
   * @param deviceId 设备id
   */
  void startSession(TXIoTEngineDef.TXIoTDeviceId deviceId);

  /**
   * @brief   视频通话结束，当发送停止监看调用后，设备不会再发送音视频数据，SDK 会返回远端视频改变回调
   */
  void stopSession();

  /**
   * @brief   添加一个视频通话监听者
   *
   * @param listener 视频通话监听者接口
   */
  void addListener(TXIoTMonitorSessionListener listener);

  /**
   * @brief   移除视频通话监听者
   *
   * @param listener 视频通话监听者接口
   */
  void removeListener(TXIoTMonitorSessionListener listener);

  /**
   * @brief   开始本地视频，设置本地视频渲染 View，并设置编码视频分辨率
   *
   * @param renderView 渲染 View
   * @param encoderParam 视频会话本地推流的编码参数
   */
  void startLocalVideo(TXCloudVideoView renderView, TXIoTVideoEncoderParams encoderParam);

  /**
   * @brief   停止本地视频
   */
  void stopLocalVideo();

  /**
   * @brief   开始本地音频，程序运行时，默认不采集音频
   */
  void startLocalAudio();

  /**
   * @brief   结束本地音频
   */
  void stopLocalAudio();

  /**
   * @brief   开始播放远端视频流
   *
   * @param channelId 通道号
   * @param streamType 流类型
   * @param renderView 渲染 View
   */
  void startRemoteView(int channelId, TXIoTStreamType streamType, TXCloudVideoView renderView);

  /**
   * @brief   停止播放远端视频流
   *
   * @param channelId 通道号
   */
  void stopRemoteView(int channelId);

  /**
   * @brief   尝试本地录制，开启会通过回调返回结果
   *
   * @param channelId 通道号
   * @param recordingParam 录制参数
   */
  void startLocalRecording(int channelId, TXIoTLocalRecordingParams recordingParam);

  /**
   * @brief   结束本地录制，结束后从 `startSession` 到 `stopLocalRecording` 之间的视频会保存在本地文件中，并在 TXIoTMonitorSessionListener 中触发录制事件回调
   *
   * @param channelId 通道号
   */
  void stopLocalRecording(int channelId);

  /**
   * @brief   切换通道视频流清晰度（标清和高清切换）
   *
   * @param channelId 通道号
   * @param streamType 流类型
   */
  void switchRemoteStream(int channelId, TXIoTStreamType streamType);

  /**
   * @brief   发送 PTZ 命令（云台操作命令）
   *
   * @param channelId 通道号
   * @param ptzCommand PTZ 命令
   * @param speed 转动速度
   */
  void sendPTZCommand(int channelId, TXIoTPTZCommand ptzCommand, int speed);

  /**
   * @brief   请求关闭或打开对端音频
   *
   * @param channelId 通道号
   * @param isMute 启用自动静音
   */
  void muteRemoteAudio(int channelId, boolean isMute);

  /**
   * @brief   请求关闭或打开所有通道对端音频
   *
   * @param isMute 启用自动静音
   */
  void muteAllRemoteAudio(boolean isMute);

  /**
   * @brief   请求关闭或打开本地音频
   *
   * @note  如果设备端正在录制音频下行和音频上行丢包率（网络差会导致丢包）很高的情况，可能会播放不正常
   * @param isMute 启用自动静音
   */
  void muteLocalAudio(boolean isMute);

  /**
   * @brief   请求对端截图
   *
   * @param channelId 通道号
   */
  void takeSnapshot(int channelId);
}
