/*
 * An object pool of BoundedItemList instances that overrides the pool's array, creation and reset
 * hooks.
 */
package com.mivorio.dev137436.app386011;

import android.support.v7.widget.RecyclerView;

public final class ItemPool extends ObjectPool {
	private int capacity;

	@Override
	protected Object[] newArray(int size) { return new BoundedItemList[size]; }
	@Override
	protected Object createItem() { return new BoundedItemList(capacity); }
	@Override
	protected void resetItem(Object item) {
		BoundedItemList list = (BoundedItemList) item;
		// Nulls slots from the top down and leaves size at 0 while keeping the array for reuse; a
		// list that was never set has no array and is left alone.
		if (list.items != null)
			while (list.size > 0) list.items[--list.size] = null;
	}
	public RecyclerView.AdapterDataObserver observer;
}
