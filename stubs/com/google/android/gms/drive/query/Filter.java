// Stand-in for Google Drive's query Filter: one field must equal one value.
package com.google.android.gms.drive.query;

import java.util.Properties;

public final class Filter {
    private final SearchableField field;
    private final String value;

    Filter(SearchableField field, String value) { this.field = field; this.value = value; }
    boolean matches(Properties metadata) { return value != null && value.equals(metadata.getProperty(field.key)); }
}
