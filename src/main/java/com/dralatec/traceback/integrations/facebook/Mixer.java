/*
 * Updates entry (i + 3) % 4 of both arrays: block takes the quotient and part takes a value built
 * from part[i % 4]. Both products use K and are reduced by M.
 */
package com.dralatec.traceback.integrations.facebook;

public final class Mixer {

    private static final int K = 32718;
    private static final int M = 65535;

    public static void mix(final char[] part, final char[] block, final int i) {
        // left is read before part[target] is overwritten. For i = 5, left uses part[1],
        // rotateIndex is 3 and target is 0.
        int left = part[i % 4] * K;

        int rotateIndex = (i + 2) % 4;

        char low = (char) ((left + block[rotateIndex]) % M);

        int target = (i + 3) % 4;
        block[target] = (char)((part[target] * K + block[rotateIndex]) / M);
        part[target] = low;
    }
}
