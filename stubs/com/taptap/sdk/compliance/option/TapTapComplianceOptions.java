package com.taptap.sdk.compliance.option;

/** Stand-in for the TapTap compliance options, unused here. */
public class TapTapComplianceOptions {
    public TapTapComplianceOptions(boolean showSwitchAccount, boolean useAgeRange) {
    }
}
