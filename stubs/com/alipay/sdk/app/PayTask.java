package com.alipay.sdk.app;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Alipay SDK's PayTask (a billing service, not rebuilt here). Nobody pays here:
 * pay answers 6001 (cancelled), or 4000 for an empty order. Only a test's own call to
 * answerNextWith makes the next pay answer another status.
 */
public class PayTask {
    private static String nextStatus;

    public PayTask(Activity activity) {
    }

    public static void answerNextWith(String resultStatus) {
        nextStatus = resultStatus;
    }

    /**
     * This answers at once with a fixed status, whereas the real PayTask runs the payment and
     * blocks.
     */
    public String pay(String orderInfo, boolean showPayLoading) {
        Log.i("PayTask", "pay: " + orderInfo);
        String status = orderInfo == null || orderInfo.isEmpty() ? "4000" : "6001";
        if (nextStatus != null) {
            status = nextStatus;
            nextStatus = null;
        }
        return "resultStatus={" + status + "};memo={stand-in answer " + status + "};result={}";
    }
}
