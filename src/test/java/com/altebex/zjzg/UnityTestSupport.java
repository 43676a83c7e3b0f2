/*
 * Shared test setup. reset puts every static field that the app and the stubs keep back to a start
 * value by reflection. startApp then runs MainActivity through its whole start-up, and the message
 * readers turn logged lines into lists. set and get reach private static fields by name, so a
 * renamed field fails here with NoSuchFieldException.
 */
package com.altebex.zjzg;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.alipay.sdk.app.PayTask;
import com.taptap.sdk.compliance.TapTapCompliance;
import com.taptap.sdk.login.TapTapLogin;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric keeps static fields between tests in one JVM, so each test starts from reset(). What
 * Unity received is read from the UnityPlayer stand-in's "Unity" logcat lines.
 */
final class UnityTestSupport {

    static void reset() throws Exception {
        // This is cleared first so no test sees the previous test's activity as current.
        UnityPlayer.currentActivity = null;
        set(MainActivity.class, "mActivity", null);
        set(MainActivity.class, "s_wxApi", null);
        set(TakuAdManager.class, "rewardedVideoAd", null);
        set(TakuAdManager.class, "isSDKInitialized", false);
        set(TakuAdManager.class, "isWaitingForPermission", false);
        set(TakuAdManager.class, "pendingAction", "");
        set(TapTapUnityBridge.class, "isSDKInitialized", false);
        set(UnityLogUtils.class, "unityLogEnabled", true);
        set(TapTapLogin.class, "currentAccount", null);
        set(TapTapCompliance.class, "callback", null);
        set(PayTask.class, "nextStatus", null);
    }

    /** Resets, then starts MainActivity as Android does. */
    static MainActivity startApp() throws Exception {
        reset();
        // reset must come first, because building the activity sets fields such as mActivity again
        // and a later reset would wipe them.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The WeChat app stand-in: a package com.tencent.mm whose metadata names its SDK level and pay entry. */
    static void installWeChat(Context context) {
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.applicationInfo = new ApplicationInfo();
        weChat.applicationInfo.packageName = "com.tencent.mm";
        weChat.applicationInfo.metaData = new Bundle();
        weChat.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", 0x28000000);
        weChat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.PayEntry");
        // Once installed, com.tencent.mm is visible to package lookups, and with this metadata
        // WX_CheckInstall answers true.
        shadowOf(context.getPackageManager()).installPackage(weChat);
    }

    static void set(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        // Passing null as the target works only for static fields; an instance field would throw.
        field.set(null, value);
    }

    static Object get(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /** Every UnitySendMessage so far, as "GameObject.Method message", log copies included. */
    static List<String> allUnityMessages() {
        List<String> messages = new ArrayList<>();
        // The lines are read fresh on each call, so the list holds every line logged since the
        // test began.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** The UnitySendMessage calls so far, leaving out the OnAndroidLog copies of log lines. */
    static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        for (String message : allUnityMessages()) {
            // Log copies are recognised only by ".OnAndroidLog " in the text, so any other message
            // containing it is dropped as well.
            if (!message.contains(".OnAndroidLog ")) {
                messages.add(message);
            }
        }
        return messages;
    }

    private UnityTestSupport() {
    }
}
