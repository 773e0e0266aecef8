// A placeholder: this decrypter serves only hidden strings, whose tables stay empty by house
// rule, so it decodes nothing.
package com.dralatec.traceback.integrations.facebook;

final class StringCipher {

    /**
     * Throws before looking at its arguments, so every key and array, null included, ends in
     * UnsupportedOperationException.
     */
    static char[] decrypt(long key, char[] data) {
        throw new UnsupportedOperationException("hidden strings are not decoded");
    }
}
