/*
 * Tests whether bit 3, value 8, is set in an int.
 */
package com.mivorio.dev137436.app386011;

public final class FlagUtils {
	public static boolean isFlagEightSet(int value) {
		return 0 != (value & 8);
	}
}
