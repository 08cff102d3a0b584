// Stand-in for Google Drive's DriveFile: a stored file that can be opened for reading.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.io.IOException;

public final class DriveFile {
    public static final int MODE_READ_ONLY = 1;

    public interface DownloadProgressListener {
        void onProgress(long bytesDownloaded, long bytesExpected);
    }

    private final DriveId id;

    DriveFile(DriveId id) { this.id = id; }

    /** Only MODE_READ_ONLY is supported; the status fails for other modes or a missing file. */
    public PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, int mode,
            DownloadProgressListener listener) {
        try {
            LocalDrive.checkConnected(client);
            if (mode != MODE_READ_ONLY) {
                throw new IOException("unsupported mode " + mode);
            }
            DriveContents contents = LocalDrive.openContents(id == null ? null : id.getResourceId());
            if (listener != null) {
                listener.onProgress(contents.size(), contents.size());
            }
            return new PendingResult<>(new DriveApi.DriveContentsResult(LocalDrive.SUCCESS, contents));
        } catch (IOException e) {
            return new PendingResult<>(new DriveApi.DriveContentsResult(LocalDrive.FAILURE, null));
        }
    }
}
