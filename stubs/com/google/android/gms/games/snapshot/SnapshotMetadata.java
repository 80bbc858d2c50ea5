/* Stand-in for a saved game's metadata (see com.google.android.gms.games.Games). */
package com.google.android.gms.games.snapshot;

public class SnapshotMetadata {
}
