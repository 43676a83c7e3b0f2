package com.taptap.sdk.login;

import android.app.Activity;

import com.taptap.sdk.kit.internal.callback.TapTapCallback;

import java.util.UUID;

/**
 * Stand-in for TapTap login (a sign-in service, not rebuilt here). loginWithScopes signs in a new
 * local account with generated ids and token and reports it; logout drops it.
 */
public class TapTapLogin {
    private static TapTapAccount currentAccount;

    /**
     * Never calls onFail or onCancel; the real login can be cancelled or fail.
     */
    public static void loginWithScopes(Activity activity, String[] scopes, TapTapCallback<TapTapAccount> callback) {
        currentAccount = new TapTapAccount(newId(), newId(), new AccessToken(newId(), newId()));
        callback.onSuccess(currentAccount);
    }

    public static TapTapAccount getCurrentTapAccount() {
        return currentAccount;
    }

    public static void logout() {
        currentAccount = null;
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
