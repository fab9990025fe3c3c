package com.mivorio.dev137436.app386011;

/** An item held in a pooled list. */
public interface PoolItem {
}
