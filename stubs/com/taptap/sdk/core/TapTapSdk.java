package com.taptap.sdk.core;

import android.content.Context;

import com.taptap.sdk.compliance.option.TapTapComplianceOptions;

/**
 * Stand-in for the TapTap SDK's entry point (a sign-in service, not rebuilt here): there is no
 * server to set up, so init only takes its arguments.
 */
public class TapTapSdk {
    public static void init(Context context, TapTapSdkOptions options, TapTapComplianceOptions complianceOptions) {
    }
}
