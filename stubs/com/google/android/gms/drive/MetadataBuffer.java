// Stand-in for Google Drive's MetadataBuffer: the matches of a query, until release() empties it.
package com.google.android.gms.drive;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class MetadataBuffer implements Iterable<Metadata> {
    private final List<Metadata> items;

    MetadataBuffer(List<Metadata> items) { this.items = new ArrayList<>(items); }
    public int getCount() { return items.size(); }
    @Override public Iterator<Metadata> iterator() { return items.iterator(); }
    public void release() { items.clear(); }
}
