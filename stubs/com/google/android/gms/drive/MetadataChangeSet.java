// Stand-in for Google Drive's MetadataChangeSet: the title and MIME type of a file to create.
package com.google.android.gms.drive;

public final class MetadataChangeSet {
    final String title;
    final String mimeType;

    private MetadataChangeSet(Builder builder) { title = builder.title; mimeType = builder.mimeType; }

    public static final class Builder {
        private String title;
        private String mimeType;

        public Builder setTitle(String title) { this.title = title; return this; }
        public Builder setMimeType(String mimeType) { this.mimeType = mimeType; return this; }
        public MetadataChangeSet build() { return new MetadataChangeSet(this); }
    }
}
