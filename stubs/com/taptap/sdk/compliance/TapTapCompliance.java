package com.taptap.sdk.compliance;

import android.app.Activity;

/**
 * Stand-in for the TapTap compliance (anti-addiction) service; no server is reached. startup lets
 * the user play: it answers the registered callback with 500. The age range is unknown (-1).
 */
public class TapTapCompliance {
    private static TapTapComplianceCallback callback;

    public static void registerComplianceCallback(TapTapComplianceCallback complianceCallback) {
        callback = complianceCallback;
    }

    /**
     * Answers at once, whatever the userId; the real service contacts its server first.
     */
    public static void startup(Activity activity, String userId) {
        if (callback != null) {
            callback.onComplianceResult(500, null);
        }
    }

    public static int getAgeRange() {
        return -1;
    }
}
