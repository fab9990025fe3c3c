/*
 * Adds no members of its own to Cancelable's single cancel operation.
 */
package com.mivorio.dev137436.app386011;

public interface CancelableTask extends Cancelable {
}
