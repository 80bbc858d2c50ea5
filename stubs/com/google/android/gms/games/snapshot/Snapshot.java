/* Stand-in for a Play Games saved game (see com.google.android.gms.games.Games). */
package com.google.android.gms.games.snapshot;

import java.io.File;

/**
 * This is a class backed by a device file, whereas in Play Games Snapshot is an interface with no
 * file.
 */
public class Snapshot {

    private final File file;
    private final SnapshotContents contents;

    public Snapshot(File file) {
        this.file = file;
        contents = new SnapshotContents(file);
    }

    public File getFile() {
        return file;
    }

    public SnapshotContents getSnapshotContents() {
        return contents;
    }
}
