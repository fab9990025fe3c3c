/*
 * Holds one static helper that compares two ints with ==.
 */
package com.mivorio.dev137436.app386011;

public final class ValueUtils {

    private ValueUtils() {
    }

    public static boolean intsEqual(int a, int b) {
        return a == b;
    }
}
