/*
 * Runs on the IntentService worker thread, one intent at a time. It reads the item, its asset
 * folder and the sound type from extras; setSound copies the bytes and registers them, and a local
 * broadcast then sends RINGTONE_SET on success and ERROR otherwise. setSound gets the bytes from
 * open and writes them through copy. From Android Q on, the MediaStore creates the file and the
 * bytes go through its uri; before Q the file is written straight into the public folder and then
 * registered.
 */
package com.solneVex;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Copies a track (asset, downloaded copy, local file or remote file) to the shared ringtones,
 * notifications or alarms folder, adds it to the MediaStore and makes it the default sound of that
 * type. Broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
	public static final String AUDIO_ITEM = "com.solneVex.SetRingtoneService.AUDIO_ITEM";
	public static final String AUDIO_FOLDER = "com.solneVex.SetRingtoneService.AUDIO_FOLDER";
	public static final String RINGTONE_TYPE = "com.solneVex.SetRingtoneService.RINGTONE_TYPE";
	public static final String RINGTONE_SET = "com.solneVex.SetRingtoneService.RINGTONE_SET";
	public static final String ERROR = "com.solneVex.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		String folder = intent.getStringExtra(AUDIO_FOLDER);
		// A missing type extra means the ringtone.
		int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		boolean done = false;
		try {
			done = item != null && setSound(item, folder, type);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			// WRITE_SETTINGS not granted
			e.printStackTrace();
		}
		// done stays false for a null item, an IOException, a SecurityException or a failed
		// MediaStore insert, and each of these sends ERROR.
		Intent result = new Intent(done ? RINGTONE_SET : ERROR).addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	private boolean setSound(AudioItem item, String folder, int type) throws IOException {
		String directory = directoryFor(type);
		String name = new File(Uri.parse(item.uri).getPath()).getName();
		InputStream in = open(item, folder);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US));
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
		values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		ContentResolver resolver = getContentResolver();
		Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		Uri soundUri;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// Scoped storage: the MediaStore creates the file in the shared folder, the bytes go through it
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
			// IS_PENDING 1 keeps the new row hidden from other apps until the bytes are written,
			// and setting it to 0 afterwards publishes it.
			values.put(MediaStore.MediaColumns.IS_PENDING, 1);
			soundUri = resolver.insert(table, values);
			if (soundUri == null) {
				in.close();
				return false;
			}
			copy(in, resolver.openOutputStream(soundUri));
			values.clear();
			values.put(MediaStore.MediaColumns.IS_PENDING, 0);
			resolver.update(soundUri, values, null, null);
		} else {
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			dir.mkdirs();
			File file = new File(dir, name);
			copy(in, new FileOutputStream(file));
			String path = file.getAbsolutePath();
			values.put(MediaStore.MediaColumns.DATA, path);
			values.put(MediaStore.MediaColumns.SIZE, file.length());
			// the row of an earlier copy at this path is replaced
			resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
			soundUri = resolver.insert(table, values);
			if (soundUri == null) {
				return false;
			}
		}
		// Reached only once the MediaStore row exists, so the default sound points at a registered
		// entry.
		RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
		return true;
	}

	/**
	 * TYPE_NOTIFICATION and TYPE_ALARM select their own folders; any other type, the ringtone
	 * included, uses the ringtones folder.
	 */
	private static String directoryFor(int type) {
		if (type == RingtoneManager.TYPE_NOTIFICATION) {
			return Environment.DIRECTORY_NOTIFICATIONS;
		}
		if (type == RingtoneManager.TYPE_ALARM) {
			return Environment.DIRECTORY_ALARMS;
		}
		return Environment.DIRECTORY_RINGTONES;
	}

	/** The track's bytes: the asset, else a downloaded copy, else the remote or local file. */
	private InputStream open(AudioItem item, String folder) throws IOException {
		String uri = item.uri;
		// Asset uris are relative to the page's folder inside assets and are joined as folder/uri
		// when a folder is given.
		if (item.isAsset()) {
			return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + uri : uri);
		}
		// A copy in the download cache is used in preference to fetching the track again.
		AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
		File cached = cache != null ? cache.getCachedFile(uri) : null;
		if (cached != null) {
			return new FileInputStream(cached);
		}
		if (uri.startsWith("http://") || uri.startsWith("https://")) {
			HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
			// A status other than 200 disconnects and throws, and onHandleIntent reports that as
			// ERROR.
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				connection.disconnect();
				throw new IOException("HTTP " + code + " for " + uri);
			}
			return connection.getInputStream();
		}
		// A file: uri is reduced to its path; anything else is taken as a plain file path.
		return new FileInputStream(uri.startsWith("file:") ? Uri.parse(uri).getPath() : uri);
	}

	/**
	 * Both streams are closed even when a read or write fails, so callers do not close them.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			in.close();
			out.close();
		}
	}
}
