/*
 * Decides whether an object field holds a String value that matches decoded text, and keeps a
 * reference to a FacebookActivityIntegration. check returns true when the value contains one
 * decoded marker or starts with either of two others. It returns false for non-String types, null
 * values and values with no match. decodeString decrypts with StringCipher under a fixed long key,
 * mixes the chars from index 4 on with earlier chars, and drops the first four chars.
 */
package com.dralatec.traceback.integrations.facebook;

import com.dralatec.traceback.ObjectField;
import com.dralatec.traceback.ObjectFieldChecker;

final class StringFieldChecker implements ObjectFieldChecker {
    private static int checkCounter = 1;
    private static int checkSeed;
    private static long cipherKey = 1561499157596342863L;
    private FacebookActivityIntegration integration;

    StringFieldChecker(FacebookActivityIntegration integration) {
        this.integration = integration;
    }

    @Override
    public final boolean check(ObjectField field) {
        if (field.getField().getType().equals(String.class) && field.getValue() != null) {
            String value = (String) field.getValue();
            int marker;
            // marker becomes 24 when the value contains the first decoded text, which returns
            // true; otherwise the two prefix checks follow.
            if (!value.contains(decodeString("").intern())) {
                marker = 35;
            } else {
                marker = 24;
            }
            if (marker != 35) {
                return true;
            }
            int next = checkSeed + 77;
            checkCounter = next % 128;
            if (value.startsWith(decodeString("").intern()) || value.startsWith(decodeString("").intern())) {
                return true;
            }
        }
        int next = checkCounter + 27;
        checkSeed = next % 128;
        return false;
    }

    private static String decodeString(String str) {
        char[] array;
        if (str != null) {
            array = str.toCharArray();
        } else {
            array = null;
        }
        char[] decrypted = StringCipher.decrypt(cipherKey, array);
        int i = 4;
        // Chars before index 4 are not changed, serve as the mixing base through i % 4, and are
        // left out of the returned String.
        while (i < decrypted.length) {
            int next = checkSeed + 111;
            checkCounter = next % 128;
            // The parity of the updated counter picks between the two mixing formulas and their
            // step sizes, 41 or 1.
            if (next % 2 == 0) {
                decrypted[i] = (char) (decrypted[i] & decrypted[i << 5] ^ i - 4 & cipherKey);
                i += 41;
            } else {
                decrypted[i] = (char) (decrypted[i] ^ decrypted[i % 4] ^ (i - 4) * cipherKey);
                i++;
            }
        }
        // decrypted must hold at least four chars, or the length passed here is negative and the
        // String constructor throws.
        String result = new String(decrypted, 4, decrypted.length - 4);
        int after = checkCounter + 71;
        checkSeed = after % 128;
        if (after % 2 != 0) {
            // Throws ArithmeticException on this path
            int trap = 86 / 0;
        }
        return result;
    }
}
