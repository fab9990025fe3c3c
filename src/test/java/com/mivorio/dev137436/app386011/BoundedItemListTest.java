package com.mivorio.dev137436.app386011;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** The list's bound and size rule, and the pool's reset that keeps a list for reuse. */
public class BoundedItemListTest {
    private final PoolItem item = new PoolItem() { };

    @Test
    public void setOutsideCapacityIsIgnoredAndSizeFollowsHighestItem() {
        BoundedItemList list = new BoundedItemList(4);
        list.set(4, item);
        list.set(-1, item);
        assertEquals(0, list.size);
        list.set(2, item);
        list.set(3, null);
        assertEquals(3, list.size);
        assertSame(item, list.get(2));
        assertNull(list.get(3));

        BoundedItemList copy = new BoundedItemList(4);
        copy.set(2, item);
        assertEquals(list, copy);
        assertEquals(list.hashCode(), copy.hashCode());
    }

    @Test
    public void poolResetEmptiesTheListAndKeepsItsArray() {
        BoundedItemList list = new BoundedItemList();
        list.set(1, item);
        PoolItem[] items = list.items;
        new ItemPool().resetItem(list);
        assertEquals(0, list.size);
        assertNull(items[1]);
        assertSame(items, list.items);
    }
}
