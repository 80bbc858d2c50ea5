/* Stand-in for a saved game's metadata change (see com.google.android.gms.games.Games). */
package com.google.android.gms.games.snapshot;

public class SnapshotMetadataChange {

    public static final class Builder {
        public SnapshotMetadataChange build() {
            return new SnapshotMetadataChange();
        }
    }
}
