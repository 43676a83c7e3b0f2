package com.taptap.sdk.login;

/** Stand-in for a TapTap MAC access token. */
public class AccessToken {
    private final String kid;
    private final String macKey;

    AccessToken(String kid, String macKey) {
        this.kid = kid;
        this.macKey = macKey;
    }

    public String getKid() {
        return kid;
    }

    public String getMacKey() {
        return macKey;
    }

    /**
     * Both values are fixed in this stub, whereas the TapTap SDK's token keeps the type and
     * algorithm given at sign-in.
     */
    public String getTokenType() {
        return "mac";
    }

    public String getMacAlgorithm() {
        return "hmac-sha-1";
    }
}
