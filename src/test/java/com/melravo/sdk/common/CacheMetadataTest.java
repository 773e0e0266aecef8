/*
 * Round-trips CacheMetadata through a file in a temporary folder. A writer instance sets the
 * expiry and ETag and saves; a fresh instance at the same path then loads them back. A file with
 * no expiry line must fail to load.
 */
package com.melravo.sdk.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;

public class CacheMetadataTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void savedExpiryAndEtagLoadBack() throws IOException {
        String path = new File(folder.getRoot(), "meta").getPath();
        CacheMetadata saved = new CacheMetadata(path);
        // An expiry a minute ahead keeps isExpired false for the check below, even on a slow run.
        long expiry = System.currentTimeMillis() + 60000;
        saved.setExpiryTime(expiry);
        // The quotes belong to the ETag value and must survive saving and loading unchanged.
        saved.setEtag("\"abc\"");
        saved.save();

        CacheMetadata loaded = new CacheMetadata(path);
        loaded.load();
        assertEquals(expiry, loaded.getExpiryTime());
        assertEquals("\"abc\"", loaded.getEtag());
        assertTrue(loaded.hasEtag());
        assertFalse(loaded.isExpired());
    }

    @Test
    public void expiresAtItsExpiryTimeAndWithoutEtagHasNone() throws IOException {
        String path = new File(folder.getRoot(), "meta").getPath();
        CacheMetadata saved = new CacheMetadata(path);
        // An expiry of exactly now must read as expired after loading, so the expiry instant
        // itself counts as expired.
        saved.setExpiryTime(System.currentTimeMillis());
        saved.save();

        CacheMetadata loaded = new CacheMetadata(path);
        loaded.load();
        assertTrue(loaded.isExpired());
        // No ETag was set before saving, so none may appear after loading.
        assertFalse(loaded.hasEtag());
    }

    @Test(expected = IOException.class)
    public void fileWithoutExpiryIsInvalid() throws IOException {
        File file = folder.newFile("meta");
        // The file holds an etag line but no expiry, which load must reject with IOException.
        Hashing.writeString(file.getPath(), "etag=x\n");
        new CacheMetadata(file.getPath()).load();
    }
}
