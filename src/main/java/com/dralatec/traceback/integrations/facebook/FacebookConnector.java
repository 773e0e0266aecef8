/*
 * Registers hook objects for an ad SDK with a connector base class and answers the base class's
 * queries for its name, display name, versions and supported SDK range. initialize loads web view
 * script text, then adds three listeners, and adds a fourth when a class check built from the
 * agent's isProde flag passes. Every method also updates two static counters, stateSeed and
 * stateCounter, by adding a constant and reducing modulo 128, and some branches depend on their
 * parity. Text values come from decodeString, which runs a block cipher over pairs of ints.
 */
package com.dralatec.traceback.integrations.facebook;

import android.content.Context;

import com.facebook.ads.internal.settings.AdSdkVersion;
import com.dralatec.traceback.IAgent;
import com.dralatec.traceback.DralatecConnector;

class FacebookConnector extends DralatecConnector {

    FacebookConnector(Context context, IAgent agent) {
        super(context, agent);
    }

    @Override
    public void initialize() {

        // The three script arguments are decoded and interned before they are passed to the base
        // class, and this happens before any listener is added.
        loadWebViewJs(decodeString(new int[]{}, 736).intern(), decodeString(new int[]{}, 19).intern(), decodeString(new int[]{}, 3).intern());

        // Add ad listeners
        addAdListener(new FacebookActivityIntegration(this));
        addAdListener(new FacebookIntegration(this));
        addAdListener(new NativeAdListenerInjector(this));

        // The fourth listener is added only when the resolver, built from the agent's isProde
        // result, reports that its target is available.
        if (ClassResolver.create(getAgent().isProde()).checkAvailable()) {
            addAdListener(new FacebookNativeAdHook(this));
            int next = stateCounter + 13;
            stateSeed = next % 128;
        }
        int next = stateSeed + 11;
        stateCounter = next % 128;
    }

    @Override
    public String getConnectorName() {
        int next = stateSeed + 61;
        stateCounter = next % 128;
        // The parity of next picks which decoded name is returned; for example, if stateSeed is 0,
        // next is 61, which is odd, so the length-8 form is used.
        String name = (next % 2 == 0 ? decodeString(new int[]{}, 110) : decodeString(new int[]{}, 8)).intern();
        int after = stateCounter + 61;
        stateSeed = after % 128;
        return name;
    }

    @Override
    public String getConnectorDisplayName() {
        int next = stateSeed + 59;
        stateCounter = next % 128;
        String name = decodeString(new int[]{}, 8).intern();
        int after = stateCounter + 13;
        stateSeed = after % 128;
        if (after % 2 != 0) {
            // Throws ArithmeticException on this path
            int trap = 87 / 0;
        }
        return name;
    }

    @Override
    public String getConnectorVersion() {
        int next = stateCounter + 121;
        stateSeed = next % 128;
        int length;
        // If stateCounter is 1, next is 122, which is even, so length is 5; an odd next gives 3.
        if (next % 2 != 0) {
            length = 3;
        } else {
            length = 5;
        }
        String version = decodeString(new int[]{}, length).intern();
        int after = stateCounter + 99;
        stateSeed = after % 128;
        return version;
    }

    @Override
    public String getSdkVersion() {
        int next = stateSeed + 55;
        stateCounter = next % 128;
        String version;
        try {
            // Reads the first String field found on the version class; get(null) works only for a
            // static field. If this throws, the same lookup is retried on the class of the same
            // name in the other package, and a failure there returns null.
            version = (String) getAgent().getFirstFieldOfType(AdSdkVersion.class, String.class).get(null);
        } catch (Throwable ignored) {
            try {
                return (String) getAgent().getFirstFieldOfType(com.facebook.ads.internal.AdSdkVersion.class, String.class).get(null);
            } catch (Throwable th) {
                return null;
            }
        }
        int after = stateSeed + 119;
        stateCounter = after % 128;
        if (after % 2 == 0) {
            // Throws ArithmeticException on this path
            int trap = 17 / 0;
        }
        return version;
    }

    @Override
    public String getMinAgentVersion() {
        int next = stateCounter + 43;
        stateSeed = next % 128;
        String version = decodeString(new int[]{}, 5).intern();
        int after = stateSeed + 15;
        stateCounter = after % 128;
        return version;
    }

    @Override
    public String getMinSdkVersion() {
        int next = stateCounter + 15;
        stateSeed = next % 128;
        String version = decodeString(new int[]{}, 6).intern();
        int after = stateSeed + 29;
        stateCounter = after % 128;
        return version;
    }

    @Override
    public String getMaxSdkVersion() {
        int next = stateSeed + 13;
        stateCounter = next % 128;
        String version = decodeString(new int[]{}, 5).intern();
        int after = stateSeed + 99;
        stateCounter = after % 128;
        return version;
    }

    /**
     * Cloned on each decode, so writes made through cipherKey do not reach this shared table.
     */
    private static int[] keyTable = {};

    /**
     * Reads key as pairs of ints and splits each int into its high and low 16-bit chars, so each
     * pair yields a four-char block. Each block goes through FeistelCipher.cipherBlock with the
     * false flag and is written to decodedHolder starting at index i*2. The result is the first
     * length chars.
     */
    private static String decodeString(int[] key, int length) {
        int i;
        char[] holder;
        char[] decodedHolder;
        int[] cipherKey;
        int next = stateCounter + 41;
        stateSeed = next % 128;
        // An odd next starts at index 1 with a three-char holder and a half-size output; an even
        // next starts at 0 with a four-char holder and a double-size output.
        if (next % 2 != 0) {
            holder = new char[3];
            decodedHolder = new char[key.length >>> 1];
            cipherKey = keyTable.clone();
            i = 1;
        } else {
            holder = new char[4];
            decodedHolder = new char[key.length << 1];
            cipherKey = keyTable.clone();
            i = 0;
        }
        int after = stateSeed + 61;
        stateCounter = after % 128;

        for (; i < key.length; i += 2) {
            int step = stateSeed + 123;
            stateCounter = step % 128;
            holder[0] = (char)(key[i] >> 16);
            holder[1] = (char)key[i];
            holder[2] = (char)(key[i + 1] >> 16);
            holder[3] = (char)key[i + 1];
            FeistelCipher.cipherBlock(holder, cipherKey, false);
            decodedHolder[i << 1] = holder[0];
            decodedHolder[(i << 1) + 1] = holder[1];
            decodedHolder[(i << 1) + 2] = holder[2];
            decodedHolder[(i << 1) + 3] = holder[3];
        }

        // length must not exceed the size of decodedHolder, or the String constructor throws
        // IndexOutOfBoundsException.
        return new String(decodedHolder, 0, length);
    }

    /**
     * Shared by every method here. stateCounter starts at 1 and stateSeed at 0, and both stay
     * within 0..127 after each update.
     */
    private static int stateSeed;
    private static int stateCounter = 1;
}
