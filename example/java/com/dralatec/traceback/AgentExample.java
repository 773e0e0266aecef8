/*
 * Loads CONNECTOR through HostAgent in a Robolectric app and, if initialize() throws, looks
 * through the stack for the connector package's frames. Log output goes to stdout first, so the
 * connector's own logging appears with the result. The test passes on a clean return, or when the
 * innermost connector frame is a decoding or decrypting method.
 */
package com.dralatec.traceback;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Loads the connector through the agent stand-in and prints where initialize() stopped. Its
 * hidden strings stay undecoded, so it is meant to stop at the first one; any other end fails.
 */
@RunWith(RobolectricTestRunner.class)
public class AgentExample {

    private static final String CONNECTOR = "com.dralatec.traceback.integrations.facebook.FacebookConnector";

    @Test
    public void loadConnector() throws Exception {
        ShadowLog.stream = System.out;
        Throwable thrown = new HostAgent().load(RuntimeEnvironment.getApplication(), CONNECTOR);
        if (thrown == null) {
            System.out.println("initialize() returned");
            return;
        }
        // The connector's innermost frame is the decoder; the next of its frames, the caller
        StackTraceElement stop = null;
        StackTraceElement caller = null;
        for (StackTraceElement frame : thrown.getStackTrace()) {
            // Matches the package rather than the class, so any class there counts, for example
            // com.dralatec.traceback.integrations.facebook's CharTea.
            if (frame.getClassName().startsWith(CONNECTOR.substring(0, CONNECTOR.lastIndexOf('.')))) {
                // Stack traces list the innermost frame first, so the first match is where the
                // throw began and the second is its nearest caller in the package.
                if (stop == null) {
                    stop = frame;
                } else if (caller == null) {
                    caller = frame;
                }
            }
        }
        System.out.println("initialize() threw " + thrown);
        System.out.println("  stopped in " + stop + ", called from " + caller);
        // (?i) ignores case, so decodeString and decryptBlock both satisfy the check.
        assertTrue("initialize() did not stop at a hidden string", stop != null
                && stop.getMethodName().matches("(?i).*(decod|decrypt).*"));
        System.out.println("initialize() stopped at its first hidden string, as expected: "
                + "the string tables are empty");
    }
}
