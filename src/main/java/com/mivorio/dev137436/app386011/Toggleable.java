package com.mivorio.dev137436.app386011;

public interface Toggleable {
	void disable();
	/**
	 * Only disabling is exposed; isEnabled reads the current state.
	 */
	boolean isEnabled();
}
