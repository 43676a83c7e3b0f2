/*
 * Sends each log line to both the Android log and Unity. Each level method adds the tag as a
 * prefix and writes to Logcat. sendToUnity then builds a "level|[tag] message" string and sends it
 * as OnAndroidLog to every name in UNITY_GAME_OBJECTS, with each send guarded by
 * safeUnitySendMessage. The shared static unityLogEnabled flag turns off only the Unity sends;
 * Logcat output continues.
 */
package com.altebex.zjzg;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

/**
 * Android端日志工具类，将日志发送到Unity
 */
public class UnityLogUtils {
    
    /**
     * Every log line is sent to each of these names, so each listed object receives OnAndroidLog
     * for all levels.
     */
    private static final String[] UNITY_GAME_OBJECTS = {
        "TakuAdManager",      // 广告管理器
        "TapTapLoginManager" // TapTap登录管理器
    };
    
    private static boolean unityLogEnabled = true; // 可以通过这个开关控制是否发送日志到Unity

    public static void setUnityLogEnabled(boolean enabled) {
        unityLogEnabled = enabled;
    }

    private static void safeUnitySendMessage(String gameObject, String method, String message) {
        // Checked here as well as in sendToUnity, so any direct call is also blocked when
        // forwarding is off.
        if (!unityLogEnabled) return;
        
        try {
            UnityPlayer.UnitySendMessage(gameObject, method, message);
        } catch (Exception e) {
            // Failures go to Log.w directly rather than through d or e, which would call
            // sendToUnity again.
            Log.w("UnityLogUtils", "发送日志到Unity失败 (GameObject: " + gameObject + "): " + e.getMessage());
        }
    }
    
    /**
     * 发送日志到Unity
     * @param level 日志级别
     * @param message 日志消息
     */
    private static void sendToUnity(String level, String message) {
        if (!unityLogEnabled) return;
        
        // Example: d("X", "hi") yields fullMessage "[X] hi", sent as "D|[X] hi".
        final String unityMessage = level + "|" + message;
        
        // 发送到所有GameObject
        for (String gameObject : UNITY_GAME_OBJECTS) {
            safeUnitySendMessage(gameObject, "OnAndroidLog", unityMessage);
        }
    }
    
    /**
     * 发送Debug级别日志到Unity
     */
    public static void d(String tag, String message) {
        String fullMessage = "[" + tag + "] " + message;
        Log.d(tag, message);
        Log.d("UnityLogUtils", "发送Debug日志到Unity: " + fullMessage);
        sendToUnity("D", fullMessage);
    }
        
    /**
     * 发送Info级别日志到Unity
     */
    public static void i(String tag, String message) {
        String fullMessage = "[" + tag + "] " + message;
        Log.i(tag, message);
        Log.d("UnityLogUtils", "发送Info日志到Unity: " + fullMessage);
        sendToUnity("I", fullMessage);
    }
        
    /**
     * 发送Warning级别日志到Unity
     */
    public static void w(String tag, String message) {
        String fullMessage = "[" + tag + "] " + message;
        Log.w(tag, message);
        Log.d("UnityLogUtils", "发送Warning日志到Unity: " + fullMessage);
        sendToUnity("W", fullMessage);
    }
        
    /**
     * 发送Error级别日志到Unity
     */
    public static void e(String tag, String message) {
        String fullMessage = "[" + tag + "] " + message;
        Log.e(tag, message);
        Log.d("UnityLogUtils", "发送Error日志到Unity: " + fullMessage);
        sendToUnity("E", fullMessage);
    }
        
    /**
     * 发送Error级别日志到Unity，包含异常信息
     */
    public static void e(String tag, String message, Throwable t) {
        String fullMessage = "[" + tag + "] " + message;
        Log.e(tag, message, t);
        // The stack trace follows a newline, so the Unity message spans several lines while Logcat
        // receives the throwable separately.
        String throwableString = Log.getStackTraceString(t);
        fullMessage += "\n" + throwableString;
        Log.d("UnityLogUtils", "发送Error日志到Unity: " + fullMessage);
        sendToUnity("E", fullMessage);
    }
}
