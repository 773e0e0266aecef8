/*
 * Holds the freshness data for one cached response and persists it to a properties file at a fixed
 * path. The expiry time is in epoch milliseconds, compared against System.currentTimeMillis, and
 * the ETag is optional. save writes both keys, while load reads them back and replaces the
 * in-memory values. A new instance therefore reflects the file only after load.
 */
package com.melravo.sdk.common;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Expiry time and ETag of one cached response, kept in a small properties file.
 */
public class CacheMetadata {
    private final String path;
    /**
     * Zero until set or loaded, so a fresh instance always reports itself expired.
     */
    private long expiryTime;
    private String etag;

    public CacheMetadata(String path) {
        this.path = path;
    }

    public long getExpiryTime() {
        return expiryTime;
    }

    public void setExpiryTime(long expiryTime) {
        this.expiryTime = expiryTime;
    }

    /**
     * An entry whose expiry time is now has expired, so max-age=0 always revalidates.
     */
    public boolean isExpired() {
        return System.currentTimeMillis() >= expiryTime;
    }

    public String getEtag() {
        return etag;
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }

    public boolean hasEtag() {
        return !StringUtil.isEmpty(etag);
    }

    public void save() throws IOException {
        Properties properties = new Properties();
        properties.setProperty("expiry", String.valueOf(expiryTime));
        // Properties rejects null values, so a null ETag is left out, and load later gives null
        // back for it.
        if (etag != null) {
            properties.setProperty("etag", etag);
        }
        // Overwrites any earlier file, and the stream is closed even when store throws.
        try (OutputStream out = new FileOutputStream(path)) {
            properties.store(out, null);
        }
    }

    /**
     * A file without a readable expiry time is invalid and throws.
     */
    public void load() throws IOException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            properties.load(in);
        }
        try {
            // A missing key gives null, which Long.parseLong also rejects with
            // NumberFormatException, so that case becomes the same IOException.
            expiryTime = Long.parseLong(properties.getProperty("expiry"));
        } catch (NumberFormatException e) {
            throw new IOException("Invalid cache metadata: " + path, e);
        }
        // Set to null when the file has no etag, so an ETag from an earlier load never lingers.
        etag = properties.getProperty("etag");
    }

    @Override
    public String toString() {
        return "CacheMetadata{expiryTime=" + expiryTime + ", etag='" + etag + "'}";
    }
}
