package com.solneVex;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

/**
 * The cache index: url → CacheItem, safe to use from any thread. It is saved whole as a serialized
 * object in the app's files folder (the callbacks are not saved). Every setter creates the entry
 * of an unknown url, and each change of an entry's state is reported to statusCallback.
 */
public class AudioCacheMap implements Serializable {
	/**
	 * Files saved by write are read back by read. A field change that breaks the serialized form
	 * makes old files fail with InvalidClassException, an IOException.
	 */
	private static final long serialVersionUID = 1L;

	public interface DeleteListener {
		void onFileDeleted(String url, String path, boolean success);
	}

	/**
	 * A shared instance. Because every setter adds entries, only reads keep it empty.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Transient, so a map returned by read has both callbacks null until they are set again.
	 */
	public transient ActiveTask.StatusCallback statusCallback;
	public transient DeleteListener deleteListener;
	/**
	 * Every access holds this object's lock.
	 */
	private final HashMap<String, CacheItem> items;

	public AudioCacheMap(int capacity, DeleteListener deleteListener) {
		items = new HashMap<String, CacheItem>(capacity);
		this.deleteListener = deleteListener;
	}

	/** Reads a map saved by write from the app's files folder. */
	static AudioCacheMap read(Context context, String fileName) throws IOException, ClassNotFoundException {
		try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
			// Throws ClassNotFoundException when the file names a class this app lacks, and
			// ClassCastException when it holds some other object.
			return (AudioCacheMap) in.readObject();
		}
	}

	/** Saves the map to the app's files folder; holding the lock keeps the copy consistent. */
	synchronized void write(Context context, String fileName) throws IOException {
		// Replaces any earlier copy of the file.
		try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
			out.writeObject(this);
		}
	}

	/**
	 * The caller must hold the lock. An unknown url gets a new CacheItem that is stored, so any
	 * setter call adds an entry.
	 */
	private CacheItem item(String url) {
		CacheItem item = items.get(url);
		if (item == null) {
			item = new CacheItem();
			items.put(url, item);
		}
		return item;
	}

	/** Adds the other map's entries; where both know a url, the other map's entry wins. */
	public void mergeFrom(AudioCacheMap other) {
		HashMap<String, CacheItem> copy;
		// Copies under the other map's lock, then applies under this one, so the two locks are
		// never held together and two maps merging into each other cannot deadlock. The CacheItem
		// objects are shared between the maps, not copied.
		synchronized (other) {
			copy = new HashMap<String, CacheItem>(other.items);
		}
		synchronized (this) {
			items.putAll(copy);
		}
	}

	public synchronized boolean hasEntry(String url) {
		return items.containsKey(url);
	}

	/** A url is cached when its downloaded file is kept. */
	public synchronized boolean isCached(String url) {
		CacheItem item = items.get(url);
		// A file name of "" counts as no file.
		return item != null && item.keep && item.fileName != null && item.fileName.length() > 0;
	}

	/** The kept copy of url when its file is on disk, else null. */
	public File getCachedFile(String url) {
		// A kept entry whose file is gone from disk also gives null.
		if (!isCached(url)) {
			return null;
		}
		File file = new File(getFilePath(url));
		return file.exists() ? file : null;
	}

	/** The folder of the cached files, on external storage, created on demand. */
	public String getCacheDirectory() {
		File directory = new File(Environment.getExternalStorageDirectory(), "Android/data/com.solneVex/files/audio_cache");
		// Every call tries to create the folder; mkdirs does nothing when it already exists.
		directory.mkdirs();
		return directory.getAbsolutePath();
	}

	/** The file of a known url, or the file named by the key itself (callers also pass a bare file name). */
	public String getFilePath(String key) {
		String fileName = getFileName(key);
		// When the stored name is empty, the key itself becomes the file name under the cache
		// folder.
		return new File(getCacheDirectory(), fileName.length() > 0 ? fileName : key).getAbsolutePath();
	}

	public synchronized String getFileName(String url) {
		CacheItem item = items.get(url);
		// Returns "" rather than null for an unknown url or for one without a file name.
		return item != null && item.fileName != null ? item.fileName : "";
	}

	public synchronized void setFileName(String url, String fileName) {
		item(url).fileName = fileName;
	}

	/** The url's last path segment made safe for a file name, after a hash that keeps urls apart. */
	public String generateFileName(String url) {
		String path = url.replaceFirst("[?#].*$", "");
		String name = path.substring(path.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		return Integer.toHexString(url.hashCode()) + (name.length() > 0 ? "_" + name : "");
	}

	public synchronized CacheItem getCacheItem(String url) {
		CacheItem item = items.get(url);
		// An unknown url gets CacheItem.empty(), which is not added to the map.
		return item != null ? item : CacheItem.empty();
	}

	public synchronized CacheItem.CacheState getStatus(String url) {
		return getCacheItem(url).state;
	}

	public void setStatus(String url, CacheItem.CacheState state) {
		CacheItem.CacheState old;
		// The state is swapped under the lock, but the callback runs outside it, so a callback can
		// call back into the map.
		synchronized (this) {
			CacheItem item = item(url);
			old = item.state;
			item.state = state;
		}
		// Read once into a local, so the value tested is the one that gets called.
		ActiveTask.StatusCallback callback = statusCallback;
		// Only real changes are reported. Setting the same state again stays silent.
		if (old != state && callback != null) {
			callback.onStatusChanged(url, state);
		}
	}

	public synchronized void setKeep(String url, boolean keep) {
		item(url).keep = keep;
	}

	public synchronized void setSize(String url, int size) {
		item(url).size = size;
	}

	/**
	 * The size is stored first, so a status callback already sees the new size.
	 */
	public void setSizeAndStatus(String url, int size, CacheItem.CacheState state) {
		setSize(url, size);
		setStatus(url, state);
	}
}
