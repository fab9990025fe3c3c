/*
 * Finds a cached entry's state or index by URL; Listener reports stored items.
 */
package com.mivorio.dev137436.app386011;

public interface CacheLookup {
	interface Listener {
		void onItemStored(String url, CacheItem.CacheState state);
	}

	CacheItem.CacheState getItem(String url);

	int getIndex(String url);
}
