/*
 * Stand-in for Google Play Games (a game service, not served). Saved games (snapshots) are kept on
 * this device, one file per account and name, under the app's files folder.
 */
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public final class Games {

    public static GamesClient getGamesClient(Activity activity, GoogleSignInAccount account) {
        return new GamesClient();
    }

    public static SnapshotsClient getSnapshotsClient(Context context, GoogleSignInAccount account) {
        return new SnapshotsClient(context, account);
    }
}
