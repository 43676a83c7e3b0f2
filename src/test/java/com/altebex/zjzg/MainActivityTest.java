/*
 * Drives MainActivity's static entry points the way the game does and checks what reaches Unity.
 * Each test starts from a fresh activity after UnityTestSupport resets static state. Alipay
 * answers arrive from the pay thread, so those tests poll with awaitPayAnswer; the WeChat and
 * machine-code calls are checked at once.
 */
package com.altebex.zjzg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.alipay.sdk.app.PayTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Every pay outcome reaches Unity as this same call; only the subtype differs. The tests below
     * expect "0", "-1", "-2" or an empty subtype.
     */
    private static final String PAY_ANSWER = "Main.OnSDKReturn {\"type\":\"changeScore\",\"subtype\":\"%s\"}";

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = UnityTestSupport.startApp();
    }

    @Test
    public void startRegistersWeChatApiAndAnswersActivity() {
        assertSame(activity, MainActivity.getActivity());
        assertTrue(MainActivity.WX_GetDebugInfo().contains("s_wxApi是否为null: 否"));
    }

    @Test
    public void aliPayUnpaidOrderReachesPayTaskDecodedAndAnswersCancelled() throws Exception {
        // The order arrives URL-encoded, and PayTask is expected to log it decoded ("%3D" to "=",
        // "%26" to "&"). The stub's default 6001 answer maps to "-2".
        MainActivity.Start_AliPay("app_id%3D2021%26total_amount%3D6.00");

        assertEquals(String.format(PAY_ANSWER, "-2"), awaitPayAnswer(1));
        assertEquals("pay: app_id=2021&total_amount=6.00", ShadowLog.getLogsForTag("PayTask").get(0).msg);
    }

    @Test
    public void aliPayStatusesMapToSubtypes() throws Exception {
        // An empty order makes the stub answer 4000, which maps to "-1". After that, 9000 maps to
        // "0" and 8000 maps to "-1".
        MainActivity.Start_AliPay("");
        assertEquals(String.format(PAY_ANSWER, "-1"), awaitPayAnswer(1));

        PayTask.answerNextWith("9000");
        MainActivity.Start_AliPay("app_id%3D2021");
        // The count grows by one each time because unityMessages keeps every answer since the test
        // began.
        assertEquals(String.format(PAY_ANSWER, "0"), awaitPayAnswer(2));

        PayTask.answerNextWith("8000");
        MainActivity.Start_AliPay("app_id%3D2021");
        assertEquals(String.format(PAY_ANSWER, "-1"), awaitPayAnswer(3));
    }

    @Test
    public void weChatMissingAnswersNotInstalledAndEmptySubtype() {
        // No com.tencent.mm package is installed yet, so the pay call answers Unity at once with
        // an empty subtype.
        assertFalse(MainActivity.WX_CheckInstall());

        MainActivity.WX_Pay("wxapp", "partner1", "prepay1", "1700000000", "nonce1", "Sign=WXPay", "sign1");

        assertEquals(List.of(String.format(PAY_ANSWER, "")), UnityTestSupport.unityMessages());
    }

    @Test
    public void weChatInstalledStartsPayActivityWithTheRequest() {
        UnityTestSupport.installWeChat(activity);
        assertTrue(MainActivity.WX_CheckInstall());

        MainActivity.WX_Pay("wxapp", "partner1", "prepay1", "1700000000", "nonce1", "Sign=WXPay", "sign1");

        // The pay request travels as extras of an intent started toward com.tencent.mm, and Unity
        // gets no message from the call itself.
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("com.tencent.mm", intent.getComponent().getPackageName());
        Bundle extras = intent.getExtras();
        assertEquals("prepay1", extras.getString("_wxapi_payreq_prepayid"));
        assertEquals("partner1", extras.getString("_wxapi_payreq_partnerid"));
        assertEquals("nonce1", extras.getString("_wxapi_payreq_noncestr"));
        assertEquals("1700000000", extras.getString("_wxapi_payreq_timestamp"));
        assertEquals("Sign=WXPay", extras.getString("_wxapi_payreq_packagevalue"));
        assertEquals("sign1", extras.getString("_wxapi_payreq_sign"));
        assertTrue(UnityTestSupport.unityMessages().isEmpty());
    }

    @Test
    public void machineCodeIsTheAndroidIdOrEmpty() {
        // A null ANDROID_ID gives an empty string, not null.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        assertEquals("", MainActivity.getMachineCode());

        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        assertEquals("9774d56d682e549c", MainActivity.getMachineCode());
    }

    /** Waits for the pay thread's count-th answer to Unity. */
    private static String awaitPayAnswer(int count) throws InterruptedException {
        // Polling gives up after 5 seconds. If fewer than count answers have come by then,
        // get(count - 1) throws and the test fails.
        long deadline = System.currentTimeMillis() + 5000;
        List<String> answers = UnityTestSupport.unityMessages();
        while (answers.size() < count && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            answers = UnityTestSupport.unityMessages();
        }
        return answers.get(count - 1);
    }
}
