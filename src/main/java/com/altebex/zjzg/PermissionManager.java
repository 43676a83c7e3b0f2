/*
 * Checks, requests and watches the storage-related runtime permissions, and opens the system
 * settings screens where they can be granted by hand. Every check picks its permission group by
 * API level: API 33 and above uses the three media permissions, lower levels use the external
 * storage read/write pair. After a request, a main-thread poll re-checks the group once a second
 * and reports the outcome through TakuAdManager.onPermissionResult. The only mutable state is the
 * static poll counter, which each new poll resets. Most methods get their activity from
 * MainActivity, and some fall back to UnityPlayer.currentActivity.
 */
package com.altebex.zjzg;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.unity3d.player.UnityPlayer;

/**
 * 权限管理工具类
 *
 * 功能：
 * 1. 检查和申请存储权限（包括READ_MEDIA_IMAGES权限）
 * 2. 适配不同Android版本的权限要求
 * 3. 处理权限变化的监听和回调
 * 4. 提供详细的日志记录用于问题诊断
 *
 * 适配说明：
 * - Android 13+ (API 33): 使用READ_MEDIA_*权限替代传统存储权限
 * - Android 12及以下: 使用传统READ/WRITE_EXTERNAL_STORAGE权限
 *
 */
public class PermissionManager {

    private static final String TAG = "PermissionManager";

    // 存储权限数组（Android 6.0-12）
    private static final String[] STORAGE_PERMISSIONS_32 = {
        "android.permission.READ_EXTERNAL_STORAGE",
        "android.permission.WRITE_EXTERNAL_STORAGE"
    };

    // 存储权限数组（Android 13+，API 33+）
    private static final String[] MEDIA_PERMISSIONS_33 = {
        "android.permission.READ_MEDIA_IMAGES",
        "android.permission.READ_MEDIA_VIDEO",
        "android.permission.READ_MEDIA_AUDIO"
    };

    /**
     * 检查存储权限是否已授予
     * 根据不同Android版本检查对应的权限组合
     */
    public static boolean hasStoragePermissions() {
        UnityLogUtils.d(TAG, "=== 开始检查存储权限 ===");

        // Falls back to the Unity activity when MainActivity has none; only this method and the
        // two settings openers do so, while requests, polling and the rationale check simply stop.
        Activity activity = MainActivity.getActivity();
        if (activity == null) {
            UnityLogUtils.e(TAG, "Activity为空，无法检查权限");
            // 回退到Unity当前的Activity
            activity = UnityPlayer.currentActivity;
            if (activity == null) {
                UnityLogUtils.e(TAG, "UnityPlayer.currentActivity也为空，无法检查权限");
                return false;
            }
        }

        UnityLogUtils.d(TAG, "当前Android版本: " + getAndroidVersionInfo());
        UnityLogUtils.d(TAG, "API级别: " + Build.VERSION.SDK_INT);
        UnityLogUtils.d(TAG, "TIRAMISU常量值: " + Build.VERSION_CODES.TIRAMISU);

        // On API 33 and above the legacy storage pair is not checked at all, so the result depends
        // only on the three media permissions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13+ 检查媒体权限
            UnityLogUtils.d(TAG, "检查Android 13+媒体权限");
            boolean allGranted = true;
            // The loop does not break on a denial so that every permission's state is logged; the
            // result is true only when all of them are granted, e.g. images granted but video
            // denied gives false.
            for (String permission : MEDIA_PERMISSIONS_33) {
                boolean granted = ContextCompat.checkSelfPermission(activity, permission)
                        == PackageManager.PERMISSION_GRANTED;
                UnityLogUtils.d(TAG, "权限 " + permission + " 状态: " + (granted ? "已授权" : "未授权"));
                if (!granted) {
                    allGranted = false;
                }
            }
            UnityLogUtils.d(TAG, "Android 13+媒体权限检查结果: " + (allGranted ? "已授权" : "未授权"));
            return allGranted;
        } else {
            // Android 12及以下检查传统存储权限
            UnityLogUtils.d(TAG, "检查Android 6.0-12存储权限");
            boolean allGranted = true;
            for (String permission : STORAGE_PERMISSIONS_32) {
                boolean granted = ContextCompat.checkSelfPermission(activity, permission)
                        == PackageManager.PERMISSION_GRANTED;
                UnityLogUtils.d(TAG, "权限 " + permission + " 状态: " + (granted ? "已授权" : "未授权"));
                if (!granted) {
                    allGranted = false;
                }
            }
            UnityLogUtils.d(TAG, "Android 6.0-12存储权限检查结果: " + (allGranted ? "已授权" : "未授权"));
            return allGranted;
        }
    }

    /**
     * 获取Android版本信息字符串
     */
    public static String getAndroidVersionInfo() {
        // Produces text such as "Android 13 (API 33)" from the release name and SDK level.
        return "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }

    /**
     * 申请存储权限
     * 根据不同Android版本申请对应的权限组合
     */
    public static void requestStoragePermissions() {
        UnityLogUtils.d(TAG, "=== 开始申请存储权限 ===");

        Activity activity = MainActivity.getActivity();
        // Returning here also skips the poll started at the end, so no result is ever reported for
        // this call.
        if (activity == null) {
            UnityLogUtils.e(TAG, "Activity为空，无法申请权限");
            return;
        }

        UnityLogUtils.d(TAG, "Activity类型: " + activity.getClass().getName());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13+ 申请媒体权限
            UnityLogUtils.d(TAG, "申请Android 13+媒体权限");
            try {
                // The request codes 1001 and 1002 only tell the two groups apart;
                // PermissionResultHandler logs the code but does not branch on it.
                ActivityCompat.requestPermissions(activity, MEDIA_PERMISSIONS_33, 1001);
                UnityLogUtils.d(TAG, "媒体权限申请调用成功，请求码: 1001");
            } catch (Exception e) {
                UnityLogUtils.e(TAG, "媒体权限申请调用失败: " + e.getMessage(), e);
                e.printStackTrace();
            }
        } else {
            // Android 12及以下申请传统存储权限
            UnityLogUtils.d(TAG, "申请Android 12及以下存储权限");
            try {
                ActivityCompat.requestPermissions(activity, STORAGE_PERMISSIONS_32, 1002);
                UnityLogUtils.d(TAG, "存储权限申请调用成功，请求码: 1002");
            } catch (Exception e) {
                UnityLogUtils.e(TAG, "存储权限申请调用失败: " + e.getMessage(), e);
                e.printStackTrace();
            }
        }

        UnityLogUtils.d(TAG, "=== 存储权限申请完成 ===");
        UnityLogUtils.d(TAG, "准备主动检查权限状态变化");

        // 开始主动检查权限状态变化
        checkPermissionChangeAfterRequest();
    }

    // 权限检查轮询计数器
    private static int permissionCheckCount = 0;

    /**
     * 权限申请后主动检查权限状态变化
     * 启动轮询机制检测权限状态变化并通知TakuAdManager
     */
    public static void checkPermissionChangeAfterRequest() {
        // Polls instead of waiting for a callback, so a grant made in the system dialog or in
        // settings is noticed either way.
        UnityLogUtils.d(TAG, "=== 主动检查权限状态变化 ===");

        // Posting to the main looper makes every check, and the TakuAdManager callback, run on the
        // main thread; the anonymous Runnable re-posts itself to continue the loop.
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable checkRunnable = new Runnable() {
            @Override
            public void run() {
                UnityLogUtils.d(TAG, "轮询检查权限状态变化");

                Activity activity = MainActivity.getActivity();
                // A missing activity ends the loop without calling onPermissionResult with either
                // value.
                if (activity == null) {
                    UnityLogUtils.e(TAG, "Activity为空，无法检查权限变化");
                    return;
                }

                boolean hasPermissions = false;
                // Same version split as hasStoragePermissions, but it stops at the first denied
                // permission because nothing per permission is logged here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // Android 13+ 检查媒体权限
                    hasPermissions = true;
                    for (String permission : MEDIA_PERMISSIONS_33) {
                        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                            hasPermissions = false;
                            break;
                        }
                    }
                } else {
                    // Android 12及以下检查传统存储权限
                    hasPermissions = true;
                    for (String permission : STORAGE_PERMISSIONS_32) {
                        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                            hasPermissions = false;
                            break;
                        }
                    }
                }

                // A grant is reported once and the Runnable is not re-posted, which ends the poll.
                if (hasPermissions) {
                    UnityLogUtils.d(TAG, "检测到权限已授予，通知TakuAdManager");
                    try {
                        TakuAdManager.onPermissionResult(true);
                        UnityLogUtils.d(TAG, "TakuAdManager.onPermissionResult调用成功");
                        UnityLogUtils.d(TAG, "权限已授予，停止轮询检查");
                    } catch (Exception e) {
                        UnityLogUtils.e(TAG, "调用TakuAdManager.onPermissionResult时发生异常: " + e.getMessage(), e);
                    }
                } else {
                    // 继续轮询检查
                    if (permissionCheckCount < 30) { // 最多轮询30秒
                        permissionCheckCount++;
                        handler.postDelayed(this, 1000); // 每1秒检查一次
                    } else {
                        UnityLogUtils.w(TAG, "权限检查超时（30秒），停止轮询");
                        UnityLogUtils.w(TAG, "权限申请可能被拒绝或超时");
                        // 通知权限申请失败
                        try {
                            // The false result is caught separately so an exception in the
                            // callback cannot escape the Handler.
                            TakuAdManager.onPermissionResult(false);
                            UnityLogUtils.d(TAG, "超时后通知TakuAdManager权限申请失败");
                        } catch (Exception e) {
                            UnityLogUtils.e(TAG, "超时后调用TakuAdManager.onPermissionResult时发生异常: " + e.getMessage(), e);
                        }
                    }
                }
            }
        };

        // 重置计数器并开始检查
        permissionCheckCount = 0;
        // The counter is static and shared, so calling this again while an earlier poll is still
        // running resets the count that the earlier Runnable also reads.
        handler.postDelayed(checkRunnable, 1000); // 1秒后开始检查
        UnityLogUtils.d(TAG, "=== 轮询检查权限状态变化已启动 ===");
    }

    /**
     * 跳转到应用设置界面
     * 当权限被永久拒绝时，引导用户到设置页面手动授予权限
     */
    public static void openAppSettings() {
        UnityLogUtils.d(TAG, "=== 跳转到应用设置界面 ===");

        Activity activity = MainActivity.getActivity();
        if (activity == null) {
            UnityLogUtils.e(TAG, "Activity为空，无法跳转到设置界面");
            // 回退到Unity当前的Activity
            activity = UnityPlayer.currentActivity;
            if (activity == null) {
                UnityLogUtils.e(TAG, "UnityPlayer.currentActivity也为空，无法跳转到设置界面");
                return;
            }
        }

        try {
            // Opens this app's own details page by passing a "package" URI built from the
            // activity's package name; NEW_TASK starts it in a task of its own.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            UnityLogUtils.d(TAG, "成功跳转到应用设置界面");
        } catch (Exception e) {
            UnityLogUtils.e(TAG, "跳转到应用设置界面失败: " + e.getMessage(), e);
            e.printStackTrace();

            // 尝试通用设置界面作为备用方案
            try {
                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
                UnityLogUtils.d(TAG, "跳转到通用设置界面作为备用方案");
            } catch (Exception fallbackException) {
                UnityLogUtils.e(TAG, "跳转到通用设置界面也失败: " + fallbackException.getMessage(), fallbackException);
            }
        }
    }

    /**
     * 跳转到应用权限设置界面
     * 专门用于跳转到应用的权限设置页面
     */
    public static void openPermissionSettings() {
        UnityLogUtils.d(TAG, "=== 跳转到权限设置界面 ===");

        Activity activity = MainActivity.getActivity();
        if (activity == null) {
            UnityLogUtils.e(TAG, "Activity为空，无法跳转到权限设置界面");
            // 回退到Unity当前的Activity
            activity = UnityPlayer.currentActivity;
            if (activity == null) {
                UnityLogUtils.e(TAG, "UnityPlayer.currentActivity也为空，无法跳转到权限设置界面");
                return;
            }
        }

        // Sends the same details-page intent as openAppSettings, so the two succeed or fail in the
        // same way.
        try {
            // 尝试跳转到应用权限设置页面
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            UnityLogUtils.d(TAG, "成功跳转到权限设置界面");
        } catch (Exception e) {
            UnityLogUtils.e(TAG, "跳转到权限设置界面失败: " + e.getMessage(), e);
            e.printStackTrace();

            // 如果跳转权限设置失败，回退到应用设置界面
            UnityLogUtils.d(TAG, "权限设置跳转失败，回退到应用设置界面");
            // On failure this hands over to openAppSettings, which retries the details page once
            // more and then falls back to the general settings screen.
            openAppSettings();
        }
    }

    /**
     * 检查是否应该显示权限申请说明
     * 返回false表示权限被永久拒绝，需要引导用户到设置界面
     */
    public static boolean shouldShowRequestPermissionRationale() {
        UnityLogUtils.d(TAG, "=== 检查权限是否被永久拒绝 ===");

        // With no activity this returns false, the same value that the caller reads as a permanent
        // denial.
        Activity activity = MainActivity.getActivity();
        if (activity == null) {
            UnityLogUtils.e(TAG, "Activity为空，无法检查权限状态");
            return false;
        }

        boolean shouldShow = false;

        // True as soon as any permission in the group allows a rationale. The platform also
        // returns false for a permission that was never requested, so reading false as a permanent
        // denial holds only after a request has been made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13+ 检查媒体权限
            for (String permission : MEDIA_PERMISSIONS_33) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    shouldShow = true;
                    UnityLogUtils.d(TAG, "权限 " + permission + " 可以显示请求权限说明");
                    break;
                }
            }
        } else {
            // Android 12及以下检查存储权限
            for (String permission : STORAGE_PERMISSIONS_32) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    shouldShow = true;
                    UnityLogUtils.d(TAG, "权限 " + permission + " 可以显示请求权限说明");
                    break;
                }
            }
        }

        if (shouldShow) {
            return true;
        } else {
            UnityLogUtils.d(TAG, "权限被永久拒绝，需要引导用户到设置界面");
            return false;
        }
    }
}
