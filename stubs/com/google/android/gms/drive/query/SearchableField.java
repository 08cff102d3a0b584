// Stand-in for Google Drive's SearchableField: the metadata fields a query can filter on.
package com.google.android.gms.drive.query;

public final class SearchableField {
    public static final SearchableField TITLE = new SearchableField("title");

    final String key;

    private SearchableField(String key) { this.key = key; }
}
