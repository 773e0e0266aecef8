/*
 * Checks at runtime whether a class can be loaded. create picks one of two subclasses, and
 * checkAvailable calls that subclass's loadClass, turning any Throwable into false.
 * NativeAdResolver resolves the imported class literal directly, while ForNameResolver looks up a
 * class by a name it decodes with a grid-based pair routine. The static counters are shared by all
 * instances and stepped modulo 128 on calls, and their parity picks branches, so which branch runs
 * depends on the calls made before.
 */
package com.dralatec.traceback.integrations.facebook;

import com.facebook.ads.NativeAdListener;
import com.dralatec.traceback.LogUtils;

abstract class ClassResolver {
    /**
     * callCounter and branchState stay within 0..127 through % 128, and only their parity is
     * tested. charTable and charBase drive decodeString, and useBytes and useChars pick its input
     * source.
     */
    private static int callCounter = 1;
    private static int branchState;
    private static int charBase = 231;
    private static char[] charTable = {};
    private static boolean useChars = true;
    private static boolean useBytes = true;

    /**
     * Returns the target class, or throws if it cannot be resolved. checkAvailable relies on this
     * throwing to report absence.
     */
    abstract Class loadClass() throws ClassNotFoundException;

    final boolean checkAvailable() {
        int next = callCounter + 117;
        branchState = next % 128;
        boolean available = false;
        try {
            // With callCounter at its initial 1, next is 1 + 117 = 118, which is even, so the else
            // branch runs.
            if (next % 2 != 0) {
                loadClass();
                LogUtils.LogDebug(decodeString(76, null, null, "").intern(), decodeString(39, null, null, "").intern());
            } else {
                loadClass();
                LogUtils.LogDebug(decodeString(127, null, null, "").intern(), decodeString(127, null, null, "").intern());
                available = true;
            }
        } catch (Throwable t) {
            LogUtils.LogDebug(decodeString(127, null, null, "").intern(), decodeString(127, null, null, "").intern());
            return false;
        }
        int after = callCounter + 75;
        branchState = after % 128;
        if (after % 2 == 0) {
            return available;
        }
        int length = ((Object[]) null).length;
        return available;
    }

    /**
     * requiresNative selects the class-literal resolver; otherwise the name-based resolver is
     * returned. Starting from callCounter 1 with requiresNative false, callCounter becomes (112 +
     * 111) % 128 = 95.
     */
    static ClassResolver create(boolean requiresNative) {
        int next = callCounter + 111;
        branchState = next % 128;
        if (requiresNative) {
            return new NativeAdResolver();
        }
        ForNameResolver resolver = new ForNameResolver();
        int after = branchState + 111;
        callCounter = after % 128;
        return resolver;
    }

    // Maps reversed codes through the character table, shifted by offset and charBase.
    private static String decodeString(int offset, int[] codes, String text, String encoded) {
        // Takes its characters from encoded bytes when useBytes is set, from text when useChars is
        // set, and from codes otherwise. Both flags start true. The chars and codes paths read the
        // input in reverse order, subtract offset, look the result up in charTable and subtract
        // charBase.
        try {
            byte[] bytes = encoded != null ? encoded.getBytes("") : null;
            char[] chars = null;
            if (text != null) {
                int next = callCounter + 13;
                branchState = next % 128;
                chars = text.toCharArray();
            }
            char[] table = charTable;
            int base = charBase;
            int index = 0;
            if (useBytes) {
                int next = callCounter + 71;
                branchState = next % 128;
                int length = bytes.length;
                char[] out = new char[length];
                int after = branchState + 35;
                callCounter = after % 128;
                int pos = 0;
                while (pos < length) {
                    int state = callCounter + 37;
                    branchState = state % 128;
                    if (state % 2 != 0) {
                        out[pos] = (char) (table[bytes[(length >> 0) * pos] >> offset] - base);
                        pos += 122;
                        continue;
                    }
                    out[pos] = (char) (table[bytes[length - 1 - pos] + offset] - base);
                    pos++;
                }
                return new String(out);
            }
            if (useChars) {
                int length = chars.length;
                char[] out = new char[length];
                for (; index < length; index++) {
                    out[index] = (char) (table[chars[length - 1 - index] - offset] - base);
                }
                String result = new String(out);
                int after = branchState + 45;
                callCounter = after % 128;
                return result;
            }
            int length = codes.length;
            char[] out = new char[length];
            for (; index < length; index++) {
                out[index] = (char) (table[codes[length - 1 - index] - offset] - base);
            }
            return new String(out);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown as is. The
        // RuntimeException return type lets callers write throw rethrow(t).
        throw (T) thrown;
    }

    /**
     * Resolves the imported listener class by literal. If that class is missing at runtime,
     * resolving it throws NoClassDefFoundError, which checkAvailable turns into false.
     */
    static final class NativeAdResolver extends ClassResolver {
        NativeAdResolver() {
        }

        @Override
        final Class loadClass() {
            return NativeAdListener.class;
        }
    }

    /**
     * Looks up a class by a decoded name through Class.forName, so a missing class surfaces as
     * ClassNotFoundException.
     */
    static final class ForNameResolver extends ClassResolver {
        /**
         * gridWidth is the column count of the alphabet grid, and alphabet holds the grid row by
         * row. lookupCounter and lookupState play the same parity role as the outer counters.
         */
        private static char gridWidth = 5;
        private static int lookupCounter = 0;
        private static int lookupState = 1;
        private static char[] alphabet = {};

        ForNameResolver() {
        }

        @Override
        final Class loadClass() throws ClassNotFoundException {
            int next = lookupCounter + 61;
            lookupState = next % 128;
            Class<?> loaded = Class.forName(decodeString(33, "", (byte) 72).intern());
            int after = lookupCounter + 117;
            lookupState = after % 128;
            if (after % 2 == 0) {
                ((ForNameResolver) null).superHashCode();
            }
            return loaded;
        }

        // Decodes character pairs on a square grid of gridWidth columns.
        private static String decodeString(int length, String source, byte shift) {
            // Works in the manner of Playfair decryption: length is the output size, and source
            // must hold at least that many characters. Each character c maps to row c / width and
            // column c % width, and the result is read back from alphabet at row * width + column.
            int next = lookupCounter + 97;
            lookupState = next % 128;
            char[] input = source != null ? source.toCharArray() : null;
            char[] table = alphabet;
            char width = gridWidth;
            char[] output = new char[length];
            // an odd trailing character is only shifted
            if (length % 2 != 0) {
                length--;
                output[length] = (char) (input[length] - shift);
            }
            if (length > 1) {
                int step = lookupState + 95;
                lookupCounter = step % 128;
                for (int i = 0; i < length; i += 2) {
                    int pairStep = lookupState + 57;
                    lookupCounter = pairStep % 128;
                    char first = input[i];
                    char second = pairStep % 2 != 0 ? input[i << 1] : input[i + 1];
                    if (first == second) {
                        // a doubled pair is only shifted
                        output[i] = (char) (first - shift);
                        output[i + 1] = (char) (second - shift);
                        int doubledStep = lookupState + 85;
                        lookupCounter = doubledStep % 128;
                        continue;
                    }
                    // Rectangle example with width 5, chars 7 and 13: the rows are 1 and 2 and the
                    // columns 2 and 3, so the outputs are alphabet[1*5+3 = 8] and alphabet[2*5+2 =
                    // 12].
                    int row1 = IntMath.divide(first, width);
                    int column1 = IntMath.remainder(first, width);
                    int row2 = IntMath.divide(second, width);
                    int column2 = IntMath.remainder(second, width);
                    if (column1 != column2) {
                        if (row1 == row2) {
                            // same row: step one column back
                            output[i] = table[IntMath.multiplyAdd(row1, IntMath.wrapIndex(column1, width), width)];
                            output[i + 1] = table[IntMath.multiplyAdd(row2, IntMath.wrapIndex(column2, width), width)];
                            continue;
                        }
                        // rectangle: swap the columns
                        output[i] = table[IntMath.multiplyAdd(row1, column2, width)];
                        output[i + 1] = table[IntMath.multiplyAdd(row2, column1, width)];
                        continue;
                    }
                    // same column: step one row back
                    output[i] = table[IntMath.multiplyAdd(IntMath.wrapIndex(row1, width), column1, width)];
                    output[i + 1] = table[IntMath.multiplyAdd(IntMath.wrapIndex(row2, width), column2, width)];
                    int after = lookupCounter + 75;
                    lookupState = after % 128;
                }
            }
            return new String(output);
        }

        private int superHashCode() {
            return super.hashCode();
        }
    }
}
