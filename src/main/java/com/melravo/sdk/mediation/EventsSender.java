/*
 * Collects analytics events in memory and sends them in two stages, each run by its own background
 * timer. Callers enqueue events, which get common attributes stamped on. Every 5 seconds the queue
 * is drained into one JSON array and written as a pe_ file in app storage. Every 8 seconds each
 * pe_ file is read, posted and deleted, so a batch outlives a failed post or a lost connection.
 * init must supply a Context before the timers first run.
 */
package com.melravo.sdk.mediation;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.WorkerThread;

import com.google.gson.Gson;
import com.melravo.sdk.common.CustomServer;
import com.melravo.sdk.common.Environment;
import com.melravo.sdk.common.ErrorReporter;
import com.melravo.sdk.common.Features;
import com.melravo.sdk.common.Hashing;
import com.melravo.sdk.common.Logger;
import com.melravo.sdk.common.Proguard$Keep;
import com.melravo.sdk.common.SdkInitializer;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

public class EventsSender {

    public enum EventContext implements Proguard$Keep {
        PLACEMENT("P"), SHARED_AD_UNIT("S"), AD_NETWORK("N");

        private final String shortId;

        EventContext(String shortId) {
            this.shortId = shortId;
        }

        public String getShortId() {
            return shortId;
        }
    }

    private static final EventsSender instance = new EventsSender();

    /**
     * Fixed at class load from Environment.isProduction; when a custom server is enabled,
     * postToServer keeps only this URL's path.
     */
    private static final String eventsUrl = Environment.isProduction ?
            "https://events.example/client-event-stream/non-authenticated/events" :
            "https://events-preprod.example/client-event-stream/non-authenticated/events";

    private Gson gson;
    BlockingQueue<Event> eventQueue;
    private Timer flushTimer;
    private Timer pendingTimer;
    /**
     * Stores the application context rather than the passed context, and both runnables read it
     * from timer threads.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context appContext;

    public static EventsSender getInstance() {
        return instance;
    }

    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    private EventsSender() {
        gson = new Gson();
        eventQueue = new LinkedBlockingDeque<>();
        flushTimer = new Timer();
        pendingTimer = new Timer();
        // Each Timer runs on its own thread, so flushing and sending run apart; an unchecked
        // exception escaping a task ends that Timer for good.
        flushTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                flushRunnable.run();
            }
        }, new Date(System.currentTimeMillis() + 5000), 5000);
        pendingTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                sendPendingRunnable.run();
            }
        }, new Date(System.currentTimeMillis() + 8000), 8000);
    }

    /**
     * The batch is written under a pam_temp_ name and only then renamed to pe_, so the send pass,
     * which lists only pe_ files, does not pick up a half-written batch.
     */
    void writePendingFile(Context context, String data) throws IOException {
        long now = System.currentTimeMillis();
        File tempFile = new File(context.getFilesDir(), "pam_temp_" + now);
        File pendingFile = new File(context.getFilesDir(), "pe_" + now);
        Hashing.writeToFile(tempFile.getAbsolutePath(), data);
        Hashing.rename(tempFile, pendingFile);
    }

    /**
     * These four keys are set after the event's own attributes, so they override any key of the
     * same name; the user id is added later, at flush time.
     */
    public void enqueue(Event event) {
        event.putAttribute("v", 1);
        event.putAttribute("ts", System.currentTimeMillis());
        event.putAttribute("event_category", "marketing_pam");
        event.putAttribute("pi", Pam.getAppId());

        eventQueue.offer(event);
    }

    /**
     * Reads args as alternating key and value: ("rn", "gold", "ra", "5") gives {rn=gold, ra=5},
     * and a null array gives an empty map. An odd count throws ArrayIndexOutOfBoundsException, and
     * a non-String key throws ClassCastException.
     */
    private static Map<String, Object> toEventMap(Object[] args) {
        if (args == null) {
            return new HashMap<>();
        }

        int length = args.length;
        Map<String, Object> result = new HashMap<>(length / 2);
        for (int i = 0; i < length; i += 2) {
            result.put((String) args[i], args[i + 1]);
        }
        return result;
    }

    private Runnable sendPendingRunnable = new Runnable() {
        @Override
        public void run() {

            File fileToSend;

            byte[] buffer = new byte[512];

            File[] pendingEventFiles = appContext.getFilesDir().listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.getName().startsWith("pe_");
                }
            });

            if (pendingEventFiles.length <= 0 || !NetworkUtils.isConnected(appContext)) {
                return;
            }

            for (File pendingEventFile : pendingEventFiles) {
                try {
                    // Connectivity is checked again before each file, so a pass stops once the
                    // network drops and the remaining files wait for the next pass.
                    if (!NetworkUtils.isConnected(appContext)) {
                        break;
                    }
                    fileToSend = pendingEventFile;
                    String path = fileToSend.getAbsolutePath();

                    String data = Hashing.readFile(path, buffer);
                    // Accepts only text shaped like the array the flush writes; any other file is
                    // reported and left in place.
                    if (data.startsWith("[") && data.endsWith("]")) {
                        postToServer(data);
                        // Reached only if postToServer did not throw, so a file whose post failed
                        // with an IOException is kept and retried 8 seconds later.
                        Hashing.delete(path);
                    } else {
                        ErrorReporter.getInstance().report("Corrupt PE file found");
                    }

                } catch (IOException ex) {
                    Logger.error("Failed sending events. ", ex);
                }
            }
        }
    };

    private Runnable flushRunnable = new Runnable() {
        @Override
        public void run() {

            // Read once per flush, so every event in the batch gets the same u value.
            String userId = SdkInitializer.getUserId();

            List<Event> eventsToSend = new ArrayList<>();
            while (true) {
                Event event = eventQueue.poll();
                if (event == null) {
                    break;
                } else {
                    eventsToSend.add(event);
                }
            }

            if (eventsToSend.isEmpty()) {
                return;
            }

            StringBuilder eventsArray = new StringBuilder("[");
            for (Event currEvent : eventsToSend) {
                currEvent.putAttribute("u", userId);
                eventsArray.append(gson.toJson(currEvent.attributes));
                eventsArray.append(",");
            }

            // The list is non-empty here, so a trailing comma always exists; two events give
            // [{...},{...}].
            eventsArray.setLength(eventsArray.length() - 1); //removes the last comma
            eventsArray.append("]");

            try {
                writePendingFile(appContext, eventsArray.toString());
            } catch (IOException e) {
                // The drained events have already left the queue, so when the write fails this
                // batch is reported and not requeued.
                ErrorReporter.getInstance().report(e);
            }
        }
    };

    @WorkerThread
    private void postToServer(String data) throws IOException {
        // When sending is disabled, this returns normally, so the caller still deletes the file.
        if (!Features.isEventSendingEnabled()) {
            return;
        }

        // Create URL
        URL endpoint;
        HttpURLConnection urlConnection = null;
        try {
            endpoint = new URL(CustomServer.isEnabled() ? CustomServer.getUrl() + new URL(eventsUrl).getPath() : eventsUrl);
            urlConnection = (HttpURLConnection) endpoint.openConnection();
            urlConnection.setConnectTimeout(60000);
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setDoOutput(true);
            // The length counts UTF-8 bytes, not chars, to match what the UTF-8 writer sends; é is
            // one char but two bytes.
            urlConnection.setFixedLengthStreamingMode(data.getBytes(StandardCharsets.UTF_8).length);
            BufferedOutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
            writer.write(data);
            writer.flush();

            writer.close();

            int responseCode = urlConnection.getResponseCode(); // This also blocks until complete
            // HttpURLConnection throws from getInputStream for codes of 400 and up, so those reach
            // the caller as an IOException and the file is kept; other non-200 codes are only
            // logged.
            urlConnection.getInputStream().close();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Logger.error("ERROR posting to server, got code: " + responseCode);
            }
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    public static class Event {

        private HashMap<String, Object> attributes;

        /**
         * Later puts win: args can override en, and extra overrides both.
         */
        public Event(String eventName, Map<String, Object> extra, Object... args) {
            attributes = new HashMap<>();
            putAttribute("en", eventName);
            attributes.putAll(toEventMap(args));
            attributes.putAll(extra);
        }

        public Event(String eventName, Object... args) {
            attributes = new HashMap<>();
            putAttribute("en", eventName);
            attributes.putAll(toEventMap(args));
        }

        private void putAttribute(String key, Object value) {
            attributes.put(key, value);
        }
    }
}
