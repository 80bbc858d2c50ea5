/*
 * Stand-in for Play Games saved games (see Games): open (create when asked), then commitAndClose
 * writes the contents to this device, or discardAndClose drops them. Opening without a signed-in
 * account fails.
 */
package com.google.android.gms.games;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class SnapshotsClient {

    private final Context context;
    private final GoogleSignInAccount account;

    SnapshotsClient(Context context, GoogleSignInAccount account) {
        this.context = context;
        this.account = account;
    }

    public static class DataOrConflict<T> {
        private final T data;

        DataOrConflict(T data) {
            this.data = data;
        }

        public T getData() {
            return data;
        }
    }

    /**
     * The conflict policy is ignored, and the answer is always data and never a conflict, whereas
     * Play Games can answer a conflict.
     */
    public Task<DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound, int conflictPolicy) {
        if (account == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        }
        File file = new File(context.getFilesDir(), "snapshots/" + account.getId() + "/" + name);
        if (!file.exists() && !createIfNotFound) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.ERROR, "no snapshot " + name)));
        }
        return Tasks.forResult(new DataOrConflict<>(new Snapshot(file)));
    }

    /**
     * The metadata change is ignored here, and the metadata answered is empty.
     */
    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change) {
        try {
            File file = snapshot.getFile();
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), snapshot.getSnapshotContents().readFully());
            return Tasks.forResult(new SnapshotMetadata());
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Void> discardAndClose(Snapshot snapshot) {
        return Tasks.forResult(null);
    }
}
