package com.dralatec.traceback.integrations.facebook;

import com.facebook.ads.NativeAdListener;
import com.dralatec.traceback.LogUtils;

abstract class ClassResolver {
    private static int callCounter = 1;
    private static int branchState;
    private static int charBase = 231;
    private static char[] charTable = {};
    private static boolean useChars = true;
    private static boolean useBytes = true;

    abstract Class loadClass() throws ClassNotFoundException;

    final boolean checkAvailable() {
        int i = callCounter + 117;
        branchState = i % 128;
        boolean z = false;
        try {
            if (i % 2 != 0) {
                loadClass();
                String intern = decodeString(76, null, null, "").intern();
                String intern2 = decodeString(39, null, null, "").intern();
                LogUtils.LogDebug(intern, intern2);
            } else {
                loadClass();
                LogUtils.LogDebug(decodeString(127, null, null, "").intern(), decodeString(127, null, null, "").intern());
                z = true;
            }
        } catch (Throwable th) {
            LogUtils.LogDebug(decodeString(127, null, null, "").intern(), decodeString(127, null, null, "").intern());
            return false;
        }
        int i2 = callCounter + 75;
        branchState = i2 % 128;
        if (i2 % 2 == 0) {
            return z;
        }
        int length = ((Object[]) null).length;
        return z;
    }

    static ClassResolver create(boolean requiresNative) {
        int i = callCounter + 111;
        branchState = i % 128;
        if (requiresNative) {
            return new NativeAdResolver();
        }
        ForNameResolver resolver = new ForNameResolver();
        int i2 = branchState + 111;
        callCounter = i2 % 128;
        return resolver;
    }

    // Maps reversed codes through the character table, shifted by offset and charBase.
    private static String decodeString(int offset, int[] codes, String text, String encoded) {
        try {
            byte[] bytes = encoded != null ? encoded.getBytes("") : null;
            char[] chars = null;
            if (text != null) {
                int i = callCounter + 13;
                branchState = i % 128;
                chars = text.toCharArray();
            }
            char[] table = charTable;
            int base = charBase;
            int index = 0;
            if (useBytes) {
                int i = callCounter + 71;
                branchState = i % 128;
                int length = bytes.length;
                char[] out = new char[length];
                int i2 = branchState + 35;
                callCounter = i2 % 128;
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
                int i = branchState + 45;
                callCounter = i % 128;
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
        throw (T) thrown;
    }

    static final class NativeAdResolver extends ClassResolver {
        NativeAdResolver() {
        }

        @Override
        final Class loadClass() {
            return NativeAdListener.class;
        }
    }

    static final class ForNameResolver extends ClassResolver {
        private static char gridWidth = 5;
        private static int lookupCounter = 0;
        private static int lookupState = 1;
        private static char[] alphabet = {};

        ForNameResolver() {
        }

        @Override
        final Class loadClass() throws ClassNotFoundException {
            int i = lookupCounter + 61;
            lookupState = i % 128;
            Class<?> forName = Class.forName(decodeString(33, "", (byte) 72).intern());
            int i2 = lookupCounter + 117;
            lookupState = i2 % 128;
            if (i2 % 2 == 0) {
                ((ForNameResolver) null).superHashCode();
            }
            return forName;
        }

        // Decodes character pairs on a square grid of gridWidth columns.
        private static String decodeString(int i, String str, byte b) {
            int i2 = lookupCounter + 97;
            lookupState = i2 % 128;
            char[] charArray = str != null ? str.toCharArray() : null;
            char[] cArr = alphabet;
            char c4 = gridWidth;
            char[] cArr2 = new char[i];
            // an odd trailing character is only shifted
            if (i % 2 != 0) {
                i--;
                cArr2[i] = (char) (charArray[i] - b);
            }
            if (i > 1) {
                int i3 = lookupState + 95;
                lookupCounter = i3 % 128;
                for (int i4 = 0; i4 < i; i4 += 2) {
                    int i5 = lookupState + 57;
                    lookupCounter = i5 % 128;
                    char first = charArray[i4];
                    char second = i5 % 2 != 0 ? charArray[i4 << 1] : charArray[i4 + 1];
                    if (first == second) {
                        // a doubled pair is only shifted
                        cArr2[i4] = (char) (first - b);
                        cArr2[i4 + 1] = (char) (second - b);
                        int i6 = lookupState + 85;
                        lookupCounter = i6 % 128;
                        continue;
                    }
                    int divide = IntMath.divide(first, c4);
                    int remainder = IntMath.remainder(first, c4);
                    int divide2 = IntMath.divide(second, c4);
                    int remainder2 = IntMath.remainder(second, c4);
                    if (remainder != remainder2) {
                        if (divide == divide2) {
                            // same row: step one column back
                            int wrapIndex3 = IntMath.wrapIndex(remainder, c4);
                            int wrapIndex4 = IntMath.wrapIndex(remainder2, c4);
                            int multiplyAdd3 = IntMath.multiplyAdd(divide, wrapIndex3, c4);
                            int multiplyAdd4 = IntMath.multiplyAdd(divide2, wrapIndex4, c4);
                            cArr2[i4] = cArr[multiplyAdd3];
                            cArr2[i4 + 1] = cArr[multiplyAdd4];
                            continue;
                        }
                        // rectangle: swap the columns
                        int multiplyAdd5 = IntMath.multiplyAdd(divide, remainder2, c4);
                        int multiplyAdd6 = IntMath.multiplyAdd(divide2, remainder, c4);
                        cArr2[i4] = cArr[multiplyAdd5];
                        cArr2[i4 + 1] = cArr[multiplyAdd6];
                        continue;
                    }
                    // same column: step one row back
                    int wrapIndex = IntMath.wrapIndex(divide, c4);
                    int wrapIndex2 = IntMath.wrapIndex(divide2, c4);
                    int multiplyAdd = IntMath.multiplyAdd(wrapIndex, remainder, c4);
                    int multiplyAdd2 = IntMath.multiplyAdd(wrapIndex2, remainder2, c4);
                    cArr2[i4] = cArr[multiplyAdd];
                    cArr2[i4 + 1] = cArr[multiplyAdd2];
                    int i7 = lookupCounter + 75;
                    lookupState = i7 % 128;
                }
            }
            return new String(cArr2);
        }

        private int superHashCode() {
            return super.hashCode();
        }
    }
}
