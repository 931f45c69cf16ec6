package com.solneVex;

/**
 * One reading of a SHOUTcast v1 status page (7.html).
 */
public class StreamInfo {
	/**
	 * Shared by every caller of empty(), so changing its fields changes them for all.
	 */
	private static final StreamInfo EMPTY = new StreamInfo();

	public int currentListeners;
	/** STREAMSTATUS: non-zero while the source is connected. */
	public int online;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	public int bitrate;
	/**
	 * Starts empty so getDescription never returns null.
	 */
	String songTitle = "";

	/** Song title; never null. */
	public String getDescription() {
		return songTitle;
	}

	/** Shared instance meaning "not queried"; compared by identity. */
	public static StreamInfo empty() {
		return EMPTY;
	}
}
