/*
 * Checks TapTapUnityBridge's login, session getters, logout and compliance handling against the
 * TapTap stubs. Login sends the open ID to Unity, and the getters read the current account and its
 * token. Before login or after logout they answer false and empty strings. The compliance test
 * reaches the callback the bridge registered by reading the stub's static field.
 */
package com.altebex.zjzg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.taptap.sdk.compliance.TapTapCompliance;
import com.taptap.sdk.compliance.TapTapComplianceCallback;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TapTapUnityBridgeTest {

    @Before
    public void setUp() throws Exception {
        UnityTestSupport.startApp();
    }

    @Test
    public void loginSignsInAndSessionAnswersUntilLogout() {
        TapTapUnityBridge.login();

        TapTapAccount account = TapTapLogin.getCurrentTapAccount();
        assertEquals(List.of("TapTapLoginManager.HandleLoginSuccess " + account.getOpenId()),
                UnityTestSupport.unityMessages());
        assertTrue(TapTapUnityBridge.isLoggedIn());
        assertEquals(account.getOpenId(), TapTapUnityBridge.getOpenId());
        assertEquals(account.getAccessToken().getKid(), TapTapUnityBridge.getKid());
        assertEquals(account.getAccessToken().getMacKey(), TapTapUnityBridge.getMacKey());

        TapTapUnityBridge.logout();
        assertFalse(TapTapUnityBridge.isLoggedIn());
        assertEquals("", TapTapUnityBridge.getOpenId());
    }

    @Test
    public void beforeLoginSessionAnswersEmpty() {
        TapTapUnityBridge.initLog();
        TapTapUnityBridge.logout();

        assertFalse(TapTapUnityBridge.isLoggedIn());
        assertEquals("", TapTapUnityBridge.getOpenId());
        assertEquals("", TapTapUnityBridge.getKid());
        assertEquals("", TapTapUnityBridge.getMacKey());
        // initLog's own line arrives only as an OnAndroidLog copy, so allUnityMessages is needed
        // to see it.
        assertTrue(UnityTestSupport.allUnityMessages().contains(
                "TapTapLoginManager.OnAndroidLog D|[TapTapUnityBridge] TapTapUnityBridge日志系统初始化完成"));
    }

    @Test
    public void complianceAgeLimitCodesSendAgeLimitAndDurationLimitNothing() throws Exception {
        TapTapUnityBridge.login();
        // The callback is read after login, because reset cleared it and the test expects login to
        // register it.
        TapTapComplianceCallback callback = (TapTapComplianceCallback) UnityTestSupport.get(TapTapCompliance.class, "callback");

        callback.onComplianceResult(1100, null);
        callback.onComplianceResult(1200, null);
        callback.onComplianceResult(1050, null);

        List<String> messages = UnityTestSupport.unityMessages();
        // Codes 1100 and 1200 each send HandleAgeLimit, while 1050 sends nothing. Message 0 is the
        // login success.
        assertEquals(List.of("TapTapLoginManager.HandleAgeLimit ", "TapTapLoginManager.HandleAgeLimit "),
                messages.subList(1, messages.size()));
    }

    @Test
    public void loginWithoutActivitySendsNothing() {
        // With no current activity, login sends nothing to Unity, not even a failure.
        UnityPlayer.currentActivity = null;

        TapTapUnityBridge.login();

        assertTrue(UnityTestSupport.unityMessages().isEmpty());
    }
}
