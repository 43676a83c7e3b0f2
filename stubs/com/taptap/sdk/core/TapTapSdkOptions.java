package com.taptap.sdk.core;

/** Stand-in for the TapTap SDK's options: client id, client token and region, unused here. */
public class TapTapSdkOptions {
    public TapTapSdkOptions(String clientId, String clientToken, int region) {
    }

    /**
     * Does nothing here; in the real SDK this option turns on logging.
     */
    public void setEnableLog(boolean enableLog) {
    }
}
