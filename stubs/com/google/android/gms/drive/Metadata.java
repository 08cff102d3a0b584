// Stand-in for Google Drive's Metadata: what a query reports about a stored file.
package com.google.android.gms.drive;

import java.util.Date;

public final class Metadata {
    private final DriveId driveId;
    private final Date createdDate;

    Metadata(DriveId driveId, Date createdDate) { this.driveId = driveId; this.createdDate = createdDate; }
    public DriveId getDriveId() { return driveId; }
    public Date getCreatedDate() { return createdDate; }
}
