// Stand-in for Google Drive's DriveId: names a stored file by its resource id.
package com.google.android.gms.drive;

public final class DriveId {
    private final String resourceId;

    DriveId(String resourceId) { this.resourceId = resourceId; }
    public String getResourceId() { return resourceId; }
}
