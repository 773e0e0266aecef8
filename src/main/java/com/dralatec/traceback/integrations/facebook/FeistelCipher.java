/*
 * Encrypts or decrypts one 64-bit block held as four chars, using 16 rounds that read subkeys
 * 0..17 and the shared tables in SBoxTables.INSTANCE. Decryption reverses subkeys in place and
 * restores it afterwards. The result is written back into block and also returned as two ints,
 * with the halves swapped.
 */
package com.dralatec.traceback.integrations.facebook;

public final class FeistelCipher {

    public static int[] cipherBlock(char[] block, int[] subkeys, boolean encrypt) {
        // The chars are packed big-endian, so block {0x0001, 0x0002, ...} gives state0 =
        // 0x00010002.
        int state0 = (block[0] << 16) + block[1];
        int state1 = (block[2] << 16) + block[3];
        if (!encrypt) {
            // With 18 subkeys, the reversal moves key 17 to index 0, so decryption runs the rounds
            // in mirrored order.
            reverseKey(subkeys);
        }
        int current = state0;
        int next = state1;
        // 16 Feistel rounds
        for (int round = 0; round < 16; round++) {
            int newState = current ^ subkeys[round];
            int feistelOut = next ^ (feistelF(newState));
            current = feistelOut;
            next = newState;
        }
        // swap the halves and apply the final whitening keys
        int tempLast = next ^ subkeys[17];
        int tempFirst = current ^ subkeys[16];
        int[] outState = new int[]{tempLast, tempFirst};
        block[0] = (char)(tempLast >>> 16);
        block[1] = (char) tempLast;
        block[2] = (char)(tempFirst >>> 16);
        block[3] = (char) tempFirst;

        if (!encrypt) {
            reverseKey(subkeys); // restore the subkeys
        }
        return outState;
    }

    private static void reverseKey(int[] arr) {
        for (int i = 0; i < arr.length/2; i++) {
            int tmp = arr[i];
            arr[i] = arr[arr.length - i - 1];
            arr[arr.length - i - 1] = tmp;
        }
    }

    private static int feistelF(int input) {
        int[][] box = SBoxTables.INSTANCE.sBoxes;
        int byte0 = input >>> 24;         // most significant
        int byte1 = input >>> 16 & 0xff;
        int byte2 = input >>> 8 & 0xff;
        int byte3 = input & 0xff;         // least significant
        // Because + binds tighter than ^, this computes ((S0 + S1) ^ S2) + S3, wrapping modulo
        // 2^32.
        return (box[0][byte0] + box[1][byte1] ^ box[2][byte2]) + box[3][byte3];
    }
}
