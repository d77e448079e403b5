/*
 * Declares the queries for one device's cloud recordings: getDayList returns the dates that have
 * recordings, and getEventList returns the recorded events between two dates. Both calls return
 * void and deliver their result through a TXIoTCallback. The methods take only a channel and a
 * time zone, with no device id, because an instance is obtained per device from
 * TXIoTEngine.getCloudStorage.
 */
package com.tencent.liteav.iot;

import java.util.List;
import java.util.TimeZone;

public interface TXIoTCloudStorage {

    /**
     * Plain value holder for one playback file; startTimeMs and durationMs share milliseconds, so
     * the file ends at startTimeMs + durationMs, e.g. 1000 + 60000 = 61000.
     */
    class TXIoTVideoFile {
        /**
         * 点播文件 id
         */
        public String vodFileId;

        /**
         * 点播文件签名密钥
         */
        public String vodPlaySign;

        /**
         * 后台云存服务应用 id
         */
        public String vodAppId;

        /**
         * 点播文件播放地址
         */
        public String videoUrl;

        /**
         * 点播文件开始时间 UTC 时间戳，单位：毫秒
         */
        public long startTimeMs;

        /**
         * 点播文件时长，单位：毫秒
         */
        public long durationMs;
    }

    /**
     * One event can list several videoFiles, and its own eventTimeMs and durationMs are kept
     * separately from the times of those files.
     */
    class TXIoTEvent {
        /**
         * 压缩图片播放地址
         */
        public String thumbnailUrl;

        /**
         * 事件对应点播文件信息列表
         */
        public List<TXIoTVideoFile> videoFiles;

        /**
         * 云存事件类型
         */
        public String eventType;

        /**
         * 事件发生 UTC 时间戳，单位：毫秒
         */
        public long eventTimeMs;

        /**
         * 事件持续时长，单位：毫秒
         */
        public long durationMs;
    }


    /**
     * @brief   #### 获取云录视频日期列表
     *
     * @param channelId 通道号
     * @param timeZone 时区
     * @param callback 用于接收结果，列表为时间戳字符串，对应 `timezone` 时区的日期，格式为 `yyyyMMdd`
     */
    void getDayList(int channelId, TimeZone timeZone, TXIoTEngineDef.TXIoTCallback<List<String>> callback);

    /**
     * @brief   #### 获取云录视频事件列表
     * @note    此接口用来获取云录视频内事件列表
     *
     * @param channelId 通道号
     * @param timeZone 时区
     * @param startDate 起始日期，格式为 `yyyyMMdd`。例如 `20210809`，时区为 `timezone`
     * @param endDate 结束日期，格式为 `yyyyMMdd`。例如 `20210809`，时区为 `timezone`
     * @param callback 用于接收结果
     */
    void getEventList(int channelId, TimeZone timeZone, String startDate, String endDate,
                      TXIoTEngineDef.TXIoTCallback<TXIoTEngineDef.TXIoTPageResult<TXIoTEvent>> callback);

}
