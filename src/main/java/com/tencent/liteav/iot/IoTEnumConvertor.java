/*
 * Translates between the SDK's Java enum constants and plain int codes, in both directions. Each
 * enum type has its own static HashMap from constant to int, filled once by a static initializer
 * block when the class loads; no method here writes to these maps afterwards. The create methods
 * reverse a map by scanning its entries for a matching int, and the ToInt methods do a direct get
 * on it. Both directions fall back to a fixed default on an unmatched input, and for every table
 * those defaults pair up: an unknown int and an unmapped or null constant resolve to the same
 * code.
 */
package com.tencent.liteav.iot;

import com.tencent.liteav.base.annotations.JNINamespace;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds only static tables and static methods; the annotation names the native namespace
 * liteav::iot. Keys are enum constants, so ToInt is a plain hash lookup. The reverse direction
 * relies on each table keeping its int values unique; with a duplicate value, which constant a
 * create method returns would depend on HashMap iteration order.
 */
@JNINamespace("liteav::iot") public class IoTEnumConvertor {
    /**
     * The first static block puts 28 entries here, in three bands: 0 to -5, -1000 to -1010 and
     * -2000 to -2010. A createErrorCode call for an unknown code walks all of them before falling
     * back.
     */
    private static final Map<TXIoTEngineDef.TXIoTErrorCode, Integer> ERROR_CODE_MAP  = new HashMap<>();
    private static final Map<TXIoTEngine.TXIoTRegion, Integer>       REGION_MAP      = new HashMap<>();
    private static final Map<TXIoTEngineDef.TXIoTFamilyRole, Integer> FAMILY_ROLE_MAP = new HashMap<>();
    /**
     * Has one entry, so createPushMessageType returns STATUS_CHANGE for every int, matched or not.
     */
    private static final Map<TXIoTEngine.TXIoTPushMessageType, Integer> PUSH_MESSAGE_TYPE_MAP =
            new HashMap<>();
    private static final Map<TXIoTEngine.TXIoTPushMessageSubType, Integer> PUSH_MESSAGE_SUB_TYPE_MAP =
            new HashMap<>();
    /**
     * Codes 0 to 3 and 4 to 7 name the same four pairs of numbers, with the pair in each name
     * written in the opposite order for the second group.
     */
    private static final Map<TXIoTMonitorSession.TXIoTVideoResolution, Integer> VIDEO_RESOLUTION_MAP = new HashMap<>();
    private static final Map<TXIoTMonitorSession.TXIoTStreamType, Integer>      STREAM_TYPE_MAP      = new HashMap<>();
    private static final Map<TXIoTMonitorSession.TXIoTPTZCommand, Integer>      PTZ_COMMAND_MAP      = new HashMap<>();
    private static final Map<TXIoTMonitorSession.TXIoTPlayState, Integer>       PLAY_STATE_MAP       = new HashMap<>();
    private static final Map<TXIoTCallSession.TXIoTCallMediaType, Integer>      CALL_MEDIA_TYPE_MAP  = new HashMap<>();
    private static final Map<TXIoTCallSession.TXIoTCallEndReason, Integer>      CALL_END_REASON_MAP  = new HashMap<>();
    private static final Map<TXIoTCallSession.TXIoTAudioPlaybackDevice, Integer> AUDIO_PLAYBACK_DEVICE_MAP =
            new HashMap<>();
    private static final Map<TXIoTCallSession.TXIoTCamera, Integer>         CAMERA_MAP          = new HashMap<>();
    private static final Map<TXIoTCallSession.TXIoTNetworkQuality, Integer> NETWORK_QUALITY_MAP = new HashMap<>();

    static {
        // Each int is the code for its constant in both directions. Changing one here alters what
        // createErrorCode accepts and what errorCodeToInt returns at the same time. ERR_SUCCESS is
        // the only non-negative code.
        ERROR_CODE_MAP.put(TXIoTEngineDef.TXIoTErrorCode.ERR_SUCCESS, 0);
        ERROR_CODE_MAP.put(TXIoTEngineDef.TXIoTErrorCode.ERR_FAILED, -1);
        ERROR_CODE_MAP.put(TXIoTEngineDef.TXIoTErrorCode.ERR_INVALID_PARAMETER, -2);
        ERROR_CODE_MAP.put(TXIoTEngineDef.TXIoTErrorCode.ERR_INVALID_ACCESS_TOKEN, -3);
        ERROR_CODE_MAP.put(TXIoTEngineDef.TXIoTErrorCode.ERR_RATE_LIMITED, -4);
        ERROR_CODE_MAP.put(TXIoTEngineDef.TXIoTErrorCode.ERR_UNAUTHORIZED_OPERATION, -5);
        ERROR_CODE_MAP.put(TXIoTEngineDef.TXIoTErrorCode.ERR_DEVICE_BOUND, -1000);
        ERROR_CODE_MAP.put(TXIoTEngineDef.TXIoTErrorCode.ERR_BIND_TOKEN_NOT_EXIST, -1001);
        ERROR_CODE_MAP.put(TXIoTEngineDef.TXIoTErrorCode.ERR_BIND_TOKEN_IS_EXPIRED, -1002);
        ERROR_CODE_MAP.put(TXIoTEngineDef.TXIoTErrorCode.ERR_BIND_TOKEN_NO_PAIR_WITH_DEVICE,
                -1003);
        ERROR_CODE_MAP.put(TXIoTEngineDef.TXIoTErrorCode.ERR_INVALID_MESSAGE_ID, -1004);
        ERROR_CODE_MAP.put(
                TXIoTEngineDef.TXIoTErrorCode.ERR_FAMILY_DEVICE_LIMIT_EXCEEDED, -1005);
        ERROR_CODE_MAP.put(TXIoTEngineDef.TXIoTErrorCode.ERR_CAN_NOT_BIND_SAME_FAMILY, -1006);
        ERROR_CODE_MAP.put(TXIoTEngineDef.TXIoTErrorCode.ERR_FAMILY_NOT_EXIST, -1007);
        ERROR_CODE_MAP.put(TXIoTEngineDef.TXIoTErrorCode.ERR_PRODUCT_NOT_EXIST, -1008);
        ERROR_CODE_MAP.put(TXIoTEngineDef.TXIoTErrorCode.ERR_DEVICE_NOT_EXIST, -1009);
        ERROR_CODE_MAP.put(TXIoTEngineDef.TXIoTErrorCode.ERR_DEVICE_OFFLINE, -1010);
        ERROR_CODE_MAP.put(TXIoTEngineDef.TXIoTErrorCode.ERR_CAMERA_START_FAIL, -2000);
        ERROR_CODE_MAP.put(TXIoTEngineDef.TXIoTErrorCode.ERR_CAMERA_NOT_AUTHORIZED, -2001);
        ERROR_CODE_MAP.put(TXIoTEngineDef.TXIoTErrorCode.ERR_CAMERA_OCCUPY, -2002);
        ERROR_CODE_MAP.put(TXIoTEngineDef.TXIoTErrorCode.ERR_MIC_START_FAIL, -2003);
        ERROR_CODE_MAP.put(TXIoTEngineDef.TXIoTErrorCode.ERR_MIC_NOT_AUTHORIZED, -2004);
        ERROR_CODE_MAP.put(TXIoTEngineDef.TXIoTErrorCode.ERR_MIC_OCCUPY, -2005);
        ERROR_CODE_MAP.put(TXIoTEngineDef.TXIoTErrorCode.ERR_SPEAKER_START_FAIL, -2006);
        ERROR_CODE_MAP.put(
                TXIoTEngineDef.TXIoTErrorCode.ERR_RECORD_DURATION_TOO_SHORT, -2007);
        ERROR_CODE_MAP.put(TXIoTEngineDef.TXIoTErrorCode.ERR_FILE_PATH_UNWRITABLE, -2008);
        ERROR_CODE_MAP.put(TXIoTEngineDef.TXIoTErrorCode.ERR_FILE_PATH_ALREADY_EXIST, -2009);
        ERROR_CODE_MAP.put(TXIoTEngineDef.TXIoTErrorCode.ERR_DEVICE_SWITCH_TO_VOIP, -2010);
    }

    static {
        // Two entries; an int other than 0 or 1 comes back as DEFAULT, the constant that is also
        // coded 0.
        REGION_MAP.put(TXIoTEngine.TXIoTRegion.DEFAULT, 0);
        REGION_MAP.put(TXIoTEngine.TXIoTRegion.OVERSEAS, 1);
    }

    static {
        // UNKNOWN holds code 0 and is also the fallback of both createFamilyRole and
        // familyRoleToInt.
        FAMILY_ROLE_MAP.put(TXIoTEngineDef.TXIoTFamilyRole.UNKNOWN, 0);
        FAMILY_ROLE_MAP.put(TXIoTEngineDef.TXIoTFamilyRole.MEMBER, 1);
        FAMILY_ROLE_MAP.put(TXIoTEngineDef.TXIoTFamilyRole.ADMIN, 2);
    }

    static {
        PUSH_MESSAGE_TYPE_MAP.put(TXIoTEngine.TXIoTPushMessageType.STATUS_CHANGE, 0);
    }

    static {
        // createPushMessageSubType(1) gives OFFLINE; any other int, such as 2, gives ONLINE.
        PUSH_MESSAGE_SUB_TYPE_MAP.put(TXIoTEngine.TXIoTPushMessageSubType.ONLINE, 0);
        PUSH_MESSAGE_SUB_TYPE_MAP.put(TXIoTEngine.TXIoTPushMessageSubType.OFFLINE, 1);
    }

    static {
        // Example: createVideoResolution(6) scans to RESOLUTION_720_1280, and videoResolutionToInt
        // of that constant returns 6; createVideoResolution(8) finds no entry and yields
        // RESOLUTION_640_360.
        VIDEO_RESOLUTION_MAP.put(TXIoTMonitorSession.TXIoTVideoResolution.RESOLUTION_640_360, 0);
        VIDEO_RESOLUTION_MAP.put(TXIoTMonitorSession.TXIoTVideoResolution.RESOLUTION_960_540, 1);
        VIDEO_RESOLUTION_MAP.put(TXIoTMonitorSession.TXIoTVideoResolution.RESOLUTION_1280_720, 2);
        VIDEO_RESOLUTION_MAP.put(TXIoTMonitorSession.TXIoTVideoResolution.RESOLUTION_1920_1080, 3);
        VIDEO_RESOLUTION_MAP.put(TXIoTMonitorSession.TXIoTVideoResolution.RESOLUTION_360_640, 4);
        VIDEO_RESOLUTION_MAP.put(TXIoTMonitorSession.TXIoTVideoResolution.RESOLUTION_540_960, 5);
        VIDEO_RESOLUTION_MAP.put(TXIoTMonitorSession.TXIoTVideoResolution.RESOLUTION_720_1280, 6);
        VIDEO_RESOLUTION_MAP.put(TXIoTMonitorSession.TXIoTVideoResolution.RESOLUTION_1080_1920, 7);
    }

    static {
        STREAM_TYPE_MAP.put(TXIoTMonitorSession.TXIoTStreamType.HD, 0);
        STREAM_TYPE_MAP.put(TXIoTMonitorSession.TXIoTStreamType.SD, 1);
    }

    static {
        // STOP is coded 6; an int outside 0 to 6 reaches the fallback in createPTZCommand and
        // becomes UP, not STOP.
        PTZ_COMMAND_MAP.put(TXIoTMonitorSession.TXIoTPTZCommand.UP, 0);
        PTZ_COMMAND_MAP.put(TXIoTMonitorSession.TXIoTPTZCommand.DOWN, 1);
        PTZ_COMMAND_MAP.put(TXIoTMonitorSession.TXIoTPTZCommand.LEFT, 2);
        PTZ_COMMAND_MAP.put(TXIoTMonitorSession.TXIoTPTZCommand.RIGHT, 3);
        PTZ_COMMAND_MAP.put(TXIoTMonitorSession.TXIoTPTZCommand.ZOOM_IN, 4);
        PTZ_COMMAND_MAP.put(TXIoTMonitorSession.TXIoTPTZCommand.ZOOM_OUT, 5);
        PTZ_COMMAND_MAP.put(TXIoTMonitorSession.TXIoTPTZCommand.STOP, 6);
    }

    static {
        // Code 0 is PLAYING, so an unmatched int becomes PLAYING rather than STOPPED.
        PLAY_STATE_MAP.put(TXIoTMonitorSession.TXIoTPlayState.PLAYING, 0);
        PLAY_STATE_MAP.put(TXIoTMonitorSession.TXIoTPlayState.LOADING, 1);
        PLAY_STATE_MAP.put(TXIoTMonitorSession.TXIoTPlayState.STOPPED, 2);
    }

    static {
        CALL_MEDIA_TYPE_MAP.put(TXIoTCallSession.TXIoTCallMediaType.AUDIO, 0);
        CALL_MEDIA_TYPE_MAP.put(TXIoTCallSession.TXIoTCallMediaType.VIDEO, 1);
    }

    static {
        // Code 0 is UNKNOWN, which createCallEndReason also returns for any int outside 0 to 4.
        CALL_END_REASON_MAP.put(TXIoTCallSession.TXIoTCallEndReason.UNKNOWN, 0);
        CALL_END_REASON_MAP.put(TXIoTCallSession.TXIoTCallEndReason.LOCAL_HANGUP, 1);
        CALL_END_REASON_MAP.put(TXIoTCallSession.TXIoTCallEndReason.REMOTE_HANGUP, 2);
        CALL_END_REASON_MAP.put(TXIoTCallSession.TXIoTCallEndReason.CALL_PERMISSION_DENIED, 3);
        CALL_END_REASON_MAP.put(TXIoTCallSession.TXIoTCallEndReason.NETWORK_ERROR, 4);
    }

    static {
        AUDIO_PLAYBACK_DEVICE_MAP.put(TXIoTCallSession.TXIoTAudioPlaybackDevice.SPEAKER_PHONE, 0);
        AUDIO_PLAYBACK_DEVICE_MAP.put(TXIoTCallSession.TXIoTAudioPlaybackDevice.EAR_PIECE, 1);
    }

    static {
        CAMERA_MAP.put(TXIoTCallSession.TXIoTCamera.FRONT, 0);
        CAMERA_MAP.put(TXIoTCallSession.TXIoTCamera.BACK, 1);
    }

    static {
        // Codes rise from 0 for EXCELLENT to 5 for DOWN; an unmatched int becomes EXCELLENT, code
        // 0.
        NETWORK_QUALITY_MAP.put(TXIoTCallSession.TXIoTNetworkQuality.EXCELLENT, 0);
        NETWORK_QUALITY_MAP.put(TXIoTCallSession.TXIoTNetworkQuality.GOOD, 1);
        NETWORK_QUALITY_MAP.put(TXIoTCallSession.TXIoTNetworkQuality.POOR, 2);
        NETWORK_QUALITY_MAP.put(TXIoTCallSession.TXIoTNetworkQuality.BAD, 3);
        NETWORK_QUALITY_MAP.put(TXIoTCallSession.TXIoTNetworkQuality.VERY_BAD, 4);
        NETWORK_QUALITY_MAP.put(TXIoTCallSession.TXIoTNetworkQuality.DOWN, 5);
    }

    /**
     * Reverses ERROR_CODE_MAP by a linear scan of its entries, returning the first constant whose
     * code equals value. Example: -1003 matches ERR_BIND_TOKEN_NO_PAIR_WITH_DEVICE; -7 matches
     * nothing and falls through to ERR_FAILED.
     */
    public static TXIoTEngineDef.TXIoTErrorCode createErrorCode(int value) {
        for (Map.Entry<TXIoTEngineDef.TXIoTErrorCode, Integer> entry :
                ERROR_CODE_MAP.entrySet()) {
            // getValue() returns an Integer that is unboxed against the int parameter, so this
            // compares numbers. If value were declared Integer, == would compare references, and
            // codes outside the small cached range, such as -1003, would stop matching.
            if (entry.getValue() == value) {
                return entry.getKey();
            }
        }
        // ERR_FAILED is coded -1, the same fallback errorCodeToInt uses, so an unknown code and an
        // unmapped constant both end at -1 and ERR_FAILED.
        return TXIoTEngineDef.TXIoTErrorCode.ERR_FAILED;
    }

    /**
     * Same scan over REGION_MAP: 1 gives OVERSEAS; 0 or any unmatched int gives DEFAULT.
     */
    public static TXIoTEngine.TXIoTRegion createRegion(int value) {
        for (Map.Entry<TXIoTEngine.TXIoTRegion, Integer> entry : REGION_MAP.entrySet()) {
            if (entry.getValue() == value) {
                return entry.getKey();
            }
        }
        return TXIoTEngine.TXIoTRegion.DEFAULT;
    }

    /**
     * Scan over FAMILY_ROLE_MAP; 2 gives ADMIN, 1 gives MEMBER, and an unmatched int such as 3
     * gives UNKNOWN.
     */
    public static TXIoTEngineDef.TXIoTFamilyRole createFamilyRole(int value) {
        for (Map.Entry<TXIoTEngineDef.TXIoTFamilyRole, Integer> entry : FAMILY_ROLE_MAP.entrySet()) {
            if (entry.getValue() == value) {
                return entry.getKey();
            }
        }
        return TXIoTEngineDef.TXIoTFamilyRole.UNKNOWN;
    }

    /**
     * Only STATUS_CHANGE exists in the table, so the loop and the fallback return the same
     * constant.
     */
    public static TXIoTEngine.TXIoTPushMessageType createPushMessageType(int value) {
        for (Map.Entry<TXIoTEngine.TXIoTPushMessageType, Integer> entry :
                PUSH_MESSAGE_TYPE_MAP.entrySet()) {
            if (entry.getValue() == value) {
                return entry.getKey();
            }
        }
        return TXIoTEngine.TXIoTPushMessageType.STATUS_CHANGE;
    }

    /**
     * Two-entry scan; the fallback ONLINE is the constant coded 0.
     */
    public static TXIoTEngine.TXIoTPushMessageSubType createPushMessageSubType(int value) {
        for (Map.Entry<TXIoTEngine.TXIoTPushMessageSubType, Integer> entry :
                PUSH_MESSAGE_SUB_TYPE_MAP.entrySet()) {
            if (entry.getValue() == value) {
                return entry.getKey();
            }
        }
        return TXIoTEngine.TXIoTPushMessageSubType.ONLINE;
    }

    /**
     * Eight codes, 0 to 7; anything else, such as -1, falls back to RESOLUTION_640_360, which is
     * code 0.
     */
    public static TXIoTMonitorSession.TXIoTVideoResolution createVideoResolution(int value) {
        for (Map.Entry<TXIoTMonitorSession.TXIoTVideoResolution, Integer> entry :
                VIDEO_RESOLUTION_MAP.entrySet()) {
            if (entry.getValue() == value) {
                return entry.getKey();
            }
        }
        return TXIoTMonitorSession.TXIoTVideoResolution.RESOLUTION_640_360;
    }

    /**
     * 1 gives SD; 0 and any unmatched int give HD.
     */
    public static TXIoTMonitorSession.TXIoTStreamType createStreamType(int value) {
        for (Map.Entry<TXIoTMonitorSession.TXIoTStreamType, Integer> entry : STREAM_TYPE_MAP.entrySet()) {
            if (entry.getValue() == value) {
                return entry.getKey();
            }
        }
        return TXIoTMonitorSession.TXIoTStreamType.HD;
    }

    /**
     * Example: 4 gives ZOOM_IN; 7 matches nothing and gives UP, code 0.
     */
    public static TXIoTMonitorSession.TXIoTPTZCommand createPTZCommand(int value) {
        for (Map.Entry<TXIoTMonitorSession.TXIoTPTZCommand, Integer> entry : PTZ_COMMAND_MAP.entrySet()) {
            if (entry.getValue() == value) {
                return entry.getKey();
            }
        }
        return TXIoTMonitorSession.TXIoTPTZCommand.UP;
    }

    /**
     * 2 gives STOPPED; 3 or any other unmatched int gives PLAYING.
     */
    public static TXIoTMonitorSession.TXIoTPlayState createPlayState(int value) {
        for (Map.Entry<TXIoTMonitorSession.TXIoTPlayState, Integer> entry : PLAY_STATE_MAP.entrySet()) {
            if (entry.getValue() == value) {
                return entry.getKey();
            }
        }
        return TXIoTMonitorSession.TXIoTPlayState.PLAYING;
    }

    /**
     * 1 gives VIDEO; any other int gives AUDIO.
     */
    public static TXIoTCallSession.TXIoTCallMediaType createCallMediaType(int value) {
        for (Map.Entry<TXIoTCallSession.TXIoTCallMediaType, Integer> entry : CALL_MEDIA_TYPE_MAP.entrySet()) {
            if (entry.getValue() == value) {
                return entry.getKey();
            }
        }
        return TXIoTCallSession.TXIoTCallMediaType.AUDIO;
    }

    /**
     * Example: 2 gives REMOTE_HANGUP; 5 gives UNKNOWN through the fallback.
     */
    public static TXIoTCallSession.TXIoTCallEndReason createCallEndReason(int value) {
        for (Map.Entry<TXIoTCallSession.TXIoTCallEndReason, Integer> entry : CALL_END_REASON_MAP.entrySet()) {
            if (entry.getValue() == value) {
                return entry.getKey();
            }
        }
        return TXIoTCallSession.TXIoTCallEndReason.UNKNOWN;
    }

    /**
     * 1 gives EAR_PIECE; anything else gives SPEAKER_PHONE.
     */
    public static TXIoTCallSession.TXIoTAudioPlaybackDevice createAudioPlaybackDevice(int value) {
        for (Map.Entry<TXIoTCallSession.TXIoTAudioPlaybackDevice, Integer> entry :
                AUDIO_PLAYBACK_DEVICE_MAP.entrySet()) {
            if (entry.getValue() == value) {
                return entry.getKey();
            }
        }
        return TXIoTCallSession.TXIoTAudioPlaybackDevice.SPEAKER_PHONE;
    }

    /**
     * 1 gives BACK; anything else gives FRONT.
     */
    public static TXIoTCallSession.TXIoTCamera createCamera(int value) {
        for (Map.Entry<TXIoTCallSession.TXIoTCamera, Integer> entry : CAMERA_MAP.entrySet()) {
            if (entry.getValue() == value) {
                return entry.getKey();
            }
        }
        return TXIoTCallSession.TXIoTCamera.FRONT;
    }

    /**
     * Example: 4 gives VERY_BAD; -1 or 6 gives EXCELLENT.
     */
    public static TXIoTCallSession.TXIoTNetworkQuality createNetworkQuality(int value) {
        for (Map.Entry<TXIoTCallSession.TXIoTNetworkQuality, Integer> entry : NETWORK_QUALITY_MAP.entrySet()) {
            if (entry.getValue() == value) {
                return entry.getKey();
            }
        }
        return TXIoTCallSession.TXIoTNetworkQuality.EXCELLENT;
    }

    /**
     * A direct HashMap lookup on the constant. A null argument or a constant with no entry makes
     * get return null; the null check then returns -1, the code of ERR_FAILED, instead of unboxing
     * null, which would throw NullPointerException.
     */
    public static int errorCodeToInt(TXIoTEngineDef.TXIoTErrorCode value) {
        Integer result = ERROR_CODE_MAP.get(value);
        return result != null ? result : -1;
    }

    /**
     * Same pattern as errorCodeToInt but with fallback 0, which is DEFAULT's own code; every ToInt
     * method below also falls back to 0.
     */
    public static int regionToInt(TXIoTEngine.TXIoTRegion value) {
        Integer result = REGION_MAP.get(value);
        return result != null ? result : 0;
    }

    /**
     * null or an unmapped role gives 0, the same code as UNKNOWN.
     */
    public static int familyRoleToInt(TXIoTEngineDef.TXIoTFamilyRole value) {
        Integer result = FAMILY_ROLE_MAP.get(value);
        return result != null ? result : 0;
    }

    /**
     * STATUS_CHANGE and null both give 0, so the result is 0 in every case.
     */
    public static int pushMessageTypeToInt(TXIoTEngine.TXIoTPushMessageType value) {
        Integer result = PUSH_MESSAGE_TYPE_MAP.get(value);
        return result != null ? result : 0;
    }

    /**
     * OFFLINE gives 1; ONLINE, null or an unmapped constant give 0.
     */
    public static int pushMessageSubTypeToInt(TXIoTEngine.TXIoTPushMessageSubType value) {
        Integer result = PUSH_MESSAGE_SUB_TYPE_MAP.get(value);
        return result != null ? result : 0;
    }

    /**
     * Example: RESOLUTION_1080_1920 gives 7; null gives 0, the code of RESOLUTION_640_360.
     */
    public static int videoResolutionToInt(TXIoTMonitorSession.TXIoTVideoResolution value) {
        Integer result = VIDEO_RESOLUTION_MAP.get(value);
        return result != null ? result : 0;
    }

    /**
     * SD gives 1; HD and null both give 0.
     */
    public static int streamTypeToInt(TXIoTMonitorSession.TXIoTStreamType value) {
        Integer result = STREAM_TYPE_MAP.get(value);
        return result != null ? result : 0;
    }

    /**
     * UP gives 0 and STOP gives 6; null also gives 0, so it cannot be told apart from UP.
     */
    public static int ptzCommandToInt(TXIoTMonitorSession.TXIoTPTZCommand value) {
        Integer result = PTZ_COMMAND_MAP.get(value);
        return result != null ? result : 0;
    }

    /**
     * STOPPED gives 2; null gives 0, the code of PLAYING.
     */
    public static int playStateToInt(TXIoTMonitorSession.TXIoTPlayState value) {
        Integer result = PLAY_STATE_MAP.get(value);
        return result != null ? result : 0;
    }

    /**
     * VIDEO gives 1; AUDIO and null give 0.
     */
    public static int callMediaTypeToInt(TXIoTCallSession.TXIoTCallMediaType value) {
        Integer result = CALL_MEDIA_TYPE_MAP.get(value);
        return result != null ? result : 0;
    }

    /**
     * Example: NETWORK_ERROR gives 4; null gives 0, the code of UNKNOWN.
     */
    public static int callEndReasonToInt(TXIoTCallSession.TXIoTCallEndReason value) {
        Integer result = CALL_END_REASON_MAP.get(value);
        return result != null ? result : 0;
    }

    /**
     * EAR_PIECE gives 1; SPEAKER_PHONE and null give 0.
     */
    public static int audioPlaybackDeviceToInt(TXIoTCallSession.TXIoTAudioPlaybackDevice value) {
        Integer result = AUDIO_PLAYBACK_DEVICE_MAP.get(value);
        return result != null ? result : 0;
    }

    /**
     * BACK gives 1; FRONT and null give 0.
     */
    public static int cameraToInt(TXIoTCallSession.TXIoTCamera value) {
        Integer result = CAMERA_MAP.get(value);
        return result != null ? result : 0;
    }

    /**
     * VERY_BAD gives 4; null or an unmapped constant give 0, the code of EXCELLENT.
     */
    public static int networkQualityToInt(TXIoTCallSession.TXIoTNetworkQuality value) {
        Integer result = NETWORK_QUALITY_MAP.get(value);
        return result != null ? result : 0;
    }
}
