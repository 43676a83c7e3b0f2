package com.taptap.sdk.core;

import android.content.Context;

import com.taptap.sdk.compliance.option.TapTapComplianceOptions;

/** Stand-in for the TapTap SDK's entry point (a sign-in service, not rebuilt here). */
public class TapTapSdk {
    private static TapTapSdkOptions sdkOptions;

    public static void init(Context context, TapTapSdkOptions options, TapTapComplianceOptions complianceOptions) {
        sdkOptions = options;
    }
}
