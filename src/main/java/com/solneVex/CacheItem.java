package com.solneVex;

import java.io.Serializable;

/**
 * One entry of the cache index: the state of a track's offline copy and the name of its file in the
 * cache folder.
 */
public class CacheItem implements Serializable {
	/**
	 * Kept at 1 so index files written before stay readable. Changing it makes them fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 1L;

	public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED }

	public boolean keep;
	public String fileName;
	public CacheState state = CacheState.NONE;
	public int size;

	/** A fresh entry that is not kept and has no state: what an unknown url reads as. */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
