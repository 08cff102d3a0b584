// Stand-in for Google Drive's DriveApi: new contents, the root folder, title queries and lookups
// by resource id, on the local folder of LocalDrive. Every call fails (status not success) when
// the client is not connected with Drive.API.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.query.Query;

import java.io.IOException;
import java.util.Collections;

public final class DriveApi {
    private static final DriveFolder ROOT = new DriveFolder();

    DriveApi() {}

    public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
        try {
            LocalDrive.checkConnected(client);
            // Unlike the Drive API, whose result arrives later, the temporary file is created here
            // before the PendingResult is returned.
            return new PendingResult<>(new DriveContentsResult(LocalDrive.SUCCESS, LocalDrive.newContents()));
        } catch (IOException e) {
            return new PendingResult<>(new DriveContentsResult(LocalDrive.FAILURE, null));
        }
    }

    public DriveFolder getRootFolder(GoogleApiClient client) { return ROOT; }

    public PendingResult<MetadataBufferResult> query(GoogleApiClient client, Query query) {
        try {
            LocalDrive.checkConnected(client);
            return new PendingResult<>(new MetadataBufferResult(LocalDrive.SUCCESS,
                    new MetadataBuffer(LocalDrive.find(query))));
        } catch (IOException e) {
            return new PendingResult<>(new MetadataBufferResult(LocalDrive.FAILURE,
                    new MetadataBuffer(Collections.<Metadata>emptyList())));
        }
    }

    /** The result's DriveId is null when no stored file has that resource id. */
    public PendingResult<DriveIdResult> fetchDriveId(GoogleApiClient client, String resourceId) {
        try {
            LocalDrive.checkConnected(client);
            LocalDrive.dataFile(resourceId);
            return new PendingResult<>(new DriveIdResult(LocalDrive.SUCCESS, new DriveId(resourceId)));
        } catch (IOException e) {
            return new PendingResult<>(new DriveIdResult(LocalDrive.FAILURE, null));
        }
    }

    public DriveFile getFile(GoogleApiClient client, DriveId id) { return new DriveFile(id); }

    public static final class DriveContentsResult implements Result {
        private final Status status;
        private final DriveContents contents;

        DriveContentsResult(Status status, DriveContents contents) { this.status = status; this.contents = contents; }
        @Override public Status getStatus() { return status; }
        public DriveContents getDriveContents() { return contents; }
    }

    public static final class MetadataBufferResult implements Result {
        private final Status status;
        private final MetadataBuffer buffer;

        MetadataBufferResult(Status status, MetadataBuffer buffer) { this.status = status; this.buffer = buffer; }
        @Override public Status getStatus() { return status; }
        public MetadataBuffer getMetadataBuffer() { return buffer; }
    }

    public static final class DriveIdResult implements Result {
        private final Status status;
        private final DriveId driveId;

        DriveIdResult(Status status, DriveId driveId) { this.status = status; this.driveId = driveId; }
        @Override public Status getStatus() { return status; }
        public DriveId getDriveId() { return driveId; }
    }
}
