package com.solneVex;

import android.media.MediaMetadataRetriever;

/**
 * Tags of an audio file or asset.
 */
public class TrackInfo {
	public String artist;
	public String album;
	public String year;

	/**
	 * Each field stays null when the file has no such tag.
	 */
	TrackInfo(MediaMetadataRetriever retriever) {
		artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		// DATE is read only when there is no YEAR tag.
		if (year == null) {
			// DATE looks like "20080101T000000.000Z"; its first four digits are the year
			String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
			// A DATE shorter than four characters is kept whole.
			year = (date != null && date.length() >= 4) ? date.substring(0, 4) : date;
		}
	}
}
