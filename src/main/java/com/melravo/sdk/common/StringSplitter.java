/*
 * Splits a string on a literal separator with a configure-then-split style. on() creates the
 * splitter, and trimResults() and omitEmptyStrings() switch flags on that same instance and return
 * it for chaining. split() then applies both flags to each piece.
 */
package com.melravo.sdk.common;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Splits text on a literal separator, optionally trimming the parts and dropping empty ones.
 */
public class StringSplitter {
    private final String separator;
    private boolean trimResults;
    private boolean omitEmptyStrings;

    private StringSplitter(String separator) {
        this.separator = separator;
    }

    public static StringSplitter on(String separator) {
        return new StringSplitter(separator);
    }

    public StringSplitter trimResults() {
        trimResults = true;
        return this;
    }

    public StringSplitter omitEmptyStrings() {
        omitEmptyStrings = true;
        return this;
    }

    public List<String> split(String text) {
        List<String> parts = new ArrayList<>();
        // Pattern.quote makes regex characters in the separator match literally, and the limit of
        // -1 keeps trailing empty pieces, so "a,,b," on "," gives "a", "", "b", "" before
        // filtering. Null text throws NullPointerException.
        for (String part : text.split(Pattern.quote(separator), -1)) {
            if (trimResults) {
                part = part.trim();
            }
            // Emptiness is tested after trimming, so with both flags set "a, ,b" yields only "a"
            // and "b".
            if (!(omitEmptyStrings && part.isEmpty())) {
                parts.add(part);
            }
        }
        return parts;
    }
}
