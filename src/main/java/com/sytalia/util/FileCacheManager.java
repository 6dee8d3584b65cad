/*
 * Keeps one manager per base directory, each with a subfolder of downloaded material files. A file
 * is named from its URL, so a URL already downloaded is served from the folder without the
 * network. A download is written to a ".part" file and renamed when complete. cleanUp removes
 * files by age.
 */
package com.sytalia.util;

import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.FileSystemException;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads the ads' material files (pages, videos) into one cache folder and keeps them.
 * A storage failure is a FileSystemException; any other IOException is the network's.
 */
public class FileCacheManager {
    /** Materials older than this are stale. */
    static final long MAX_AGE_MS = 24 * 60 * 60 * 1000L;
    /**
     * Keyed by the directory string, so two spellings of one path give two managers.
     */
    private static final Map<String, FileCacheManager> instances = new HashMap<>();
    private final File folder;

    private FileCacheManager(String dir) {
        folder = new File(dir, "sytalia_cache");
    }

    public static synchronized FileCacheManager getInstance(String dir) {
        FileCacheManager manager = instances.get(dir);
        if (manager == null) {
            manager = new FileCacheManager(dir);
            instances.put(dir, manager);
        }
        return manager;
    }

    /** Blocking: the local path of the material, downloaded unless it is already kept. */
    public synchronized String download(String url) throws IOException {
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new FileSystemException(folder.getPath(), null, "cannot create the cache folder");
        }
        // The name is the URL's hash in hex plus its last path segment, so ".../v.mp4" keeps its
        // extension as "<hash>_v.mp4".
        String name = Integer.toHexString(url.hashCode()) + "_" + Uri.parse(url).getLastPathSegment();
        File file = new File(folder, name);
        // A kept file is returned whatever its age; only cleanUp removes old ones.
        if (file.isFile()) {
            return file.getPath();
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        // Connect gives up after 10 seconds; each read waits up to 20 seconds.
        connection.setReadTimeout(20000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            File part = new File(folder, name + ".part");
            try (InputStream in = connection.getInputStream()) {
                OutputStream out;
                try {
                    out = new FileOutputStream(part);
                } catch (IOException e) {
                    // A failure to open the part file is a storage fault, so it is rethrown as
                    // FileSystemException.
                    throw new FileSystemException(part.getPath(), null, e.getMessage());
                }
                try (OutputStream o = out) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        o.write(buffer, 0, n);
                    }
                }
            }
            // Renaming only after the whole body is written means the isFile check above never
            // sees a partial file.
            if (!part.renameTo(file)) {
                throw new FileSystemException(file.getPath(), null, "cannot keep the material");
            }
            return file.getPath();
        } finally {
            connection.disconnect();
        }
    }

    /** Deletes the materials that are older than MAX_AGE_MS. */
    public void cleanUp() {
        // Null when the folder is missing, and then nothing is deleted.
        File[] files = folder.listFiles();
        long now = System.currentTimeMillis();
        for (int i = 0; files != null && i < files.length; i++) {
            // MAX_AGE_MS is 86,400,000 ms. Leftover ".part" files are deleted by the same age
            // rule.
            if (now - files[i].lastModified() > MAX_AGE_MS) {
                files[i].delete();
            }
        }
    }
}
