/*
 * Receives a cached file's name with its new cache state.
 */
package com.rentavik.blackpinkallsong;

public interface CacheListener {
	void onStatusChange(String fileName, CacheItem.CacheState state);
}
