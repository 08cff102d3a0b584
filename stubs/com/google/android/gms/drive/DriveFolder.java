// Stand-in for Google Drive's DriveFolder: the root folder, where createFile stores contents.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.IOException;

public final class DriveFolder {
    DriveFolder() {}

    /** Stores the contents under the change set's title; the same contents cannot be stored twice. */
    public PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changes,
            DriveContents contents) {
        try {
            LocalDrive.checkConnected(client);
            LocalDrive.store(changes, contents);
            return new PendingResult<>(new DriveFileResult(LocalDrive.SUCCESS));
        } catch (IOException e) {
            return new PendingResult<>(new DriveFileResult(LocalDrive.FAILURE));
        }
    }

    public static final class DriveFileResult implements Result {
        private final Status status;

        DriveFileResult(Status status) { this.status = status; }
        @Override public Status getStatus() { return status; }
    }
}
