// Stand-in for Simple Facebook's SimpleFacebookConfiguration: app id, namespace and permissions.
package com.sromku.simple.fb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class SimpleFacebookConfiguration {
    final String appId;
    final String namespace;
    final List<Permission> permissions;

    private SimpleFacebookConfiguration(Builder builder) {
        appId = builder.appId;
        namespace = builder.namespace;
        permissions = new ArrayList<>(builder.permissions);
    }

    public static final class Builder {
        private String appId;
        private String namespace;
        private List<Permission> permissions = new ArrayList<>();

        public Builder setAppId(String appId) { this.appId = appId; return this; }
        public Builder setNamespace(String namespace) { this.namespace = namespace; return this; }
        public Builder setPermissions(Permission[] permissions) { this.permissions = Arrays.asList(permissions); return this; }
        public SimpleFacebookConfiguration build() { return new SimpleFacebookConfiguration(this); }
    }
}
