// Stand-in for Simple Facebook's Profile: id, name and picture URL of an account.
package com.sromku.simple.fb.entities;

import java.util.HashSet;
import java.util.Set;

public final class Profile {
    private final String id;
    private final String name;
    private final String picture;

    public Profile(String id, String name, String picture) {
        this.id = id;
        this.name = name;
        this.picture = picture;
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public String getPicture() { return picture; }

    /** The profile fields to ask for. */
    public static final class Properties {
        public static final String ID = "id";
        public static final String NAME = "name";
        public static final String PICTURE = "picture";

        private final Set<String> names;

        private Properties(Set<String> names) { this.names = names; }
        public boolean contains(String property) { return names.contains(property); }

        public static final class Builder {
            private final Set<String> names = new HashSet<>();

            public Builder add(String property) { names.add(property); return this; }
            public Properties build() { return new Properties(new HashSet<>(names)); }
        }
    }
}
