/*
 * Stand-in for Google Sign-In (a sign-in service, not rebuilt here). The sign-in screen is the
 * system's account chooser: its result names the account (AccountManager.KEY_ACCOUNT_NAME), whose
 * name is also its id. A result without an account gives a failed Task with ApiException. The
 * signed-in account is remembered in this app's SharedPreferences.
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {

    private static final String KEY_ACCOUNT = "account";
    /** The app's context, kept from the last call that had one: the result's Intent has none. */
    private static Context appContext;

    private static SharedPreferences prefs(Context context) {
        appContext = context.getApplicationContext();
        return appContext.getSharedPreferences("google_sign_in", Context.MODE_PRIVATE);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        String id = prefs(context).getString(KEY_ACCOUNT, null);
        return id == null ? null : new GoogleSignInAccount(id);
    }

    public static boolean hasPermissions(GoogleSignInAccount account) {
        return account != null;
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        prefs(context);
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String name = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (name == null) {
            return Tasks.forException(new ApiException(Status.RESULT_CANCELED));
        }
        if (appContext != null) {
            prefs(appContext).edit().putString(KEY_ACCOUNT, name).apply();
        }
        return Tasks.forResult(new GoogleSignInAccount(name));
    }
}
