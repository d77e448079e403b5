/*
 * Stand-in for the native side of the IoT engine (its JNI library cannot load on a JVM), as a
 * Robolectric shadow of com.tencent.liteav.iot.IoTEngineImpl named in
 * src/test/resources/robolectric.properties. The sign-in service is not rebuilt: login keeps the
 * user it is given and reports onLoginSuccess, logout forgets the user and reports onLogout, and
 * the logged-in user is what getLoginUserInfo reads. setUserProfile sets that user's nickname and
 * avatar, as ShadowIoTFamilyManagerImpl answers.
 */
package iotengine;

import com.tencent.liteav.iot.IoTCallbacks;
import com.tencent.liteav.iot.IoTEngineImpl;
import com.tencent.liteav.iot.IoTStructConvertor;
import com.tencent.liteav.iot.TXIoTEngineDef;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(IoTEngineImpl.class)
public class ShadowIoTEngineImpl {

    static volatile IoTStructConvertor.UserInfoJni loginUser;
    private IoTEngineImpl engine;

    @Implementation
    protected void nativeInitialize(IoTEngineImpl instance) {
        engine = instance;
    }

    @Implementation
    protected void nativeLogin(String userId, String sdkAppId, IoTStructConvertor.UserSignatureJni signature, int region) {
        IoTStructConvertor.UserInfoJni user = new IoTStructConvertor.UserInfoJni();
        user.setUserId(userId);
        loginUser = user;
        System.out.println("[iot] login user=" + userId + " app=" + sdkAppId + " region=" + region);
        ShadowIoTMonitorSessionImpl.callBack(engine, "onLoginSuccess");
    }

    @Implementation
    protected void nativeLogout() {
        loginUser = null;
        System.out.println("[iot] logout");
        ShadowIoTMonitorSessionImpl.callBack(engine, "onLogout");
    }

    @Implementation
    protected IoTStructConvertor.UserInfoJni nativeGetLoginUserInfo() {
        return loginUser;
    }

    @Implementation
    protected void nativeSetUserProfile(String nickname, String profilePhoto, IoTCallbacks.VoidCallback callback) {
        ShadowIoTMonitorSessionImpl.log("setUserProfile nickname=" + nickname + " photo=" + profilePhoto);
        IoTStructConvertor.UserInfoJni user = loginUser;
        if (user == null) {
            ShadowIoTFamilyManagerImpl.fail(callback, TXIoTEngineDef.TXIoTErrorCode.ERR_INVALID_ACCESS_TOKEN, "not logged in");
            return;
        }
        user.setNickName(nickname);
        user.setAvatarUrl(profilePhoto);
        ShadowIoTFamilyManagerImpl.ok(callback);
    }
}
