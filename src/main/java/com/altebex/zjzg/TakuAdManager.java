/*
 * Connects a Unity game to the Taku rewarded video SDK through static methods, and reports results
 * back to Unity with UnitySendMessage calls aimed at one GameObject. The call order is
 * initTakuSDK, then loadRewardedVideoAd, then showRewardedVideoAd. Load and show fail at once
 * until isSDKInitialized has been set by a successful performSDKInitialization. Each public entry
 * point first checks storage permission through PermissionManager. If permission is missing, it
 * records the action in pendingAction, requests permission and returns, and onPermissionResult
 * later runs the matching perform method. All state is static and shared, so only one deferred
 * action is held at a time.
 */
package com.altebex.zjzg;

import android.app.Activity;
import android.content.Context;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATNetworkConfirmInfo;
import com.anythink.core.api.ATSDK;
import com.anythink.core.api.AdError;
import com.anythink.rewardvideo.api.ATRewardVideoAd;
import com.anythink.rewardvideo.api.ATRewardVideoExListener;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

public class TakuAdManager {
    private static final String TAG = "TakuAdManager";
    /**
     * Every UnitySendMessage in this class targets this GameObject name, so the Unity scene needs
     * an object with this name whose script defines the Handle* methods.
     */
    private static final String UNITY_GAME_OBJECT = "TakuAdManager";

    /**
     * App ID and key passed to ATSDK.init in performSDKInitialization.
     */
    private static final String TAKU_APP_ID = "YOUR_TAKU_APP_ID";
    private static final String TAKU_APP_KEY = "YOUR_TAKU_APP_KEY";

    /**
     * Used both to construct the ATRewardVideoAd and as the placement in each entryAdScenario
     * call, so both must refer to the same placement.
     */
    private static final String REWARDED_VIDEO_PLACEMENT_ID = "YOUR_REWARDED_VIDEO_PLACEMENT_ID";

    /**
     * Single shared ad instance created by initRewardedVideoAd; load, show and readiness checks
     * all treat null as not initialized.
     */
    private static ATRewardVideoAd rewardedVideoAd;
    /**
     * Set only after ATSDK.init and initRewardedVideoAd have both returned without throwing, so a
     * failed initialization leaves it false and initTakuSDK can run the whole sequence again.
     */
    private static boolean isSDKInitialized = false;
    
    // 权限管理相关
    private static boolean isWaitingForPermission = false;
    /**
     * Holds "init_sdk", "load_ad", "show_ad" or empty; a new deferral overwrites the previous one,
     * so if two requests wait on permission only the later one is replayed.
     */
    private static String pendingAction = "";
    /** The scenario ID of the show request deferred as "show_ad". */
    private static String pendingScenarioId = "default";

    public static void initTakuSDK() {
        UnityLogUtils.d(TAG, "initTakuSDK被调用");

        // A repeated call still sends HandleTakuInitSuccess, so Unity code waiting for that
        // callback gets it no matter how many times init is requested.
        if (isSDKInitialized) {
            UnityLogUtils.d(TAG, "Taku SDK已经初始化，跳过重复初始化");
            UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "HandleTakuInitSuccess", "");
            return;
        }

        // 先检查权限
        UnityLogUtils.d(TAG, "开始检查存储权限...");
        boolean hasPermission = PermissionManager.hasStoragePermissions();
        UnityLogUtils.d(TAG, "存储权限检查结果: " + hasPermission);
        
        // Unity gets HandleTakuInitWaitingPermission now, and later either
        // HandleTakuInitSuccess/HandleTakuInitFailed from the replay in onPermissionResult or
        // HandleTakuInitFailed on denial.
        if (!hasPermission) {
            UnityLogUtils.d(TAG, "initTakuSDK 缺少存储权限，先申请权限");
            isWaitingForPermission = true;
            pendingAction = "init_sdk";
            PermissionManager.requestStoragePermissions();
            // 发送等待权限的消息给Unity
            UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "HandleTakuInitWaitingPermission", "");
            return;
        }
        
        UnityLogUtils.d(TAG, "已有存储权限，继续初始化SDK");
        performSDKInitialization();
    }
    
    /**
     * Runs the SDK setup steps in order and creates the ad instance before marking the SDK
     * initialized. If currentActivity is null, it returns after logging and sends Unity no
     * callback, and the flag stays false.
     */
    private static void performSDKInitialization() {
        Context context = UnityPlayer.currentActivity;
        if (context == null) {
            UnityLogUtils.e(TAG, "Context为空，无法初始化Taku SDK");
            return;
        }

        try {
            UnityLogUtils.d(TAG, "开始初始化Taku SDK");

            ATSDK.setNetworkLogDebug(true);
            UnityLogUtils.d(TAG, "Debug日志设置完成");

            ATSDK.setPersonalizedAdStatus(1);
            UnityLogUtils.d(TAG, "隐私状态设置完成");

            // The integration check uses the application context, while ATSDK.init receives the
            // activity itself.
            ATSDK.integrationChecking(context.getApplicationContext());
            UnityLogUtils.d(TAG, "集成检查完成");

            ATSDK.init(context, TAKU_APP_ID, TAKU_APP_KEY);
            UnityLogUtils.d(TAG, "ATSDK.init()调用完成");

            UnityLogUtils.d(TAG, "准备初始化激励视频广告");
            initRewardedVideoAd();

            UnityLogUtils.d(TAG, "Taku SDK完整初始化成功");

            isSDKInitialized = true;

            UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "HandleTakuInitSuccess", "");
            UnityLogUtils.d(TAG, "Unity通知发送完成");

        } catch (Exception e) {
            UnityLogUtils.e(TAG, "Taku SDK初始化失败: " + e.getMessage(), e);
            UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "HandleTakuInitFailed", e.getMessage());
        } catch (Error e) {
            UnityLogUtils.e(TAG, "Taku SDK初始化发生严重错误: " + e.getMessage(), e);
            UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "HandleTakuInitFailed", e.getMessage());
        }
    }
    
    /**
     * 检查权限申请结果的回调
     * @param granted 是否获得权限
     */
    public static void onPermissionResult(boolean granted) {
        UnityLogUtils.d(TAG, "权限申请结果: " + granted);
        UnityLogUtils.d(TAG, "当前待处理操作: " + pendingAction);
        isWaitingForPermission = false;
        
        if (granted) {
            UnityLogUtils.d(TAG, "权限获取成功，执行待处理操作: " + pendingAction);
            if ("init_sdk".equals(pendingAction)) {
                pendingAction = "";
                performSDKInitialization();
            } else if ("load_ad".equals(pendingAction)) {
                pendingAction = "";
                // 执行广告加载操作
                performLoadRewardedVideoAd();
            } else if ("show_ad".equals(pendingAction)) {
                pendingAction = "";
                // 执行广告显示操作
                performShowRewardedVideoAd();
            } else {
                UnityLogUtils.w(TAG, "未知的待处理操作: " + pendingAction);
            }
        } else {
            UnityLogUtils.w(TAG, "权限被拒绝，无法执行操作");
            // Only a deferred init maps to HandleTakuInitFailed; every other value, including
            // "show_ad" and empty, maps to HandleRewardedVideoLoadFailed. For example, a show
            // deferred for permission and then denied reaches Unity as a load failure, not
            // NotReady.
            String failedMethod = "init_sdk".equals(pendingAction) ? "HandleTakuInitFailed" : "HandleRewardedVideoLoadFailed";
            pendingAction = "";
            // 发送权限拒绝的消息给Unity
            UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, failedMethod, "权限被拒绝");
        }
    }
    
    /**
     * 执行实际的广告加载操作
     */
    private static void performLoadRewardedVideoAd() {
        try {
            UnityLogUtils.d(TAG, "执行加载广告操作");
            
            if (rewardedVideoAd != null) {
                UnityLogUtils.d(TAG, "rewardedVideoAd实例存在，开始检查状态");
                
                // 检查是否已经有广告准备好了
                boolean isReady = rewardedVideoAd.isAdReady();
                UnityLogUtils.d(TAG, "激励视频广告是否准备好: " + isReady);
                
                // An ad already cached is reported as loaded at once instead of issuing another
                // request.
                if (isReady) {
                    UnityLogUtils.d(TAG, "广告已经准备好，无需重新加载");
                    UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "HandleRewardedVideoLoaded", "");
                    return;
                }
                
                // The extra map is attached before load; if setLocalExtra throws, the error is
                // only logged and the load still goes ahead.
                Map<String, Object> extraInfo = new HashMap<>();
                extraInfo.put("user_id", "test_userid_001");
                extraInfo.put("user_custom_data", "test_userdata_001");
                
                UnityLogUtils.d(TAG, "设置本地额外参数");
                try {
                    rewardedVideoAd.setLocalExtra(extraInfo);
                    UnityLogUtils.d(TAG, "本地额外参数设置成功");
                } catch (Exception e) {
                    UnityLogUtils.e(TAG, "设置本地额外参数失败: " + e.getMessage(), e);
                }
                
                UnityLogUtils.d(TAG, "准备调用rewardedVideoAd.load()");
                
                try {
                    // load() only starts the request; the outcome arrives later through
                    // onRewardedVideoAdLoaded or onRewardedVideoAdFailed on the listener set in
                    // initRewardedVideoAd.
                    rewardedVideoAd.load();
                    UnityLogUtils.d(TAG, "rewardedVideoAd.load()调用完成");
                    UnityLogUtils.d(TAG, "广告加载请求已发送，等待回调...");
                } catch (Exception e) {
                    UnityLogUtils.e(TAG, "rewardedVideoAd.load()调用失败: " + e.getMessage(), e);
                    // 发送加载失败的消息给Unity
                    UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "HandleRewardedVideoLoadFailed", e.getMessage());
                } catch (Error e) {
                    UnityLogUtils.e(TAG, "rewardedVideoAd.load()调用发生严重错误: " + e.getMessage(), e);
                    // 发送加载失败的消息给Unity
                    UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "HandleRewardedVideoLoadFailed", e.getMessage());
                }
            } else {
                UnityLogUtils.e(TAG, "激励视频广告未初始化");
                // 发送广告未初始化的消息给Unity
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "HandleRewardedVideoLoadFailed", "广告未初始化");
            }
        } catch (Exception e) {
            UnityLogUtils.e(TAG, "performLoadRewardedVideoAd方法发生异常: " + e.getMessage(), e);
            UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "HandleRewardedVideoLoadFailed", e.getMessage());
        } catch (Error e) {
            UnityLogUtils.e(TAG, "performLoadRewardedVideoAd方法发生严重错误: " + e.getMessage(), e);
            UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "HandleRewardedVideoLoadFailed", e.getMessage());
        }
    }
    
    /**
     * 执行实际的广告显示操作
     */
    private static void performShowRewardedVideoAd() {
        UnityLogUtils.d(TAG, "执行显示广告操作");
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            UnityLogUtils.e(TAG, "Activity为空，无法显示激励视频广告");
            UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "HandleRewardedVideoNotReady", "Activity为空");
            return;
        }

        // The scenario entry is recorded before the readiness check, so it is reported even when
        // no ad is ready and nothing is shown.
        ATRewardVideoAd.entryAdScenario(REWARDED_VIDEO_PLACEMENT_ID, pendingScenarioId);
        if (rewardedVideoAd != null && rewardedVideoAd.isAdReady()) {
            rewardedVideoAd.show(activity, pendingScenarioId);
            UnityLogUtils.d(TAG, "显示激励视频广告");
        } else {
            UnityLogUtils.e(TAG, "激励视频广告未准备好");
            UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "HandleRewardedVideoNotReady", "广告未准备好");
        }
    }

    /**
     * Needs a non-null currentActivity; performSDKInitialization checks this before calling.
     * Failures are logged and rethrown, so initialization reports failure and can be retried.
     */
    private static void initRewardedVideoAd() {
        try {
            UnityLogUtils.d(TAG, "开始初始化激励视频广告");

            // The ad is bound to whichever activity is current at init time; later shows pass the
            // then-current activity to show().
            rewardedVideoAd = new ATRewardVideoAd(UnityPlayer.currentActivity, REWARDED_VIDEO_PLACEMENT_ID);
            UnityLogUtils.d(TAG, "ATRewardVideoAd实例创建成功");

            UnityLogUtils.d(TAG, "开始设置广告监听器");
            // Five callbacks forward to Unity: loaded, load failed, play failed, reward and reward
            // failed. The others, including close and all "again" callbacks, only log. Play
            // failure and reward failure reuse HandleRewardedVideoLoadFailed, so that Unity
            // handler also receives playback and reward errors.
            rewardedVideoAd.setAdListener(new ATRewardVideoExListener() {
                @Override
                public void onRewardedVideoAdLoaded() {
                    try {
                        UnityLogUtils.d(TAG, "激励视频广告加载成功");
                        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "HandleRewardedVideoLoaded", "");
                        UnityLogUtils.d(TAG, "Unity通知发送完成：广告加载成功");
                    } catch (Exception e) {
                        UnityLogUtils.e(TAG, "onRewardedVideoAdLoaded回调处理失败: " + e.getMessage(), e);
                    }
                }

                @Override
                public void onRewardedVideoAdFailed(AdError adError) {
                    try {
                        UnityLogUtils.e(TAG, "激励视频广告加载失败: " + adError.getFullErrorInfo());
                        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "HandleRewardedVideoLoadFailed", adError.getFullErrorInfo());
                        UnityLogUtils.d(TAG, "Unity通知发送完成：广告加载失败");
                    } catch (Exception e) {
                        UnityLogUtils.e(TAG, "onRewardedVideoAdFailed回调处理失败: " + e.getMessage(), e);
                    }
                }

                @Override
                public void onRewardedVideoAdPlayStart(ATAdInfo atAdInfo) {
                    UnityLogUtils.d(TAG, "激励视频开始播放");
                }

                @Override
                public void onRewardedVideoAdPlayEnd(ATAdInfo atAdInfo) {
                    UnityLogUtils.d(TAG, "激励视频播放结束");
                }

                @Override
                public void onRewardedVideoAdPlayFailed(AdError adError, ATAdInfo atAdInfo) {
                    UnityLogUtils.e(TAG, "激励视频播放失败: " + adError.getFullErrorInfo());
                    UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "HandleRewardedVideoLoadFailed", adError.getFullErrorInfo());
                }

                @Override
                public void onRewardedVideoAdClosed(ATAdInfo atAdInfo) {
                    UnityLogUtils.d(TAG, "激励视频关闭");
                }

                @Override
                public void onRewardedVideoAdPlayClicked(ATAdInfo atAdInfo) {
                    UnityLogUtils.d(TAG, "激励视频广告点击");
                }

                @Override
                public void onReward(ATAdInfo atAdInfo) {
                    UnityLogUtils.d(TAG, "激励视频奖励发放");
                    // This is the only path that sends HandleRewardedVideoRewarded, so Unity
                    // should grant the reward here rather than on close.
                    UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "HandleRewardedVideoRewarded", "");
                }

                @Override
                public void onRewardFailed(ATAdInfo atAdInfo) {
                    UnityLogUtils.e(TAG, "激励视频奖励发放失败");
                    UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "HandleRewardedVideoLoadFailed", "奖励发放失败");
                }

                @Override
                public void onDeeplinkCallback(ATAdInfo atAdInfo, boolean isSuccess) {
                    UnityLogUtils.d(TAG, "激励视频深度链接回调: " + isSuccess);
                }

                @Override
                public void onDownloadConfirm(Context context, ATAdInfo atAdInfo, ATNetworkConfirmInfo networkConfirmInfo) {
                    UnityLogUtils.d(TAG, "激励视频下载确认");
                }

                @Override
                public void onRewardedVideoAdAgainPlayStart(ATAdInfo atAdInfo) {
                    UnityLogUtils.d(TAG, "激励视频再次播放开始");
                }

                @Override
                public void onRewardedVideoAdAgainPlayEnd(ATAdInfo atAdInfo) {
                    UnityLogUtils.d(TAG, "激励视频再次播放结束");
                }

                @Override
                public void onRewardedVideoAdAgainPlayFailed(AdError adError, ATAdInfo atAdInfo) {
                    UnityLogUtils.e(TAG, "激励视频再次播放失败: " + adError.getFullErrorInfo());
                }

                @Override
                public void onRewardedVideoAdAgainPlayClicked(ATAdInfo atAdInfo) {
                    UnityLogUtils.d(TAG, "激励视频再次播放点击");
                }

                @Override
                public void onAgainReward(ATAdInfo atAdInfo) {
                    UnityLogUtils.d(TAG, "激励视频再次奖励发放");
                }

                @Override
                public void onAgainRewardFailed(ATAdInfo atAdInfo) {
                    UnityLogUtils.e(TAG, "激励视频再次奖励发放失败");
                }
            });

            UnityLogUtils.d(TAG, "广告监听器设置完成");
            UnityLogUtils.d(TAG, "激励视频广告初始化完成");

        } catch (Exception e) {
            UnityLogUtils.e(TAG, "初始化激励视频广告时发生异常: " + e.getMessage(), e);
            throw e;
        } catch (Error e) {
            UnityLogUtils.e(TAG, "初始化激励视频广告时发生严重错误: " + e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Checks initialization before permission, so a load before initTakuSDK fails at once with
     * "SDK未初始化" and no permission prompt. If load() throws here, the error is only logged and
     * Unity receives no callback.
     */
    public static void loadRewardedVideoAd() {
        try {
            UnityLogUtils.d(TAG, "开始执行loadRewardedVideoAd方法");

            if (!isSDKInitialized) {
                UnityLogUtils.e(TAG, "Taku SDK未初始化，请先调用initTakuSDK");
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "HandleRewardedVideoLoadFailed", "SDK未初始化");
                return;
            }
            
            // 检查存储权限
            if (!PermissionManager.hasStoragePermissions()) {
                UnityLogUtils.d(TAG, "loadRewardedVideoAd 缺少存储权限，先申请权限");
                isWaitingForPermission = true;
                pendingAction = "load_ad";
                PermissionManager.requestStoragePermissions();
                // 发送等待权限的消息给Unity
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "HandleRewardedVideoLoadWaitingPermission", "");
                return;
            }

            // Same steps as performLoadRewardedVideoAd; a change to the load sequence needs to be
            // made in both methods to keep direct and replayed loads alike.
            if (rewardedVideoAd != null) {
                UnityLogUtils.d(TAG, "rewardedVideoAd实例存在，开始检查状态");
                
                // 检查是否已经有广告准备好了
                boolean isReady = rewardedVideoAd.isAdReady();
                UnityLogUtils.d(TAG, "激励视频广告是否准备好: " + isReady);
                
                if (isReady) {
                    UnityLogUtils.d(TAG, "广告已经准备好，无需重新加载");
                    UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "HandleRewardedVideoLoaded", "");
                    return;
                }
                
                Map<String, Object> extraInfo = new HashMap<>();
                extraInfo.put("user_id", "test_userid_001");
                extraInfo.put("user_custom_data", "test_userdata_001");
                
                UnityLogUtils.d(TAG, "设置本地额外参数");
                try {
                    rewardedVideoAd.setLocalExtra(extraInfo);
                    UnityLogUtils.d(TAG, "本地额外参数设置成功");
                } catch (Exception e) {
                    UnityLogUtils.e(TAG, "设置本地额外参数失败: " + e.getMessage(), e);
                }
                
                UnityLogUtils.d(TAG, "准备调用rewardedVideoAd.load()");
                
                try {
                    rewardedVideoAd.load();
                    UnityLogUtils.d(TAG, "rewardedVideoAd.load()调用完成");
                    UnityLogUtils.d(TAG, "广告加载请求已发送，等待回调...");
                } catch (Exception e) {
                    UnityLogUtils.e(TAG, "rewardedVideoAd.load()调用失败: " + e.getMessage(), e);
                } catch (Error e) {
                    UnityLogUtils.e(TAG, "rewardedVideoAd.load()调用发生严重错误: " + e.getMessage(), e);
                }
            } else {
                UnityLogUtils.e(TAG, "激励视频广告未初始化");
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "HandleRewardedVideoLoadFailed", "广告未初始化");
            }
        } catch (Exception e) {
            UnityLogUtils.e(TAG, "loadRewardedVideoAd方法发生异常: " + e.getMessage(), e);
        } catch (Error e) {
            UnityLogUtils.e(TAG, "loadRewardedVideoAd方法发生严重错误: " + e.getMessage(), e);
        }
    }

    /**
     * Shows the ready ad for the given scenario, or sends HandleRewardedVideoNotReady with a
     * reason. When permission is missing, Unity gets NotReady "缺少权限" at once, yet after a later
     * grant the replay may still show the ad, so Unity can see NotReady followed by reward
     * callbacks.
     */
    public static void showRewardedVideoAd(String scenarioId) {
        UnityLogUtils.d(TAG, "显示激励视频广告，场景ID: " + scenarioId);

        if (!isSDKInitialized) {
            UnityLogUtils.e(TAG, "Taku SDK未初始化，请先调用initTakuSDK");
            UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "HandleRewardedVideoNotReady", "SDK未初始化");
            return;
        }
        
        // 检查存储权限
        if (!PermissionManager.hasStoragePermissions()) {
            UnityLogUtils.d(TAG, "showRewardedVideoAd 缺少存储权限，先申请权限");
            isWaitingForPermission = true;
            pendingAction = "show_ad";
            // Saved so performShowRewardedVideoAd can show under the scenario the caller asked for
            // once permission arrives.
            pendingScenarioId = scenarioId;
            PermissionManager.requestStoragePermissions();
            // 发送等待权限的消息给Unity
            UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "HandleRewardedVideoNotReady", "缺少权限");
            return;
        }

        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            UnityLogUtils.e(TAG, "Activity为空，无法显示激励视频广告");
            UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "HandleRewardedVideoNotReady", "Activity为空");
            return;
        }

        ATRewardVideoAd.entryAdScenario(REWARDED_VIDEO_PLACEMENT_ID, scenarioId);
        if (rewardedVideoAd != null && rewardedVideoAd.isAdReady()) {
            rewardedVideoAd.show(activity, scenarioId);
            UnityLogUtils.d(TAG, "显示激励视频广告");
        } else {
            UnityLogUtils.e(TAG, "激励视频广告未准备好");
            UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "HandleRewardedVideoNotReady", "广告未准备好");
        }
    }

    /**
     * Synchronous readiness query for Unity; it returns false before initialization because the
     * instance is still null, and it sends no message.
     */
    public static boolean isRewardedVideoAdReady() {
        boolean isReady = rewardedVideoAd != null && rewardedVideoAd.isAdReady();
        UnityLogUtils.d(TAG, "检查激励视频广告是否准备好: " + isReady);
        return isReady;
    }
}
