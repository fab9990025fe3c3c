/*
 * A fixed-capacity list of pool items whose backing array is created on the first valid set. Size
 * is one past the highest index that was ever given a non-null item.
 */
package com.mivorio.dev137436.app386011;

import java.util.Arrays;

public final class BoundedItemList implements ItemList {
	PoolItem[] items;
	int size;
	private int capacity;
	public BoundedItemList() { this(10); }
	public BoundedItemList(int capacity) { this.capacity = capacity; }

	@Override
	public PoolItem get(int index) { return index >= 0 && index < size && items != null ? items[index] : null; }

	@Override
	public void set(int index, PoolItem item) {
		// Indexes outside 0 to capacity-1 are silently dropped.
		if (index < 0 || index >= capacity) return;

		if (items == null) items = new PoolItem[capacity];

		items[index] = item;

		// Size only grows. With capacity 10, set(3, x) on an empty list gives size 4, and get(0)
		// to get(2) return null; setting null never shrinks it.
		if (item == null || index < size) return;

		size = index + 1;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		if (o == null) return false;
		if (!getClass().equals(o.getClass())) return false;
		BoundedItemList that = (BoundedItemList) o;
		// Arrays.equals compares the whole backing arrays, so slots beyond size count too.
		return ValueUtils.intsEqual(this.size, that.size) && Arrays.equals(this.items, that.items);
	}

	@Override
	public int hashCode() { return HashUtils.combine(851 + size, items); }

	@Override
	public String toString() {
		String result = getClass().getName() + "{";

		for (int i=0; i<size; i++) {
			if (i > 0) result += ", ";
			result += items[i] == null ? i + ":null" : i + ":" + items[i].toString();
		}

		return result + "}";
	}
}
