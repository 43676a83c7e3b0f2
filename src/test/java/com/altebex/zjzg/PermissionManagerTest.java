/*
 * Checks PermissionManager against Robolectric's permission and package shadows. On the API 35
 * device all three READ_MEDIA permissions are needed, the rationale answer follows what the device
 * reports, and both settings calls open this app's details screen.
 */
package com.altebex.zjzg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = UnityTestSupport.startApp();
    }

    @Test
    public void storagePermissionsNeedTheWholeMediaGroup() {
        // The run targets API 35, where media access is split into image, video and audio
        // permissions.
        assertEquals("Android 15 (API 35)", PermissionManager.getAndroidVersionInfo());
        shadowOf(activity.getApplication()).grantPermissions(
                "android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO");
        // Two of the three granted still counts as no storage permission.
        assertFalse(PermissionManager.hasStoragePermissions());

        shadowOf(activity.getApplication()).grantPermissions("android.permission.READ_MEDIA_AUDIO");
        assertTrue(PermissionManager.hasStoragePermissions());
    }

    @Test
    public void rationaleFollowsTheDevice() {
        assertFalse(PermissionManager.shouldShowRequestPermissionRationale());

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(
                "android.permission.READ_MEDIA_VIDEO", true);
        assertTrue(PermissionManager.shouldShowRequestPermissionRationale());
    }

    @Test
    public void settingsScreensOpenThisAppsDetails() {
        PermissionManager.openAppSettings();
        PermissionManager.openPermissionSettings();

        // Both calls start the same kind of intent, and they are read back in call order.
        for (int i = 0; i < 2; i++) {
            Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
            assertEquals(Uri.fromParts("package", activity.getPackageName(), null), intent.getData());
        }
    }
}
