/*
 * Fetches mediation instructions from the server through an HttpCacheFetcher and parses them with
 * Gson. The fetcher is built on a background thread in the constructor, and fetchInstructions,
 * which must run off the main thread, waits on a latch until it exists. A single X-piq-country
 * value on a network response is saved as the user's country code. Debug settings force a cache
 * clear before each fetch, and a JSON syntax error clears the cache before an
 * InstructionsParseException is thrown.
 */
package com.melravo.sdk.mediation;

import android.content.Context;

import androidx.annotation.WorkerThread;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.melravo.sdk.SdkPreferences;
import com.melravo.sdk.common.DebugSettings;
import com.melravo.sdk.common.Hashing;
import com.melravo.sdk.common.MainThread;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import lombok.SneakyThrows;

class MediationInstructionsLoader {

    private HttpCacheFetcher cache;
    private CountDownLatch cacheReady = new CountDownLatch(1);
    private final SdkPreferences userStore;

    MediationInstructionsLoader(final Context context) {
        this.userStore = SdkPreferences.getInstance(context);
        // The query values are read once here, so a change to the server URL or app version takes
        // effect only in a new loader.
        final String url = String.format("%s/mi?appId=%s&mivc=%s&avc=%s&pid=%s&p=android",
                ServerUrlStore.getInstance().getServerUrl(context), Pam.getAppId(),
                "8", MainThread.getAppVersionCode(context), MainThread.getPackageName(context));

        new Thread(new Runnable() {
            @Override
            public void run() {
                String cacheDir = Hashing.joinPath(context.getCacheDir().getAbsolutePath(), "/pam/mediation_instructions/");
                // The cache files sit under the app's cache directory, with a 1024 KB body buffer.
                cache = new HttpCacheFetcher(url, cacheDir, 1024);
                cacheReady.countDown();
            }
        }).start();
    }


    @SneakyThrows
    @WorkerThread
    MediationInstructions fetchInstructions() throws IOException, InstructionsParseException {
        try {
            cacheReady.await();
        }catch(InterruptedException e) {
            // Interruption becomes an IOException, so callers handle it like a failed fetch.
            throw new IOException(e);
        }
        if (DebugSettings.isDebug() || Pam.isDebugReloadMediationInstructions()) {
            cache.clearCache();
        }
        HttpCacheFetcher.CachedResponse response = cache.fetch();

        if (response.hasHeaders()) {
            List<String> header = response.getHeader("X-piq-country");
            // Headers exist only on network responses; zero or several country values are ignored.
            if ((header != null) && (header.size() == 1)) {
                String country = header.get(0);
                userStore.setUserCountryCode(country);
                this.userStore.savePreferences();
            }
        }

        String responseString = response.getBody();
        MediationInstructions fromJson;
        Gson gson = new Gson();
        try {
            fromJson = gson.fromJson(responseString, MediationInstructions.class);
        } catch (Throwable t) {

            boolean jsonSyntaxError = t instanceof JsonSyntaxException;
            if (jsonSyntaxError) {
                clearCache();
            }

            throw new InstructionsParseException("Failed deserializing mediation instructions. ", responseString, t, jsonSyntaxError);
        }

        return fromJson;
    }



    void clearCache() {
        cache.clearCache();
    }
}
