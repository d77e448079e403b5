/*
 * Declares the call session: a listener interface that reports call progress, media availability,
 * network quality and errors, the value types those callbacks carry, and methods to call a device,
 * hang up and control the camera, microphone, audio output and remote rendering.
 */
package com.tencent.liteav.iot;

import com.tencent.rtmp.ui.TXCloudVideoView;

import java.util.List;

public interface TXIoTCallSession {

  /**
   * Callbacks about a specific party receive a TXIoTCallUser, whose only field is a device id;
   * onCallBegin and onCallEnd receive the call's media type instead.
   */
  interface TXIoTCallListener {
    void onCallBegin(TXIoTCallMediaType mediaType);

    void onCallLineBusy(TXIoTCallUser callUser);

    void onCallNoResponse(TXIoTCallUser callUser);

    void onCallRejected(TXIoTCallUser callUser);

    /**
     * Delivers both the media type of the call that ended and one TXIoTCallEndReason, which tells
     * a local hangup apart from a remote hangup, a permission denial or a network failure.
     */
    void onCallEnd(TXIoTCallMediaType mediaType, TXIoTCallEndReason reason);

    void onCallUserVideoAvailable(TXIoTCallUser callUser, boolean available);

    void onCallUserAudioAvailable(TXIoTCallUser callUser, boolean available);

    void onCallUserOffline(TXIoTCallUser callUser);

    /**
     * Reports failures with an engine error code paired with a text message rather than through an
     * exception.
     */
    void onError(TXIoTEngineDef.TXIoTErrorCode errorCode, String errorMessage);

    /**
     * 网络质量回调
     *
     * @param quality      自身的网络质量
     * @param userQualities 远端设备的网络质量
     */
    void onCallNetworkQualityChanged(TXIoTQuality quality,
                                     List<TXIoTQuality> userQualities);
  }

  /**
   * 呼叫用户
   */
  class TXIoTCallUser {
    /**
     * 被叫设备 ID
     */
    public TXIoTEngineDef.TXIoTDeviceId deviceId;
  }

  /**
   * 呼叫时使用的媒体类型
   */
  enum TXIoTCallMediaType {
    /**
     * 仅呼叫语音
     */
    AUDIO,
    /**
     * 呼叫视频
     */
    VIDEO
  }

  /**
   * 通话结束原因
   */
  enum TXIoTCallEndReason {
    /**
     * 未知错误
     */
    UNKNOWN,
    /**
     * 自己挂断
     */
    LOCAL_HANGUP,
    /**
     * 对方挂断
     */
    REMOTE_HANGUP,
    /**
     * 无权限通话
     */
    CALL_PERMISSION_DENIED,
    /**
     * 网络连接异常
     */
    NETWORK_ERROR,
  }

  /**
   * 音频播放设备选项
   */
  enum TXIoTAudioPlaybackDevice {
    /**
     * 扬声器
     */
    SPEAKER_PHONE,
    /**
     * 听筒
     */
    EAR_PIECE
  }

  /**
   * 摄像头选项
   */
  enum TXIoTCamera {
    /**
     * 前置摄像头
     */
    FRONT,
    /**
     * 后置摄像头
     */
    BACK
  }

  /**
   * 设备与云端网络质量
   */
  enum TXIoTNetworkQuality {
    /**
     * 网络极优
     */
    EXCELLENT,
    /**
     * 网络较优
     */
    GOOD,
    /**
     * 网络一般
     */
    POOR,
    /**
     * 网络较差
     */
    BAD,
    /**
     * 网络极差
     */
    VERY_BAD,
    /**
     * 网络已断连
     */
    DOWN
  }

  /**
   * QualityJni fills one of these by building callUser with its deviceId and mapping quality to
   * and from an int through IoTEnumConvertor.
   */
  class TXIoTQuality {
    /**
     * 通话用户
     */
    public TXIoTCallUser callUser;
    /**
     * 网络质量
     */
    public TXIoTNetworkQuality quality;
  }

  /**
   * 添加监听
   */
  void addListener(TXIoTCallListener listener);

  /**
   * 删除监听
   */
  void removeListener(TXIoTCallListener listener);

  /**
   * 呼叫设备
   *
   * @param deviceId  设备 ID
   * @param mediaType 呼叫使用的模式，可选参数有视频或语音
   */
  void callDevice(TXIoTEngineDef.TXIoTDeviceId deviceId, TXIoTCallMediaType mediaType);

  /**
   * 挂断通话
   */
  void hangup();

  /**
   * 开启摄像头
   *
   * @param camera 要开启的摄像头
   * @param view   本地画面的渲染 View
   */
  void openCamera(TXIoTCamera camera, TXCloudVideoView view);

  /**
   * 切换摄像头
   *
   * @param camera 要切换到的摄像头
   */
  void switchCamera(TXIoTCamera camera);

  /**
   * 关闭摄像头
   */
  void closeCamera();

  /**
   * 开启麦克风
   */
  void openMicrophone();

  /**
   * 关闭麦克风
   */
  void closeMicrophone();

  /**
   * 选择音频播放设备
   *
   * @param audioPlaybackDevice 音频播放设备
   */
  void selectAudioPlaybackDevice(TXIoTAudioPlaybackDevice audioPlaybackDevice);

  /**
   * 启动远端渲染
   *
   * @param callUser 通话远端用户
   * @param view     远端用户的渲染View
   */
  void startRemoteView(TXIoTCallUser callUser, TXCloudVideoView view);

  /**
   * 停止远端渲染
   *
   * @param callUser 通话远端用户
   */
  void stopRemoteView(TXIoTCallUser callUser);
}
