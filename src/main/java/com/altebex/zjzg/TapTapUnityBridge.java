/*
 * Exposes static methods that Unity calls to sign in with the TapTap SDK and to read the signed-in
 * account. login sets up the SDK on first use through initTapTapSDK, guarded by the shared
 * isSDKInitialized flag. It then starts a scoped login whose callbacks report back to the Unity
 * object named by UNITY_GAME_OBJECT via UnitySendMessage. On a successful login it starts a
 * compliance check with the union ID, and HandleLoginSuccess is sent only on a passing compliance
 * result. isLoggedIn, getOpenId, getKid and getMacKey return false or an empty string until login
 * has set the flag.
 */
package com.altebex.zjzg;

import android.app.Activity;
import android.content.Context;

import com.taptap.sdk.compliance.TapTapCompliance;
import com.taptap.sdk.compliance.TapTapComplianceCallback;
import com.taptap.sdk.compliance.option.TapTapComplianceOptions;
import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.core.TapTapSdkOptions;
import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;
import com.taptap.sdk.login.AccessToken;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;
import com.unity3d.player.UnityPlayer;

import java.util.Map;

/**
 * TapTap SDK Unity桥接类
 * 用于在Unity中调用Android的TapTap登录功能
 */
public class TapTapUnityBridge {

    private static final String TAG = "TapTapUnityBridge";
    /**
     * Name of the Unity GameObject that receives every login and compliance message; Unity needs
     * an object with exactly this name for HandleLoginSuccess, HandleLoginFailed,
     * HandleLoginCancel and HandleAgeLimit to arrive.
     */
    private static final String UNITY_GAME_OBJECT = "TapTapLoginManager";

    // TapTap SDK配置信息
    private static final String CLIENT_ID = "YOUR_CLIENT_ID";
    /**
     * Both credentials are read only by initTapTapSDK when it builds the SDK options.
     */
    private static final String CLIENT_TOKEN = "YOUR_CLIENT_TOKEN";

    // SDK是否已初始化
    private static boolean isSDKInitialized = false;

    /**
     * 初始化TapTap SDK
     */
    private static void initTapTapSDK(Context context) {
        // The flag is set only after TapTapSdk.init returns, so a failed init leaves it false and
        // the next login tries initialization again.
        if (isSDKInitialized) {
            UnityLogUtils.d(TAG, "TapTap SDK已经初始化，跳过重复初始化");
            return;
        }

        try {
            UnityLogUtils.d(TAG, "开始初始化TapTap SDK");

            TapTapSdkOptions options =
                new TapTapSdkOptions(CLIENT_ID, CLIENT_TOKEN, 0);
            options.setEnableLog(true);
            
            // Compliance options are passed to init here, so the TapTapCompliance calls made later
            // in login depend on this call having run.
            TapTapSdk.init(
                    context,
                    options,
                    new TapTapComplianceOptions(false, true)
            );
            isSDKInitialized = true;
            UnityLogUtils.d(TAG, "TapTap SDK初始化成功");
        } catch (Exception e) {
            UnityLogUtils.e(TAG, "TapTap SDK初始化失败: " + e.getMessage(), e);
            // The exception is rethrown after logging; when called from login it reaches login's
            // catch, which sends HandleLoginFailed to Unity.
            throw e;
        }
    }

    /**
     * 初始化日志系统
     */
    public static void initLog() {
        // Only emits one debug line, which UnityLogUtils also forwards to Unity; it does not
        // initialize the SDK.
        UnityLogUtils.d(TAG, "TapTapUnityBridge日志系统初始化完成");
    }

    /**
     * 检查是否已登录
     */
    public static boolean isLoggedIn() {
        // Before login has initialized the SDK this reports false without touching TapTapLogin.
        if (!isSDKInitialized) {
            UnityLogUtils.d(TAG, "SDK未初始化，返回未登录状态");
            return false;
        }
        
        TapTapAccount currentAccount = TapTapLogin.getCurrentTapAccount();
        // Logged in means only that the SDK currently holds an account; the token is not checked.
        boolean loggedIn = currentAccount != null;
        UnityLogUtils.d(TAG, "检查登录状态: " + loggedIn);
        return loggedIn;
    }

    
    /**
     * 开始TapTap登录
     * 这个方法会被Unity调用
     */
    public static void login() {
        // 获取当前Activity
        Activity activity = UnityPlayer.currentActivity;
        // With no current activity the method returns without sending any Handle message, so Unity
        // receives only the error log line.
        if (activity == null) {
            UnityLogUtils.e(TAG, "当前Activity为空，无法执行登录");
            return;
        }

        UnityLogUtils.d(TAG, "开始TapTap登录流程");

        try {
            // 确保SDK已初始化
            if (!isSDKInitialized) {
                UnityLogUtils.d(TAG, "SDK未初始化，开始初始化TapTap SDK");
                // The current activity serves as the SDK context; an init failure is rethrown into
                // the catch at the end of this method.
                initTapTapSDK(activity);
            }

            UnityLogUtils.d(TAG, "开始执行TapTap登录");

            // 设置需要用户授权的列表
            String[] scopes = new String[]{
                    "basic_info"
            };

            // 开始 TapTap 第三方登录
            TapTapLogin.loginWithScopes(activity, scopes, new TapTapCallback<TapTapAccount>() {
                // A login success alone does not notify Unity; it starts the compliance check, and
                // HandleLoginSuccess with the open ID is sent only when that check reports code
                // 500.
                @Override
                public void onSuccess(TapTapAccount tapTapAccount) {
                    UnityLogUtils.d(TAG, "TapTap登录成功，用户ID: " + tapTapAccount.getOpenId());
                    UnityLogUtils.d(TAG, "准备调用UnitySendMessage，GameObject: " + UNITY_GAME_OBJECT + ", 方法: HandleLoginSuccess");
                    // 获取用户信息
                    String unionId = tapTapAccount.getUnionId();
                    // 防沉迷服务接入
                    TapTapCompliance.registerComplianceCallback(new TapTapComplianceCallback() {
                        @Override
                        public void onComplianceResult(int code, Map<String, ?> extra) {
                            // Codes without a case are ignored; the duration, period,
                            // switch-account and exit results are only logged.
                            switch (code) {
                                case 500: // LOGIN_SUCCESS
                                    UnityLogUtils.d(TAG, "TapTap onComplianceResult LOGIN_SUCCESS");
                                    try {
                                        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "HandleLoginSuccess", tapTapAccount.getOpenId());
                                        UnityLogUtils.d(TAG, "UnitySendMessage调用完成");
                                    } catch (Exception e) {
                                        UnityLogUtils.e(TAG, "UnitySendMessage调用失败: " + e.getMessage(), e);
                                    }

                                    break;
                                // No break here, so this result falls through into the age-limit
                                // branch and Unity receives HandleAgeLimit as well.
                                case 1200: // INVALID_CLIENT_OR_NETWORK_ERROR
                                    UnityLogUtils.d(TAG, "TapTap onComplianceResult INVALID_CLIENT_OR_NETWORK_ERROR");
                                    // 继续按年龄限制处理
                                case 1100: // AGE_LIMIT
                                    UnityLogUtils.d(TAG, "TapTap onComplianceResult AGE_LIMIT");
                                    UnityLogUtils.d(TAG, "TapTap登录成功，用户年龄: " + TapTapCompliance.getAgeRange());
                                    // HandleAgeLimit carries an empty string, so Unity gets no
                                    // open ID on this path.
                                    UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "HandleAgeLimit", "");
                                    break;
                                case 1050: // DURATION_LIMIT
                                    UnityLogUtils.d(TAG, "TapTap onComplianceResult DURATION_LIMIT");
                                    break;
                                case 1030: // PERIOD_RESTRICT
                                    UnityLogUtils.d(TAG, "TapTap onComplianceResult PERIOD_RESTRICT");
                                    break;
                                case 1001: // SWITCH_ACCOUNT
                                    UnityLogUtils.d(TAG, "TapTap onComplianceResult SWITCH_ACCOUNT");
                                    break;
                                case 1000: // EXITED
                                    UnityLogUtils.d(TAG, "TapTap onComplianceResult EXITED");
                                    break;
                            }
                        }
                    });
                    // Compliance startup is keyed by the union ID, while Unity later receives the
                    // open ID.
                    TapTapCompliance.startup(activity, unionId);

                }

                // The exception message becomes the HandleLoginFailed argument; the try keeps a
                // failed send from escaping the SDK callback.
                @Override
                public void onFail(TapTapException exception) {
                    UnityLogUtils.e(TAG, "TapTap登录失败: " + exception.getMessage());
                    UnityLogUtils.d(TAG, "准备调用UnitySendMessage，GameObject: " + UNITY_GAME_OBJECT + ", 方法: HandleLoginFailed");
                    try {
                        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "HandleLoginFailed", exception.getMessage());
                        UnityLogUtils.d(TAG, "UnitySendMessage调用完成");
                    } catch (Exception e) {
                        UnityLogUtils.e(TAG, "UnitySendMessage调用失败: " + e.getMessage(), e);
                    }
                }

                // Cancellation sends HandleLoginCancel with an empty string, guarded the same way
                // as the failure path.
                @Override
                public void onCancel() {
                    UnityLogUtils.d(TAG, "TapTap登录取消");
                    UnityLogUtils.d(TAG, "准备调用UnitySendMessage，GameObject: " + UNITY_GAME_OBJECT + ", 方法: HandleLoginCancel");
                    try {
                        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "HandleLoginCancel", "");
                        UnityLogUtils.d(TAG, "UnitySendMessage调用完成");
                    } catch (Exception e) {
                        UnityLogUtils.e(TAG, "UnitySendMessage调用失败: " + e.getMessage(), e);
                    }
                }
            });

        } catch (Exception e) {
            // Catches failures thrown synchronously by initialization or by the loginWithScopes
            // call and reports them as HandleLoginFailed with the exception message.
            UnityLogUtils.e(TAG, "TapTap登录异常: " + e.getMessage(), e);
            UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "HandleLoginFailed", e.getMessage());
        }
    }

    /**
     * 登出
     */
    public static void logout() {
        // Before initialization there is no session to clear, so logout returns without calling
        // the SDK.
        if (!isSDKInitialized) {
            UnityLogUtils.d(TAG, "SDK未初始化，无需登出");
            return;
        }

        UnityLogUtils.d(TAG, "TapTap登出");
        TapTapLogin.logout();
        UnityLogUtils.d(TAG, "登出请求已发送");
    }

    /**
     * 获取当前用户的OpenID
     */
    public static String getOpenId() {
        // Returns an empty string, never null, both before initialization and when no account is
        // held.
        if (!isSDKInitialized) {
            UnityLogUtils.d(TAG, "SDK未初始化，返回空OpenID");
            return "";
        }
        
        TapTapAccount currentAccount = TapTapLogin.getCurrentTapAccount();
        // openId is null while no account is held; the null is kept for the log line and turned
        // into an empty string on return.
        String openId = currentAccount != null ? currentAccount.getOpenId() : null;
        UnityLogUtils.d(TAG, "获取用户OpenID: " + openId);

        if(currentAccount != null) {
            AccessToken accessToken = currentAccount.getAccessToken();

            // Token details go to Logcat and, through UnityLogUtils, to Unity; the MAC key is
            // masked while kid, token type and algorithm appear as they are.
            UnityLogUtils.d(TAG, "获取用户 getKid: " + accessToken.getKid());
            // MacKey属于密钥，不写入日志
            UnityLogUtils.d(TAG, "获取用户 getMacKey: ***");
            UnityLogUtils.d(TAG, "获取用户 getTokenType: " + accessToken.getTokenType());
            UnityLogUtils.d(TAG, "获取用户 getMacAlgorithm: " + accessToken.getMacAlgorithm());
        }

        return openId != null ? openId : "";
    }

    /**
     * 获取当前用户的Kid
     */
    public static String getKid() {
        if (!isSDKInitialized) {
            UnityLogUtils.d(TAG, "SDK未初始化，返回空Kid");
            return "";
        }

        TapTapAccount currentAccount = TapTapLogin.getCurrentTapAccount();
        if (currentAccount != null) {
            // The kid comes from the current account's access token; the result is empty when the
            // SDK is uninitialized or no account is held.
            return currentAccount.getAccessToken().getKid();
        } else {
            return "";
        }
    }

    /**
     * 获取当前用户的MacKey
     */
    public static String getMacKey() {
        if (!isSDKInitialized) {
            UnityLogUtils.d(TAG, "SDK未初始化，返回空MacKey");
            return "";
        }

        TapTapAccount currentAccount = TapTapLogin.getCurrentTapAccount();
        if (currentAccount != null) {
            // The MAC key value is returned to the caller as it is, unlike in getOpenId, where the
            // log shows it masked.
            return currentAccount.getAccessToken().getMacKey();
        } else {
            return "";
        }
    }
}
