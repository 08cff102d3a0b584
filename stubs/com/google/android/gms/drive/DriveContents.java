// Stand-in for Google Drive's DriveContents: new contents write to a temporary file; opened
// contents read a stored file.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class DriveContents {
    private final File file;
    private final OutputStream out;
    private final InputStream in;

    DriveContents(File file, OutputStream out, InputStream in) {
        this.file = file;
        this.out = out;
        this.in = in;
    }

    public OutputStream getOutputStream() {
        if (out == null) {
            throw new IllegalStateException("contents were opened read-only");
        }
        return out;
    }

    public InputStream getInputStream() {
        if (in == null) {
            throw new IllegalStateException("new contents have nothing to read");
        }
        return in;
    }

    /** Closes the contents; new contents that were never stored are deleted. */
    public void discard(GoogleApiClient client) {
        try {
            (out != null ? out : in).close();
        } catch (IOException ignored) {
            // being discarded anyway
        }
        if (out != null) {
            file.delete();
        }
    }

    long size() { return file.length(); }

    /** Closes new contents and hands over the file that holds them. */
    File commit() throws IOException {
        if (out == null) {
            throw new IOException("contents were opened read-only");
        }
        out.close();
        return file;
    }
}
