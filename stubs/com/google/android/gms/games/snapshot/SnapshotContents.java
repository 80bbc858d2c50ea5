/*
 * Stand-in for a saved game's contents (see com.google.android.gms.games.Games): what is on the
 * device until written, then what was written.
 */
package com.google.android.gms.games.snapshot;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class SnapshotContents {

    private final File file;
    private byte[] written;

    SnapshotContents(File file) {
        this.file = file;
    }

    public boolean writeBytes(byte[] content) {
        written = content.clone();
        return true;
    }

    public byte[] readFully() throws IOException {
        if (written != null) {
            return written.clone();
        }
        return file.exists() ? Files.readAllBytes(file.toPath()) : new byte[0];
    }
}
