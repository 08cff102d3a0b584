// Stand-in for Google Play services' InstanceID: hands out a push token made once per app install
// (a random UUID kept in <filesDir>/instance-id) and the same token afterwards.
package com.google.android.gms.iid;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

public final class InstanceID {
    private final File tokenFile;

    private InstanceID(File tokenFile) { this.tokenFile = tokenFile; }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(new File(context.getFilesDir(), "instance-id"));
    }

    /** One token per install, whatever the entity and scope. */
    public String getToken(String authorizedEntity, String scope) throws IOException {
        synchronized (InstanceID.class) {
            if (tokenFile.isFile()) {
                String token = new String(Files.readAllBytes(tokenFile.toPath()), StandardCharsets.UTF_8).trim();
                if (!token.isEmpty()) {
                    return token;
                }
            }
            tokenFile.getParentFile().mkdirs();
            String token = UUID.randomUUID().toString();
            Files.write(tokenFile.toPath(), token.getBytes(StandardCharsets.UTF_8));
            return token;
        }
    }
}
