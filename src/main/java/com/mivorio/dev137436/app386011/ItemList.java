/*
 * Index-based get and set of pool items, as BoundedItemList implements.
 */
package com.mivorio.dev137436.app386011;

public interface ItemList {
	PoolItem get(int index);
	void set(int index, PoolItem item);
}
