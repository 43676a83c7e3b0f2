package com.anythink.core.api;

import android.content.Context;

/**
 * Stand-in for the Taku (AnyThink) ads SDK entry point; ad services are not rebuilt here. Its
 * settings and init take their arguments and reach no network.
 */
public class ATSDK {
    public static void setNetworkLogDebug(boolean debug) {
    }

    public static void setPersonalizedAdStatus(int status) {
    }

    public static void integrationChecking(Context context) {
    }

    /**
     * Here this has an empty body, whereas the real ATSDK.init starts the ads SDK.
     */
    public static void init(Context context, String appId, String appKey) {
    }
}
