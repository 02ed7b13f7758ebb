/*
 * Declares lookups and setters over the CacheItem fields of each name: downloaded flag, progress,
 * state and path. setProgressAndStatus sets two of them in one call, and setListener takes a
 * CacheListener.
 */
package com.rentavik.blackpinkallsong;

/**
 * The offline cache's entries, keyed by track location. Implementations are thread-safe.
 */
public interface CacheServiceHelper {
	String getCacheDirectory();

	CacheItem getItem(String name);

	boolean contains(String name);

	boolean isDownloaded(String name);

	void setDownloaded(String name, boolean downloaded);

	void setProgress(String name, int progress);

	CacheItem.CacheState getStatus(String name);

	void setStatus(String name, CacheItem.CacheState status);

	void setProgressAndStatus(String name, int progress, CacheItem.CacheState status);

	void setPath(String name, String path);

	String getPath(String name);

	String getFileName(String name);

	String getNewPath(String fromURI);

	void setListener(CacheListener listener);
}
