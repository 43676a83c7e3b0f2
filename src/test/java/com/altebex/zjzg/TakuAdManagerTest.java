/*
 * Walks TakuAdManager through init, the permission wait, load and show, and checks the messages it
 * sends to Unity. When the media permissions are missing, init asks for them with request code
 * 1001 and reports waiting. It then finishes either through the dialog answer or through polling
 * on the main looper, which the tests advance with idleFor. Load and show need a finished init,
 * and the stub ad becomes ready only after one looper turn.
 */
package com.altebex.zjzg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TakuAdManagerTest {
    private static final String[] MEDIA = {
        "android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO", "android.permission.READ_MEDIA_AUDIO"
    };
    /**
     * These are the expected Unity messages; an empty message text still leaves the trailing
     * space.
     */
    private static final String WAITING = "TakuAdManager.HandleTakuInitWaitingPermission ";
    private static final String SUCCESS = "TakuAdManager.HandleTakuInitSuccess ";
    private static final String DENIED = "TakuAdManager.HandleRewardedVideoLoadFailed 权限被拒绝";
    private static final String INIT_DENIED = "TakuAdManager.HandleTakuInitFailed 权限被拒绝";

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = UnityTestSupport.startApp();
    }

    @Test
    public void initAsksForMediaPermissionsAndSucceedsWhenUserAllows() {
        TakuAdManager.initTakuSDK();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1001, request.requestCode);
        assertArrayEquals(MEDIA, request.requestedPermissions);
        assertEquals(List.of(WAITING), UnityTestSupport.unityMessages());

        shadowOf(activity.getApplication()).grantPermissions(MEDIA);
        // The grant is made first, so the device state matches the all-granted results passed in.
        activity.onRequestPermissionsResult(1001, MEDIA, new int[] {0, 0, 0});

        assertEquals(List.of(WAITING, SUCCESS), UnityTestSupport.unityMessages());
    }

    @Test
    public void initCompletesWhenPollingSeesTheGrant() {
        TakuAdManager.initTakuSDK();
        shadowOf(activity.getApplication()).grantPermissions(MEDIA);

        // One second of looper time is enough for the poll to see a grant made after init.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(List.of(WAITING, SUCCESS), UnityTestSupport.unityMessages());
    }

    @Test
    public void userDenialFailsThePendingInit() {
        TakuAdManager.initTakuSDK();

        // One denied entry among three fails the whole pending init.
        activity.onRequestPermissionsResult(1001, MEDIA, new int[] {0, PackageManager.PERMISSION_DENIED, 0});

        assertEquals(List.of(WAITING, INIT_DENIED), UnityTestSupport.unityMessages());
    }

    @Test
    public void thirtyPollsWithoutGrantReportPermissionDenied() {
        TakuAdManager.initTakuSDK();

        // For thirty seconds only the waiting message appears; the denial comes in the
        // thirty-first second, after thirty unanswered checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(List.of(WAITING), UnityTestSupport.unityMessages());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of(WAITING, INIT_DENIED), UnityTestSupport.unityMessages());
    }

    @Test
    public void emptyOrNullGrantResultsCountAsDenial() {
        // These are called directly with no pending init, so both an empty array and nulls are
        // reported as a load failure, not an init failure.
        PermissionResultHandler.handlePermissionResult(1001, MEDIA, new int[0]);
        PermissionResultHandler.handlePermissionResult(1001, null, null);

        assertEquals(List.of(DENIED, DENIED), UnityTestSupport.unityMessages());
    }

    @Test
    public void initWithPermissionsHeldSucceedsAtOnceAndAgain() {
        shadowOf(activity.getApplication()).grantPermissions(MEDIA);

        TakuAdManager.initTakuSDK();
        // A second init with the permissions held reports success again rather than being skipped.
        TakuAdManager.initTakuSDK();

        assertEquals(List.of(SUCCESS, SUCCESS), UnityTestSupport.unityMessages());
    }

    @Test
    public void loadNeedsInitThenMakesAdReady() {
        TakuAdManager.loadRewardedVideoAd();
        assertEquals(List.of("TakuAdManager.HandleRewardedVideoLoadFailed SDK未初始化"), UnityTestSupport.unityMessages());

        initWithPermissions();
        TakuAdManager.loadRewardedVideoAd();
        // idle runs the load posted by the stub, which makes the ad ready and sends the loaded
        // message.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(TakuAdManager.isRewardedVideoAdReady());

        // No idle follows this load, so the second loaded message comes from the manager finding
        // the ad already ready. Indexes 0 and 1 hold the earlier failure and the init success.
        TakuAdManager.loadRewardedVideoAd();
        assertEquals(List.of("TakuAdManager.HandleRewardedVideoLoaded ", "TakuAdManager.HandleRewardedVideoLoaded "),
                UnityTestSupport.unityMessages().subList(2, 4));
    }

    @Test
    public void showRewardsALoadedAdOnce() {
        TakuAdManager.showRewardedVideoAd("main");
        initWithPermissions();
        TakuAdManager.showRewardedVideoAd("main");
        TakuAdManager.loadRewardedVideoAd();
        shadowOf(Looper.getMainLooper()).idle();

        // Showing the ready ad sends only the rewarded message among the play callbacks, and the
        // ad stops being ready.
        TakuAdManager.showRewardedVideoAd("main");

        assertFalse(TakuAdManager.isRewardedVideoAdReady());
        assertEquals(List.of(
                "TakuAdManager.HandleRewardedVideoNotReady SDK未初始化", SUCCESS,
                "TakuAdManager.HandleRewardedVideoNotReady 广告未准备好",
                "TakuAdManager.HandleRewardedVideoLoaded ", "TakuAdManager.HandleRewardedVideoRewarded "),
                UnityTestSupport.unityMessages());
    }

    private void initWithPermissions() {
        shadowOf(activity.getApplication()).grantPermissions(MEDIA);
        TakuAdManager.initTakuSDK();
    }
}
