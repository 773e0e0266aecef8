/*
 * Checks under Robolectric that HostAgent, loading the connector class by name, gets back the
 * Throwable its initialize() raised. The test then checks that the innermost connector frames in
 * that throwable's stack trace are decodeString followed by initialize.
 */
package com.dralatec.traceback.integrations.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.dralatec.traceback.HostAgent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FacebookConnectorTest {

    private static final String CONNECTOR = "com.dralatec.traceback.integrations.facebook.FacebookConnector";

    // The agent loads the connector by name; its string tables are empty, so initialize() stops
    // at the first hidden string.
    @Test
    public void initializeStopsAtFirstHiddenString() throws Exception {
        // load hands back the throwable instead of throwing it, so a null result means
        // initialize() finished normally.
        Throwable thrown = new HostAgent().load(RuntimeEnvironment.getApplication(), CONNECTOR);
        assertNotNull("initialize() returned", thrown);
        List<String> connectorFrames = new ArrayList<>();
        for (StackTraceElement frame : thrown.getStackTrace()) {
            // Only frames of the connector class are kept, so frames from HostAgent, reflection or
            // the test runner can't shift the indexes checked below.
            if (frame.getClassName().equals(CONNECTOR)) {
                connectorFrames.add(frame.getMethodName());
            }
        }
        // Index 0 is the innermost frame: decodeString is where it threw, and initialize is its
        // nearest caller within the connector.
        assertEquals("decodeString", connectorFrames.get(0));
        assertEquals("initialize", connectorFrames.get(1));
    }
}
