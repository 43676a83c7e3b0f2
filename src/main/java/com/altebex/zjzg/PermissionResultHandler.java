/*
 * Turns the raw arrays of a permission-request result into a single all-granted flag and passes it
 * to TakuAdManager.onPermissionResult. The same callback is also fed by the polling in
 * PermissionManager.
 */
package com.altebex.zjzg;

import android.content.pm.PackageManager;

/**
 * 权限申请结果回调处理器
 * 处理Unity引擎或其他框架的权限申请结果
 */
public class PermissionResultHandler {

    private static final String TAG = "PermissionResultHandler";

    /**
     * 处理权限申请结果
     * 在Unity的onRequestPermissionsResult或类似回调中调用
     *
     * @param requestCode 请求码
     * @param permissions 权限数组
     * @param grantResults 授权结果数组
     */
    public static void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        UnityLogUtils.d(TAG, "权限申请结果回调 - requestCode: " + requestCode);

        // Stays false when grantResults is null or empty, so an empty result counts as a denial.
        boolean allGranted = false;

        if (grantResults != null && grantResults.length > 0) {
            allGranted = true;
            for (int i = 0; i < grantResults.length; i++) {
                // A permissions array that is null or shorter than grantResults only affects the
                // log label, which becomes "unknown".
                String permission = (permissions != null && i < permissions.length) ? permissions[i] : "unknown";
                int result = grantResults[i];
                UnityLogUtils.d(TAG, "权限 " + permission + " 结果: " +
                    (result == PackageManager.PERMISSION_GRANTED ? "已授权" : "被拒绝") +
                    " (code: " + result + ")");

                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                }
            }
        } else {
            UnityLogUtils.w(TAG, "grantResults为空或长度为0");
        }

        UnityLogUtils.d(TAG, "权限申请最终结果: " + (allGranted ? "全部已授权" : "部分或全部被拒绝"));

        // 通知TakuAdManager权限结果
        try {
            // The request code plays no part in the decision; only grantResults does, and a
            // throwing callback is caught and logged.
            TakuAdManager.onPermissionResult(allGranted);
            UnityLogUtils.d(TAG, "TakuAdManager.onPermissionResult调用成功");
        } catch (Exception e) {
            UnityLogUtils.e(TAG, "调用TakuAdManager.onPermissionResult时发生异常: " + e.getMessage(), e);
        }
    }
}
