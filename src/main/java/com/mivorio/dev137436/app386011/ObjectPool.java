package com.mivorio.dev137436.app386011;

/** Base of a pool of reusable objects: a subclass says how its items are made and reset. */
public abstract class ObjectPool {

    protected abstract Object[] newArray(int size);

    protected abstract Object createItem();

    protected abstract void resetItem(Object item);
}
