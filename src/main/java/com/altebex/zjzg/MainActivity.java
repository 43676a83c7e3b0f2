/*
 * Bridges a Unity game to Alipay, WeChat Pay and a device identifier lookup, through static
 * methods that Unity calls by name. Alipay orders are URL-decoded and paid on a worker thread. The
 * parsed status becomes a small JSON message sent to the Unity object "Main" through OnSDKReturn.
 * WeChat orders are handed to the WeChat client, and only failures are reported back from here.
 * The static Activity and WeChat API handle are set in onCreate and shared by every static entry
 * point; if the handle is still null, those entry points rebuild it through getActivity.
 */
package com.altebex.zjzg;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alipay.sdk.app.PayTask;
import com.altebex.zjzg.util.ALiPayResult;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.net.URLDecoder;

/**
 * 主Activity类，整合微信支付和支付宝支付功能
 */
public class MainActivity extends UnityPlayerActivity {
    /**
     * TAG prefixes every log line this class writes through UnityLogUtils.
     */
    private static final String TAG = "MainActivity";
    /**
     * Static so the static entry points called from Unity can reach the Activity; it is set in
     * onCreate, never cleared here, and getActivity checks it first.
     */
    private static Activity mActivity;
    
    // 微信支付相关
    private static final String WX_APP_ID = "YOUR_WX_APP_ID";
    /**
     * Shared WeChat API handle, created and registered in onCreate; WX_Pay or WX_CheckInstall
     * recreate it if a static call finds it null.
     */
    private static IWXAPI s_wxApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored right after super.onCreate so that static payment calls arriving later from Unity
        // resolve this Activity through getActivity.
        mActivity = this;
        
        // 初始化微信API
        s_wxApi = WXAPIFactory.createWXAPI(this, WX_APP_ID, false);
        UnityLogUtils.i(TAG, "微信API创建结果: " + (s_wxApi != null ? "成功" : "失败"));
        
        // 注册微信
        boolean wxRegResult = s_wxApi.registerApp(WX_APP_ID);
        // This registration uses WX_APP_ID; WX_Pay registers again with whatever appId it is
        // given.
        UnityLogUtils.i(TAG, "微信API注册结果: " + wxRegResult + ", AppID: " + WX_APP_ID);
        UnityLogUtils.i(TAG, "微信客户端安装检查结果: " + s_wxApi.isWXAppInstalled());
        
        // 只检查存储权限状态，不自动申请
        disableAutoPermissionRequests();
    }

    /**
     * 检查存储权限状态并记录日志，不自动申请权限
     */
    private void disableAutoPermissionRequests() {
        // Only reads the current grant state and never calls requestPermissions; any exception is
        // logged instead of escaping from onCreate.
        try {
            // 检查当前权限状态，但不要自动申请
            String[] permissions = {
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE"
            };
            
            for (String permission : permissions) {
                // Granted permissions produce no log line; only missing ones are reported.
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    UnityLogUtils.d(TAG, "权限 " + permission + " 未授予，但不自动申请");
                }
            }
        } catch (Exception e) {
            UnityLogUtils.e(TAG, "禁用自动权限申请时发生异常: " + e.getMessage());
        }
    }

    // ========== 支付宝支付功能 ==========
    
    /**
     * 启动支付宝支付
     * @param orderInfo URL编码的订单信息
     */
    public static void Start_AliPay(String orderInfo) {
        // Unity passes the order string still URL-encoded, and each path below ends by sending an
        // OnSDKReturn message.
        UnityLogUtils.i(TAG, "Start_AliPay 被调用，参数: " + orderInfo);

        try {
            // 解码URL编码的订单信息
            String decodedOrderInfo = URLDecoder.decode(orderInfo);
            // The one-argument URLDecoder.decode uses the platform default charset and turns '+'
            // into a space, so "a%3Db%26c+d" becomes "a=b&c d". A malformed escape throws
            // IllegalArgumentException, which the outer catch reports with an empty subtype.
            UnityLogUtils.i(TAG, "Start_AliPay 解码后的订单信息: " + decodedOrderInfo);
            
            // Payment runs on a new thread because PayTask.pay blocks until the Alipay flow
            // returns; the thread captures decodedOrderInfo from the calling thread.
            Thread payThread = new Thread() {
                @Override
                public void run() {
                    UnityLogUtils.i(TAG, "开启支付宝支付");
                    
                    try {
                        // 获取Activity实例
                        Activity activity = getActivity();
                        // getActivity returns null only when both mActivity and
                        // UnityPlayer.currentActivity are null; in that case "-1" is reported
                        // without contacting Alipay.
                        if (activity == null) {
                            UnityLogUtils.e(TAG, "无法获取Activity实例，支付失败");
                            UnityPlayer.UnitySendMessage("Main", "OnSDKReturn", "{\"type\":\"changeScore\",\"subtype\":\"-1\"}");
                            return;
                        }
                        
                        PayTask alipay = new PayTask(activity);
                        UnityLogUtils.i(TAG, "PayTask 创建成功");
                        
                        // The second argument asks the SDK to show its loading UI; ALiPayResult
                        // then splits the raw result string into status, memo and result.
                        String result = alipay.pay(decodedOrderInfo, true);
                        UnityLogUtils.i(TAG, "支付结果：" + result);
                        
                        ALiPayResult payResult = new ALiPayResult(result);
                        String resultInfo = payResult.getResult();
                        String resultStatus = payResult.getResultStatus();
                        String memo = payResult.getMemo();
                        
                        UnityLogUtils.i(TAG, "解析支付结果 - resultStatus: " + resultStatus + 
                                         ", memo: " + memo + ", result: " + resultInfo);
                        
                        // resultStatus 为9000时按支付成功处理
                        String callbackMessage;
                        // Maps the status to a subtype: "9000" gives "0" and "6001" gives "-2".
                        // "8000", "6004", any other code and a null status all give "-1", since
                        // TextUtils.equals returns false against null.
                        if (TextUtils.equals(resultStatus, "9000")) {
                            callbackMessage = "{\"type\":\"changeScore\",\"subtype\":\"0\"}";
                        } else {
                            // 非9000按支付未成功处理
                            if (TextUtils.equals(resultStatus, "8000")) {
                                callbackMessage = "{\"type\":\"changeScore\",\"subtype\":\"-1\"}";
                            } else {
                                // 6001回调用户支付取消
                                if (TextUtils.equals(resultStatus, "6001")) {
                                    callbackMessage = "{\"type\":\"changeScore\",\"subtype\":\"-2\"}";
                                } else {
                                    // 其他值按支付失败处理
                                    if (TextUtils.equals(resultStatus, "6004")) {
                                        callbackMessage = "{\"type\":\"changeScore\",\"subtype\":\"-1\"}";
                                    } else {
                                        callbackMessage = "{\"type\":\"changeScore\",\"subtype\":\"-1\"}";
                                    }
                                }
                            }
                        }
                        
                        UnityLogUtils.i(TAG, "准备发送支付回调到Unity: " + callbackMessage);
                        
                        // Every branch uses the same target "Main" and method "OnSDKReturn", so
                        // Unity tells the outcomes apart only by the subtype field.
                        UnityPlayer.UnitySendMessage("Main", "OnSDKReturn", callbackMessage);
                        UnityLogUtils.i(TAG, "支付回调发送完成");
                        
                    } catch (Exception e) {
                        // Any exception from PayTask or from parsing ends here and is reported
                        // with an empty subtype, unlike the "-1" used for a parsed failure.
                        UnityLogUtils.e(TAG, "支付过程中发生异常: " + e.getMessage());
                        e.printStackTrace();
                        // 发送默认回调
                        UnityPlayer.UnitySendMessage("Main", "OnSDKReturn", "{\"type\":\"changeScore\",\"subtype\":\"\"}");
                    }
                }
            };
            
            // 在子线程中执行支付
            payThread.start();
        } catch (Exception e) {
            // Reached when decoding or thread creation fails on the calling thread, before any
            // payment is attempted.
            e.printStackTrace();
            UnityLogUtils.i(TAG, "支付异常");
            UnityPlayer.UnitySendMessage("Main", "OnSDKReturn", "{\"type\":\"changeScore\",\"subtype\":\"\"}");
            UnityLogUtils.i(TAG, "支付异常回调：{\"type\":\"changeScore\",\"subtype\":\"\"}");
        }
    }

    // ========== 微信支付功能 ==========
    
    /**
     * 启动微信支付
     * @param appId 微信AppID
     * @param partnerId 商户号
     * @param prepayId 预支付交易会话ID
     * @param timeStamp 时间戳
     * @param nonceStr 随机字符串
     * @param packageValue 扩展字段
     * @param sign 签名
     */
    public static void WX_Pay(String appId, String partnerId, String prepayId, String timeStamp, 
                             String nonceStr, String packageValue, String sign) {
        // Hands a server-prepared order to the WeChat client. Only failures are reported from this
        // method, so a successful sendReq sends nothing to Unity here.
        UnityLogUtils.i(TAG, "WX_Pay 被调用，参数: appId=" + appId + 
                          ", partnerid=" + partnerId + ", prepayid=" + prepayId);

        // 获取Activity实例
        Activity activity = getActivity();
        // A missing Activity is reported as "-1", while the other failure paths in this method use
        // an empty subtype.
        if (activity == null) {
            UnityLogUtils.e(TAG, "无法获取Activity实例，微信支付失败");
            UnityPlayer.UnitySendMessage("Main", "OnSDKReturn", "{\"type\":\"changeScore\",\"subtype\":\"-1\"}");
            return;
        }
        
        // Rebuilds the shared handle with WX_APP_ID when onCreate has not run or left it null.
        if (null == s_wxApi) {
            UnityLogUtils.e(TAG, "微信API未初始化，尝试重新初始化");
            if (activity != null) {
                UnityLogUtils.i(TAG, "WX_Pay: 重新初始化微信API");
                s_wxApi = WXAPIFactory.createWXAPI(activity, WX_APP_ID, false);
                if (s_wxApi != null) {
                    UnityLogUtils.i(TAG, "WX_Pay: 重新初始化成功，注册结果: " + s_wxApi.registerApp(WX_APP_ID));
                } else {
                    UnityLogUtils.e(TAG, "WX_Pay: 重新初始化失败");
                    UnityPlayer.UnitySendMessage("Main", "OnSDKReturn", "{\"type\":\"changeScore\",\"subtype\":\"\"}");
                    return;
                }
            } else {
                UnityLogUtils.e(TAG, "WX_Pay: 无法获取Activity实例");
                UnityPlayer.UnitySendMessage("Main", "OnSDKReturn", "{\"type\":\"changeScore\",\"subtype\":\"\"}");
                return;
            }
        }
        
        // 检查微信客户端是否已安装
        if (!s_wxApi.isWXAppInstalled()) {
            UnityLogUtils.e(TAG, "未安装微信客户端，  ！");
            UnityPlayer.UnitySendMessage("Main", "OnSDKReturn", "{\"type\":\"changeScore\",\"subtype\":\"\"}");
            return;
        }
        
        // The caller's appId is registered before sending, so the handle is registered for the
        // same appId that goes into the request.
        try {
            // 注册微信支付
            s_wxApi.registerApp(appId);
            
            // Fields are copied verbatim from the caller, and nothing here signs or changes them,
            // so sign must already match these exact values.
            PayReq request = new PayReq();
            request.appId = appId;
            request.partnerId = partnerId;
            request.prepayId = prepayId;
            request.nonceStr = nonceStr;
            request.timeStamp = timeStamp;
            request.packageValue = packageValue;
            request.sign = sign;
            // extData is a fixed string, not taken from the parameters.
            request.extData = "app data";
            
            UnityLogUtils.i(TAG, "发送微信支付请求");
            // The return value of sendReq is not checked; only a thrown exception leads to the
            // error callback below.
            s_wxApi.sendReq(request);
            UnityLogUtils.i(TAG, "微信支付请求发送成功");
            
        } catch (Exception e) {
            UnityLogUtils.e(TAG, "微信支付过程中发生异常: " + e.getMessage());
            e.printStackTrace();
            UnityPlayer.UnitySendMessage("Main", "OnSDKReturn", "{\"type\":\"changeScore\",\"subtype\":\"\"}");
        }
    }

    /**
     * 检查微信安装状态
     * @return 是否安装微信
     */
    public static boolean WX_CheckInstall() {
        // Returns false, without throwing, when no Activity exists or the handle cannot be
        // created; otherwise it returns isWXAppInstalled.
        UnityLogUtils.i(TAG, "WX_CheckInstall 被调用");
        
        if (null == s_wxApi) {
            UnityLogUtils.e(TAG, "WX_CheckInstall: 微信API未初始化，尝试重新初始化");
            Activity activity = getActivity();
            if (activity != null) {
                UnityLogUtils.i(TAG, "WX_CheckInstall: 获取到Activity，重新初始化微信API");
                s_wxApi = WXAPIFactory.createWXAPI(activity, WX_APP_ID, false);
                if (s_wxApi != null) {
                    boolean regResult = s_wxApi.registerApp(WX_APP_ID);
                    UnityLogUtils.i(TAG, "WX_CheckInstall: 重新初始化成功，注册结果: " + regResult);
                } else {
                    UnityLogUtils.e(TAG, "WX_CheckInstall: 重新初始化失败");
                    return false;
                }
            } else {
                UnityLogUtils.e(TAG, "WX_CheckInstall: 无法获取Activity实例");
                return false;
            }
        }
        
        boolean isInstalled = s_wxApi.isWXAppInstalled();
        UnityLogUtils.i(TAG, "WX_CheckInstall: 微信客户端安装检查结果 = " + isInstalled);
        
        // 获取更多微信相关信息用于调试
        try {
            // The supported API level is only logged, and a failure here does not change the
            // returned value.
            int wxAppSupportAPI = s_wxApi.getWXAppSupportAPI();
            UnityLogUtils.i(TAG, "WX_CheckInstall: 微信支持API版本 = " + wxAppSupportAPI);
        } catch (Exception e) {
            UnityLogUtils.e(TAG, "WX_CheckInstall: 获取微信版本信息失败: " + e.getMessage());
        }
        
        return isInstalled;
    }
    
    /**
     * 获取微信API调试信息
     * @return 调试信息字符串
     */
    public static String WX_GetDebugInfo() {
        // Builds a newline-separated report that is both logged and returned; the WeChat lines
        // appear only when s_wxApi is non-null.
        StringBuilder debugInfo = new StringBuilder();
        debugInfo.append("微信API调试信息:\n");
        debugInfo.append("- s_wxApi是否为null: ").append(s_wxApi == null ? "是" : "否").append("\n");
        debugInfo.append("- mActivity是否为null: ").append(mActivity == null ? "是" : "否").append("\n");
        
        // Calling getActivity here also writes its error log when both Activity sources are null.
        Activity activity = getActivity();
        debugInfo.append("- getActivity()返回: ").append(activity == null ? "null" : "有效Activity").append("\n");
        
        if (s_wxApi != null) {
            try {
                boolean installed = s_wxApi.isWXAppInstalled();
                int apiVersion = s_wxApi.getWXAppSupportAPI();
                debugInfo.append("- 微信是否安装: ").append(installed ? "是" : "否").append("\n");
                debugInfo.append("- 微信API版本: ").append(apiVersion).append("\n");
            } catch (Exception e) {
                debugInfo.append("- 获取微信信息异常: ").append(e.getMessage()).append("\n");
            }
        }
        
        String result = debugInfo.toString();
        UnityLogUtils.i(TAG, result);
        return result;
    }
    
    /**
     * 获取Activity实例，优先使用mActivity，如果为null则使用UnityPlayer.currentActivity
     * @return Activity实例，可能为null
     */
    public static Activity getActivity() {
        // 优先使用mActivity
        if (mActivity != null) {
            // mActivity is checked first, so it wins even when currentActivity holds a different
            // Activity.
            return mActivity;
        }
        
        // 如果mActivity为null，使用UnityPlayer.currentActivity
        if (UnityPlayer.currentActivity != null) {
            // Fallback for calls made before onCreate has set mActivity.
            return UnityPlayer.currentActivity;
        }
        
        UnityLogUtils.e(TAG, "无法获取Activity实例，mActivity和UnityPlayer.currentActivity都为null");
        return null;
    }
    
    /**
     * 处理权限申请结果
     * @param requestCode 请求码
     * @param permissions 权限列表
     * @param grantResults 授权结果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // super runs first so the base Activity handling still happens before the result is
        // forwarded.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        UnityLogUtils.d(TAG, "权限申请结果回调 - requestCode: " + requestCode);
        
        // 将权限申请结果转发到PermissionResultHandler
        try {
            // A failure inside the handler is caught and logged, so it does not propagate out of
            // this Activity callback.
            PermissionResultHandler.handlePermissionResult(requestCode, permissions, grantResults);
            UnityLogUtils.d(TAG, "PermissionResultHandler.handlePermissionResult调用成功");
        } catch (Exception e) {
            UnityLogUtils.e(TAG, "调用PermissionResultHandler.handlePermissionResult时发生异常: " + e.getMessage(), e);
        }
    }

    /**
     * 获取设备唯一标识码（类似电脑机器码）
     * @return 设备唯一标识字符串
     */
    public static String getMachineCode() {
        // Returns "" when no Activity exists or anything throws, so callers must accept an empty
        // identifier.
        try {
            Activity activity = getActivity();
            if (activity == null) {
                UnityLogUtils.e(TAG, "getMachineCode: 无法获取Activity实例");
                return "";
            }
            
            Context context = activity.getApplicationContext();
            String deviceId = "";
            
            // 获取TelephonyManager
            TelephonyManager tm = (TelephonyManager) 
                context.getSystemService(Context.TELEPHONY_SERVICE);
            
            // Telephony identifiers are tried only below Android 10 (Q) and only with
            // READ_PHONE_STATE granted. On an API 30 device, for example, this block is skipped
            // and ANDROID_ID is returned.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // 检查权限
                if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) 
                    == PackageManager.PERMISSION_GRANTED) {
                    // getImei is available from Android 8 (O); older releases use getDeviceId.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        deviceId = tm.getImei();
                    } else {
                        deviceId = tm.getDeviceId();
                    }
                    UnityLogUtils.d(TAG, "getMachineCode: 权限已授予，获取到设备ID: " + deviceId);
                } else {
                    UnityLogUtils.d(TAG, "getMachineCode: READ_PHONE_STATE权限未授予，返回空值");
                }
            }
            
            // 如果deviceId为空，尝试获取Android ID
            if (deviceId == null || deviceId.isEmpty()) {
                // Runs whenever the telephony step was skipped or produced null or empty text.
                try {
                    String androidId = Settings.Secure.getString(
                        context.getContentResolver(), Settings.Secure.ANDROID_ID);
                    // An empty or null ANDROID_ID leaves deviceId unchanged. The method can then
                    // return an empty string, or null if getImei or getDeviceId returned null.
                    if (androidId != null && !androidId.isEmpty()) {
                        deviceId = androidId;
                    }
                } catch (Exception e) {
                    UnityLogUtils.e(TAG, "getMachineCode: 获取Android ID失败: " + e.getMessage());
                }
            }
            
            return deviceId;
            
        } catch (Exception e) {
            UnityLogUtils.e(TAG, "getMachineCode: 获取设备ID时发生异常: " + e.getMessage(), e);
            return "";
        }
    }
}
