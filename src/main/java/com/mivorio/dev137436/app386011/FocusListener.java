/*
 * Audio focus callbacks; AudioFocusManager passes true only on can-duck loss.
 */
package com.mivorio.dev137436.app386011;

public interface FocusListener {
	void onFocusLost(boolean transient_);
	void onFocusGained();
}
