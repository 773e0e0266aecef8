/*
 * Fetches one URL through a disk cache made of a body file and a metadata file that holds an
 * expiry time and an ETag. fetch serves the cached body while it has not expired. Otherwise it
 * requests the URL, sending If-None-Match when the expired entry has an ETag, and on 200 or 304
 * rewrites the cache with an expiry taken from max-age. On a network error or any other status it
 * falls back to a body read from the cache, and throws only when there is none. clearCache deletes
 * both files, so the next fetch goes to the network.
 */
package com.melravo.sdk.mediation;

import androidx.annotation.WorkerThread;

import com.melravo.sdk.common.CacheMetadata;
import com.melravo.sdk.common.ConnectionUtils;
import com.melravo.sdk.common.Hashing;
import com.melravo.sdk.common.Logger;
import com.melravo.sdk.common.StringSplitter;
import com.melravo.sdk.common.StringUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

class HttpCacheFetcher {

    private final String url;
    private final String urlHash;
    private final String metaFile;
    private final String bodyFile;
    private final String cacheDir;
    private int maxBodySize;

    HttpCacheFetcher(String url, String cacheDir, int maxBodyInKB) {
        // Size in bytes of the read buffer for a 200 body; 1024 KB gives 1048576.
        this.maxBodySize = maxBodyInKB * 1024;
        this.url = url;
        // String.hashCode is specified by the language, so the same URL maps to the same pair of
        // files across runs; F prefixes the body file, C the metadata.
        this.urlHash = Integer.toHexString(url.hashCode());
        this.bodyFile = Hashing.joinPath(cacheDir, "F" + urlHash);
        this.metaFile = Hashing.joinPath(cacheDir, "C" + urlHash);
        this.cacheDir = cacheDir;
    }

    private void writeCache(HttpURLConnection connection, String body) {
        if ((body == null) || connection == null) {
            return;
        }

        // Made before writing, as the cache directory may not exist yet.
        Hashing.createDirectory(cacheDir, true);
        String etag = connection.getHeaderField("ETag");
        String cacheControl = connection.getHeaderField("Cache-Control");
        if (cacheControl == null) {
            // The custom header is read only when Cache-Control is absent.
            cacheControl = connection.getHeaderField("X-piq-cache-control");
        }
        int maxAgeSeconds = parseMaxAge(cacheControl);

        CacheMetadata cacheInfo = new CacheMetadata(metaFile);

        long currentTimeMillis = System.currentTimeMillis();
        // Computed in long, so a large max-age can't overflow int. Example: max-age=3600 gives now
        // + 3600000 ms; a missing or unparsable max-age gives now, so the entry is already expired
        // on the next fetch and can only be revalidated by ETag.
        long expiryEpochMs = currentTimeMillis + maxAgeSeconds * 1000L;
        cacheInfo.setExpiryTime(expiryEpochMs);
        cacheInfo.setEtag(etag);
        try {
            // Metadata is saved before the body; if either write fails, both files are deleted, so
            // a failed write removes the entry.
            cacheInfo.save();
            if (body != null) {
                Hashing.writeString(bodyFile, body);
            }
        } catch (IOException e) {
            Logger.error("Error writing cache for: " + urlHash, e);
            deleteCache();
        }
    }

    private void deleteCache() {
        Hashing.deleteFiles(new String[]{bodyFile, metaFile});
    }

    /**
     * An entry counts only when both files exist.
     */
    private boolean isCached() {
        return Hashing.exists(bodyFile) && Hashing.exists(metaFile);
    }

    @SneakyThrows
    @WorkerThread
    public CachedResponse fetch() {
        String cachedBody = null;
        CacheMetadata cacheInfo = null;

        // If either file can't be read, the entry is discarded and the request goes out without
        // If-None-Match.
        if (isCached()) {
            try {
                cacheInfo = new CacheMetadata(metaFile);
                cacheInfo.load();
                cachedBody = Hashing.readString(bodyFile);
            } catch(IOException e) {
                Logger.error("Could not read from cache, or cache is invalid. deleting cache.");
                deleteCache();
                cacheInfo = null;
                cachedBody = null;
            }
        }


        String etagValue = null;
        if (cacheInfo != null) {
            // An expired entry keeps cachedBody as a fallback; the ETag is sent only if one was
            // stored.
            if (cacheInfo.isExpired()) {
                if (cacheInfo.hasEtag()) {
                    etagValue = cacheInfo.getEtag();
                }
            }else {
                // A fresh hit is returned with null headers, so hasHeaders is false for it.
                return new CachedResponse(null, cachedBody, HttpURLConnection.HTTP_OK);
            }
        }

        // do the real network request.
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (etagValue != null) {
                connection.setRequestProperty("If-None-Match", etagValue);
            }

            int responseCode = connection.getResponseCode();
            String body;
            if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED || responseCode == HttpURLConnection.HTTP_OK) {

                // A 304 reuses the cached body, and writeCache still refreshes the expiry from the
                // new response's max-age.
                if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                    body = cachedBody;
                }else {
                    // A new buffer of maxBodySize bytes is allocated for each 200 response and
                    // passed to Hashing.readStream with the stream.
                    byte[] buffer = new byte[maxBodySize];
                    body = Hashing.readStream(connection.getInputStream(), buffer);
                }
                writeCache(connection, body);
                return new CachedResponse(connection.getHeaderFields(), body, responseCode);
            } else {
                // Any other status takes the same fallback as a network failure.
                throw new IOException("Got error response: " + responseCode);
            }
        } catch (IOException e) {
            Logger.warn("Error fetching from the network: " + e.getMessage(), e);
            // With no cached body, the error is rethrown wrapped; SneakyThrows lets this checked
            // IOException leave a method with no throws clause.
            if (cachedBody == null) {
                String msg = "Failed fetching from the network, and local cache does not exist. :" + e.getMessage();
                Logger.error("No cached version, Re-throwing the error");
                throw new IOException(msg, e);
            }
            // A stale body is served as 200 with no headers when the network fails.
            return new CachedResponse(null, cachedBody, HttpURLConnection.HTTP_OK);
        } finally {
            // Runs whether the try block returns or throws.
            ConnectionUtils.disconnect(connection);
        }
    }

    public void clearCache() {
        deleteCache();
    }

    /**
     * Returns the integer after the first max-age= directive, or 0 when the header is empty, the
     * directive is missing, or its value is not an int. Example: "no-cache, max-age=600" splits
     * into "no-cache" and "max-age=600", then into "max-age" and "600", giving 600; "max-age="
     * splits into one part and gives 0.
     */
    private int parseMaxAge(String cacheControl) {
        if (StringUtil.isEmpty(cacheControl)) {
            return 0;
        }
        String MAX_AGE_STRING = "max-age=";
        for (String s : StringSplitter.on(",").trimResults().omitEmptyStrings().split(cacheControl)) {
            if (s.startsWith(MAX_AGE_STRING)) {
                List<String> splitted = StringSplitter.on("=").trimResults().omitEmptyStrings().split(s);
                if (splitted.size() != 2) {
                    Logger.info("wrong cache format: " + s);
                    return 0;
                }
                try {
                    return Integer.valueOf(splitted.get(1));
                }catch(NumberFormatException e) {
                    Logger.info("wrong cache format: " + s);
                    return 0;
                }
            }
        }
        return 0;
    }

    /**
     * Headers are null for cache hits and stale fallbacks, and hold the connection's header map
     * for network responses.
     */
    public static class CachedResponse {
        private Map<String,List<String>> headers = new HashMap<>();
        private String body;

        CachedResponse(Map<String,List<String>> headers, String body, int statusCode) {
            this.headers = headers;
            this.body = body;

        }

        /**
         * With no headers an empty list comes back; with headers, an absent name gives null, so
         * callers check both cases.
         */
        List<String> getHeader(String name) {
            if (this.headers == null) {
                return new LinkedList<>();
            }

            return headers.get(name);
        }

        boolean hasHeaders() {
            return headers != null;
        }

        public String getBody() {
            return body;
        }
    }
}
