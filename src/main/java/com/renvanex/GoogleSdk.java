/*
 * Signs the player in to Google Play Games and saves or reads strings in Play Games saved-game
 * snapshots. Each outcome is reported to the Cocos JavaScript layer by evaluating a call to
 * Platform.platformLoginCb, DataStore.saveCloudCb or DataStore.readCloudCb on the GL thread. login
 * reuses the last signed-in account when it is usable, and otherwise launches the sign-in screen,
 * whose result the host activity must pass to onActivityResult. Both paths store the account in
 * mAccount, and saveCloud and readCloud open snapshots with it, so they depend on a sign-in having
 * happened first.
 */
package com.renvanex;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.Gravity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.IOException;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class GoogleSdk {

    /**
     * The AppActivity type is needed both as the Activity for sign-in and popups and for
     * runOnGLThread, which hands callbacks to the script engine's thread.
     */
    private AppActivity context;
    /**
     * Lets onActivityResult tell the sign-in result apart from other activity results the host
     * forwards.
     */
    private static final int RC_SIGN_IN = 20001;
    /**
     * Set by signIn from the last signed-in account, which may be null, and replaced after an
     * interactive sign-in succeeds.
     */
    private GoogleSignInAccount mAccount;

    GoogleSdk(AppActivity context) {
        this.context = context;
    }

    void login() {
        signIn();
    }

    /**
     * Places Play Games popups at the top center of the activity's decor view, so they show over
     * the game's own window.
     */
    private void showGamesClient(GoogleSignInAccount account) {
        GamesClient gamesClient = Games.getGamesClient(context, account);
        gamesClient.setGravityForPopups(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        gamesClient.setViewForPopups(context.getWindow().getDecorView());
    }

    private void signIn() {
        mAccount = GoogleSignIn.getLastSignedInAccount(context);
        // The short-circuit reads getId only when hasPermissions passes; an account without an id
        // also takes the interactive path.
        if (GoogleSignIn.hasPermissions(mAccount) && mAccount.getId() != null) {
            showGamesClient(mAccount);
            loginCallback(mAccount.getId());
        } else {
            // Asks for the standard games sign-in plus the Drive app-folder scope that saved games
            // use, and for the account id, which becomes the gid sent to the script.
            GoogleSignInOptions signInOptions =
                    new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                            .requestScopes(Drive.SCOPE_APPFOLDER)
                            .requestId()
                            .build();
            GoogleSignInClient signInClient = GoogleSignIn.getClient(context, signInOptions);
            Intent intent = signInClient.getSignInIntent();
            // The result comes back asynchronously through the host activity's onActivityResult
            // and then this class's onActivityResult.
            context.startActivityForResult(intent, RC_SIGN_IN);
        }
    }

    /**
     * Results with any request code other than RC_SIGN_IN are ignored here, so the host can
     * forward every result to this method.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws ApiException when sign-in failed or was cancelled, and the catch
            // reports null to the script; an account that has no id also reports null.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            mAccount = account;
            showGamesClient(mAccount);
            loginCallback(account.getId());
        } catch (ApiException e) {
            loginCallback(null);
            Log.w("TOP1LOG", "signInResult:failed code=" + e.getStatusCode());
        }
    }

    /**
     * Posts to the GL thread, where the Cocos script engine runs; for a gid of 123 the script
     * evaluated is Platform.platformLoginCb('123').
     */
    private void loginCallback(final String gid) {
        this.context.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                if (gid != null) {
                    Cocos2dxJavascriptJavaBridge.evalString("Platform.platformLoginCb('" + gid + "')");
                } else {
                    Cocos2dxJavascriptJavaBridge.evalString("Platform.platformLoginCb(null)");
                }
            }
        });
    }

    /**
     * Opens the snapshot named by key, creating it if it does not exist, with 3 as the conflict
     * policy argument, and writes data into it.
     */
    void saveCloud(final String key, final String data) {
        SnapshotsClient snapshotsClient = Games.getSnapshotsClient(this.context, this.mAccount);
        snapshotsClient.open(key, true, 3)
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.e("TOP1LOG", "Error", e);
                        context.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                Cocos2dxJavascriptJavaBridge.evalString("DataStore.saveCloudCb({message:'fail',code:-1,key:'" + key + "'})");
                            }
                        });
                    }
                })
                .continueWith(new Continuation<SnapshotsClient.DataOrConflict<Snapshot>, byte[]>() {
                    @Override
                    public byte[] then(@NonNull Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
                        // A null data value is the conflict case described below; otherwise the
                        // string's bytes, in the platform default charset, replace the contents
                        // and are committed with an empty metadata change.
                        Snapshot snapshot = task.getResult().getData();
                        if (snapshot == null) {
                            // An unresolved conflict: nothing is saved
                            context.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    Cocos2dxJavascriptJavaBridge.evalString("DataStore.saveCloudCb({message:'fail',code:-1,key:'" + key + "'})");
                                }
                            });
                            return null;
                        }
                        // Modify snapshot
                        snapshot.getSnapshotContents().writeBytes(data.getBytes());
                        // Create the change operation
                        SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
                                .build();
                        // Commit the operation
                        Games.getSnapshotsClient(context, mAccount).commitAndClose(snapshot, metadataChange)
                                .addOnSuccessListener(context, new OnSuccessListener<SnapshotMetadata>() {
                                    // Listeners tied to the activity are removed when it stops, so
                                    // a commit that completes after that sends no callback to the
                                    // script.
                                    @Override
                                    public void onSuccess(SnapshotMetadata snapshotMetadata) {
                                        // Code 0 with message success is reported only after the
                                        // commit has finished.
                                        context.runOnGLThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Cocos2dxJavascriptJavaBridge.evalString("DataStore.saveCloudCb({message:'success',code:0,key:'" + key + "'})");
                                            }
                                        });
                                    }
                                })
                                .addOnFailureListener(context, new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        context.runOnGLThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Cocos2dxJavascriptJavaBridge.evalString("DataStore.saveCloudCb({message:'fail',code:-1,key:'" + key + "'})");
                                            }
                                        });
                                    }
                                });
                        // The continuation's result is never used, because the outcome of the save
                        // is reported only through the commit listeners above.
                        return null;
                    }
                });
    }

    /**
     * Opens the snapshot named by key, creating it if it does not exist, and sends its contents to
     * DataStore.readCloudCb as an escaped string with code 0, or code -1 on failure.
     */
    void readCloud(final String key) {
        SnapshotsClient snapshotsClient = Games.getSnapshotsClient(this.context, this.mAccount);
        snapshotsClient.open(key, true, 3)
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        context.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                Cocos2dxJavascriptJavaBridge.evalString("DataStore.readCloudCb({message:'fail',code:-1,key:'" + key + "'})");
                            }
                        });
                    }
                })
                .continueWith(new Continuation<SnapshotsClient.DataOrConflict<Snapshot>, byte[]>() {
                    @Override
                    public byte[] then(@NonNull Task<SnapshotsClient.DataOrConflict<Snapshot>> task)
                            throws Exception {
                        Snapshot snapshot = task.getResult().getData();
                        if (snapshot == null) {
                            // An unresolved conflict: there is nothing to read, and the read fails
                            return null;
                        }
                        // If readFully throws IOException, the error is logged and the method
                        // falls through to return null, which onComplete reports as a failure.
                        try {
                            return snapshot.getSnapshotContents().readFully();
                        } catch (IOException e) {
                            Log.e("TOP1LOG", "Error while reading Snapshot.", e);
                        } finally {
                            // Runs on both the success and error paths, closing the snapshot
                            // without committing because this is only a read.
                            snapshotsClient.discardAndClose(snapshot);
                        }
                        return null;
                    }
                }).addOnCompleteListener(new OnCompleteListener<byte[]>() {
            @Override
            public void onComplete(@NonNull Task<byte[]> task) {
                if (!task.isSuccessful()) {
                    // The snapshot could not be opened: the failure listener has reported it.
                    return;
                }
                // A null value means there was a conflict or the read failed, and it takes the
                // failure branch.
                byte[] data = task.getResult();
                if (data != null) {
                    // The script string is built here so the Runnable only evaluates it; stored
                    // text it's becomes
                    // DataStore.readCloudCb({data:'it\'s',message:'success',code:0,key:'k'}) for
                    // key k.
                    final String exec = "DataStore.readCloudCb({data:'" + escapeJs(new String(data)) + "',message:'success',code:0,key:'" + key + "'})";
                    context.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            Cocos2dxJavascriptJavaBridge.evalString(exec);
                        }
                    });
                } else {
                    context.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            Cocos2dxJavascriptJavaBridge.evalString("DataStore.readCloudCb({message:'fail',code:-1,key:'" + key + "'})");
                        }
                    });
                }
            }
        });
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal
    private static String escapeJs(String value) {
        // Backslashes must be doubled first: escaping the quote first would turn ' into \' and
        // then into \\', which ends the literal early.
        return value.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }
}
