package com.mivorio.dev137436.app386011;

import java.util.Arrays;

public final class HashUtils {

    private HashUtils() {
    }

    /** Folds the hash of the array's elements into the seed. */
    public static int combine(int seed, Object[] values) {
        return 37 * seed + Arrays.hashCode(values);
    }
}
