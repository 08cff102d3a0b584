// Stand-in for Simple Facebook's Feed: a post to publish (name, description, picture, link).
package com.sromku.simple.fb.entities;

public final class Feed {
    private final String text;

    private Feed(Builder b) {
        text = "Feed{name=" + b.name + ", description=" + b.description + ", picture=" + b.picture + ", link=" + b.link + "}";
    }

    @Override public String toString() { return text; }

    public static final class Builder {
        private String name;
        private String description;
        private String picture;
        private String link;

        public Builder setName(String name) { this.name = name; return this; }
        public Builder setDescription(String description) { this.description = description; return this; }
        public Builder setPicture(String picture) { this.picture = picture; return this; }
        public Builder setLink(String link) { this.link = link; return this; }
        public Feed build() { return new Feed(this); }
    }
}
