/*
 * Contract for cancelling work, with a flag asking to interrupt it.
 */
package com.mivorio.dev137436.app386011;

public interface Cancelable {
	boolean cancel(boolean interrupt);
}
