/* Stand-in for the Google Sign-In client (see GoogleSignIn): its screen is the account chooser. */
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Intent;

public class GoogleSignInClient {

    public Intent getSignInIntent() {
        return AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"},
                null, null, null, null);
    }
}
