/*
 * Runs HttpCacheFetcher against a local MediationServer that serves a temp file with a chosen
 * max-age. The tests cover three paths: a fresh cached entry answers from disk with no request; an
 * expired one is revalidated with its ETag; and a failed request falls back to the expired entry,
 * or throws IOException when nothing is cached. hasHeaders tells whether the answer came over the
 * network.
 */
package com.melravo.sdk.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melravo.server.MediationServer;
import com.melravo.sdk.common.Hashing;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class HttpCacheFetcherTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MediationServer server;

    private String serve(String body, int maxAgeSeconds) throws IOException {
        File file = folder.newFile();
        Hashing.writeToFile(file.getPath(), body);
        server = new MediationServer(file, "app", "DE", maxAgeSeconds);
        return server.start() + "/mi?appId=app";
    }

    @After
    public void stopServer() {
        // Runs after every test, including those that already stopped the server themselves.
        server.stop();
    }

    @Test
    public void freshEntryIsServedFromDiskWithoutRequest() throws IOException {
        String url = serve("{\"miVersion\":\"8\"}", 600);
        HttpCacheFetcher fetcher = new HttpCacheFetcher(url, folder.getRoot().getPath() + "/cache", 1024);

        HttpCacheFetcher.CachedResponse first = fetcher.fetch();
        assertTrue(first.hasHeaders());
        // A network answer carries the headers, including the country the server was started with.
        assertEquals("DE", first.getHeader("X-piq-country").get(0));

        server.stop();
        // With the server down, the entry with a 600-second max-age still answers, and the missing
        // headers show no request was made.
        HttpCacheFetcher.CachedResponse second = fetcher.fetch();
        assertFalse(second.hasHeaders());
        assertEquals("{\"miVersion\":\"8\"}", second.getBody());
    }

    @Test
    public void expiredEntryIsRevalidatedWithItsEtag() throws IOException {
        // A max-age of 0 makes the entry expire at once, so the next fetch must go to the server.
        String url = serve("{\"miVersion\":\"8\"}", 0);
        String cacheDir = folder.getRoot().getPath() + "/cache";
        HttpCacheFetcher fetcher = new HttpCacheFetcher(url, cacheDir, 1024);
        fetcher.fetch();
        // Only a 304 answer reuses the cached body, so a changed copy on disk shows which came.
        Hashing.writeString(Hashing.joinPath(cacheDir, "F" + Integer.toHexString(url.hashCode())), "cached");

        HttpCacheFetcher.CachedResponse revalidated = fetcher.fetch();
        assertTrue(revalidated.hasHeaders());
        // Headers are present yet the body is the overwritten "cached", so the answer was a 304
        // and the body came from disk.
        assertEquals("cached", revalidated.getBody());
    }

    @Test
    public void failedRequestServesTheExpiredEntryAndFailsWithoutOne() throws IOException {
        String url = serve("{\"miVersion\":\"8\"}", 0);
        HttpCacheFetcher fetcher = new HttpCacheFetcher(url, folder.getRoot().getPath() + "/cache", 1024);
        fetcher.fetch();
        server.stop();

        // Expired and unreachable: the stale body is still returned, without headers.
        HttpCacheFetcher.CachedResponse fallback = fetcher.fetch();
        assertFalse(fallback.hasHeaders());
        assertEquals("{\"miVersion\":\"8\"}", fallback.getBody());

        // With the cache cleared there is nothing to fall back on, so the next fetch must fail.
        fetcher.clearCache();
        try {
            fetcher.fetch();
            fail("no cache and no server must fail");
        } catch (Exception e) {
            // fail() throws AssertionError, not an Exception, so this catch cannot swallow it.
            assertTrue(e instanceof IOException);
        }
    }
}
