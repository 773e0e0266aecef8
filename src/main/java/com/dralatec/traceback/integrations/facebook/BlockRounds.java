/*
 * Applies a Feistel-style block transform to two 32-bit halves, using round keys and four
 * 256-entry substitution tables, then whitens the output with the last two keys. Decryption runs
 * the same loop after reversing keys in place, and reverses it back afterwards, so the caller's
 * array changes during the call.
 */
package com.dralatec.traceback.integrations.facebook;

public final class BlockRounds {

    public static void cipherRounds(int first, int second, boolean encrypt,
                                    int rounds, int[] keys, int[][] sbox, int[] out) {
        int currentFirst = first;
        int currentSecond = second;
        if (!encrypt) {
            reverseWords(keys);
        }
        for (int round = 0; round < rounds; round++) {
            int input = currentFirst ^ keys[round];
            // Because + binds tighter than ^, the mix is ((S0 + S1) ^ S2) + S3, and int overflow
            // wraps modulo 2^32.
            currentFirst = currentSecond ^
                    (sbox[0][input >>> 24] + sbox[1][input >>> 16 & 0xff] ^
                            sbox[2][input >>> 8 & 0xff]) + sbox[3][input & 0xff];
            currentSecond = input;
        }
        out[0] = currentSecond ^ keys[keys.length - 1];
        out[1] = currentFirst ^ keys[keys.length - 2];
        if (!encrypt) {
            reverseWords(keys); // restore
        }
    }

    private static void reverseWords(int[] data) {
        for (int i = 0; i < data.length/2; i++) {
            int tmp = data[i];
            data[i] = data[data.length - i - 1];
            data[data.length - i - 1] = tmp;
        }
    }
}
