// Part of the Drive stand-in: the folder that holds the "Drive" files, the system property
// drive.dir (default <java.io.tmpdir>/drive-standin). Each file is <id>.bin (its bytes) plus
// <id>.meta (a properties file with title, mimeType and created millis), <id> a random UUID.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.query.Query;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

final class LocalDrive {
    static final Status SUCCESS = new Status(Status.SUCCESS);
    static final Status FAILURE = new Status(Status.ERROR);

    private LocalDrive() {}

    static void checkConnected(GoogleApiClient client) throws IOException {
        if (client == null || !client.hasConnectedApi(Drive.API)) {
            throw new IOException("client is not connected to Drive.API");
        }
    }

    static File dir() throws IOException {
        File dir = new File(System.getProperty("drive.dir",
                new File(System.getProperty("java.io.tmpdir"), "drive-standin").getPath()));
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        return dir;
    }

    /** New contents write to a temporary file in the folder until createFile stores them. */
    static DriveContents newContents() throws IOException {
        File temp = File.createTempFile("new-", ".part", dir());
        return new DriveContents(temp, new FileOutputStream(temp), null);
    }

    static DriveContents openContents(String resourceId) throws IOException {
        File data = dataFile(resourceId);
        return new DriveContents(data, null, new FileInputStream(data));
    }

    static void store(MetadataChangeSet changes, DriveContents contents) throws IOException {
        File written = contents.commit();
        String id = UUID.randomUUID().toString();
        Files.move(written.toPath(), new File(dir(), id + ".bin").toPath(), StandardCopyOption.REPLACE_EXISTING);
        Properties meta = new Properties();
        meta.setProperty("title", changes.title == null ? "Untitled" : changes.title);
        if (changes.mimeType != null) {
            meta.setProperty("mimeType", changes.mimeType);
        }
        meta.setProperty("created", Long.toString(System.currentTimeMillis()));
        // Written last: a file counts as stored once its .meta exists.
        try (OutputStream out = new FileOutputStream(new File(dir(), id + ".meta"))) {
            meta.store(out, null);
        }
    }

    static List<Metadata> find(Query query) throws IOException {
        List<Metadata> found = new ArrayList<>();
        File[] metaFiles = dir().listFiles((d, name) -> name.endsWith(".meta"));
        for (File metaFile : metaFiles == null ? new File[0] : metaFiles) {
            Properties meta = new Properties();
            try (InputStream in = new FileInputStream(metaFile)) {
                meta.load(in);
            }
            if (query.matches(meta)) {
                String id = metaFile.getName().substring(0, metaFile.getName().length() - ".meta".length());
                found.add(new Metadata(new DriveId(id), new Date(Long.parseLong(meta.getProperty("created", "0")))));
            }
        }
        return found;
    }

    /** The bytes of a stored file; resource ids that could leave the folder are refused. */
    static File dataFile(String resourceId) throws IOException {
        if (resourceId != null && resourceId.matches("[A-Za-z0-9-]+")
                && new File(dir(), resourceId + ".meta").isFile() && new File(dir(), resourceId + ".bin").isFile()) {
            return new File(dir(), resourceId + ".bin");
        }
        throw new FileNotFoundException("no Drive file " + resourceId);
    }
}
