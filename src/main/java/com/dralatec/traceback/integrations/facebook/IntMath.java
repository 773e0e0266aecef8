/*
 * Integer helpers for grid coordinates: the row and column of a cell, one step back with
 * wraparound, and flattening back to an index.
 */
package com.dralatec.traceback.integrations.facebook;

public final class IntMath {

    public static int divide(int a, int b) {
        return a / b;
    }

    public static int remainder(int a, int b) {
        return a % b;
    }

    /**
     * Example: wrapIndex(0, 5) = 4, so stepping back from the first column wraps to the last.
     */
    public static int wrapIndex(int index, int size) {
        return (index + size - 1) % size;
    }

    public static int multiplyAdd(int base, int offset, int mult) {
        return base * mult + offset;
    }
}
