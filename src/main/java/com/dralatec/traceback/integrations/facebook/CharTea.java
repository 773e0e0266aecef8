/*
 * Decrypts one two-char block in place with a 16-bit TEA-style round, running 16 rounds backwards
 * from sum = (char)(0x9E37 * 16) = 0xE370. Each step is computed in int and cast back to char, so
 * results wrap modulo 65536.
 */
package com.dralatec.traceback.integrations.facebook;

public final class CharTea {

    public static void decryptBlock(char[] block,
                            char k0, char k1, char k2, char k3) {
        final int DELTA = 0x9E37;
        char sum = (char)(DELTA * 16);
        for (int i = 0; i < 16; i++) {
            //  sub(z, (z << 4) + k2 ^ z + sm ^ (z >> 5) + k3)
            int res = (block[0] << 4) + k2 ^ (block[0] + sum) ^ (block[0] >>> 5) + k3;
            int c = block[1] - res;
            block[1] = (char) c;

            // sub(y, (y << 4) + k0 ^ y + sm ^ (y >> 5) + k1)
            res = (block[1] << 4) + k0 ^ (block[1] + sum) ^ (block[1] >>> 5) + k1;
            c = block[0] - res;
            block[0] = (char) c;
            sum -= DELTA;
        }
    }
}
