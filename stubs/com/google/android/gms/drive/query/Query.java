// Stand-in for Google Drive's Query: a file matches when it passes every filter.
package com.google.android.gms.drive.query;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public final class Query {
    private final List<Filter> filters;

    private Query(List<Filter> filters) { this.filters = filters; }

    /** For the Drive stand-in: metadata holds a stored file's fields by name (e.g. "title"). */
    public boolean matches(Properties metadata) {
        for (Filter filter : filters) {
            if (!filter.matches(metadata)) {
                return false;
            }
        }
        return true;
    }

    public static final class Builder {
        private final List<Filter> filters = new ArrayList<>();

        public Builder addFilter(Filter filter) { filters.add(filter); return this; }
        public Query build() { return new Query(new ArrayList<>(filters)); }
    }
}
