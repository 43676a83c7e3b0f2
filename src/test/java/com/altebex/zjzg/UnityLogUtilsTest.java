/*
 * Checks that each UnityLogUtils level is sent, as "L|[tag] message", to the OnAndroidLog of both
 * TakuAdManager and TapTapLoginManager, with Taku first. It also checks that a throwable's stack
 * trace follows a newline, and that with forwarding off only logcat gets the line.
 */
package com.altebex.zjzg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityLogUtilsTest {

    @Before
    public void setUp() throws Exception {
        // This is only a reset, not startApp, so no start-up lines get in the way of the
        // exact-list check.
        UnityTestSupport.reset();
    }

    @Test
    public void eachLevelReachesBothGameObjects() {
        UnityLogUtils.d("Tag", "one");
        UnityLogUtils.i("Tag", "two");
        UnityLogUtils.w("Tag", "three");
        UnityLogUtils.e("Tag", "four");

        assertEquals(List.of(
                "TakuAdManager.OnAndroidLog D|[Tag] one", "TapTapLoginManager.OnAndroidLog D|[Tag] one",
                "TakuAdManager.OnAndroidLog I|[Tag] two", "TapTapLoginManager.OnAndroidLog I|[Tag] two",
                "TakuAdManager.OnAndroidLog W|[Tag] three", "TapTapLoginManager.OnAndroidLog W|[Tag] three",
                "TakuAdManager.OnAndroidLog E|[Tag] four", "TapTapLoginManager.OnAndroidLog E|[Tag] four"),
                UnityTestSupport.allUnityMessages());
    }

    @Test
    public void errorWithThrowableCarriesStackTraceAfterNewline() {
        UnityLogUtils.e("Tag", "failed", new IllegalStateException("boom"));

        String sent = UnityTestSupport.allUnityMessages().get(0);
        // startsWith is used because the rest of the stack trace varies.
        assertTrue(sent.startsWith("TakuAdManager.OnAndroidLog E|[Tag] failed\njava.lang.IllegalStateException: boom"));
    }

    @Test
    public void disabledForwardingStillLogsToLogcat() {
        UnityLogUtils.setUnityLogEnabled(false);

        UnityLogUtils.i("Tag", "quiet");

        assertTrue(UnityTestSupport.allUnityMessages().isEmpty());
        // Logcat still gets the line under the caller's tag.
        assertEquals("quiet", ShadowLog.getLogsForTag("Tag").get(0).msg);
    }
}
