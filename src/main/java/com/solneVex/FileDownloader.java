package com.solneVex;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one intent at a time, and reports DOWNLOADING, PROGRESS and then
 * DOWNLOADED, CANCELLED or ERROR. Every report carries all the extras of its request. A partial or
 * refused file is not kept.
 */
public class FileDownloader extends IntentService {
	private static final String EXTRA = "com.solneVex.extra.";
	private static final String BROADCAST = "com.solneVex.FileDownloader.broadcast.";
	private static final String ACTION_CANCEL = "com.solneVex.FileDownloader.action.CANCEL";
	/**
	 * Progress is reported every 64 KiB (65536 bytes) written, not on every buffer.
	 */
	private static final long PROGRESS_STEP = 64 * 1024;

	/** url → time of its latest cancel; a download of that url requested until then is cancelled. */
	private final Map<String, Long> cancels = new ConcurrentHashMap<String, Long>();

	public FileDownloader() {
		super("FileDownloader");
	}

	// A cancel is taken here, on the main thread, so it reaches a download that is queued or running.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// A cancel stamped T stops every request of that url stamped T or earlier. A cancel at
			// 200 stops requests at 100 and 200, not at 300.
			cancels.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", 0));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Cancel intents reach this queue too. Only requests without an action are downloads.
		if (intent == null || intent.getAction() != null) {
			return;
		}
		String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
		long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
		File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
		// Sent even when the file is kept or the download is cancelled before it starts.
		send(reply(intent, "DOWNLOADING"));
		String error = null;
		// Without OVERWRITE a file already in place is kept (only complete downloads stay on disk).
		if (!isCancelled(fromUri, timestamp) && (intent.getBooleanExtra(EXTRA + "OVERWRITE", false) || !file.exists())) {
			try {
				error = download(intent, fromUri, timestamp, file);
			} catch (IOException e) {
				error = e.toString();
			}
		}
		// A cancel takes precedence over both an error and success.
		if (isCancelled(fromUri, timestamp)) {
			send(reply(intent, "CANCELLED"));
		} else if (error != null) {
			send(reply(intent, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", error));
		} else {
			// Also reported when an existing file was kept without OVERWRITE.
			send(reply(intent, "DOWNLOADED"));
		}
	}

	/** Copies the answer into the file; returns an error message, or null. A file not completed is deleted. */
	private String download(Intent intent, String fromUri, long timestamp, File file) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		try {
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				return "HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri;
			}
			String type = connection.getContentType();
			// For example, "Audio/MPEG; charset=x" becomes "audio/mpeg". The refused types must be
			// lowercase and have no parameters.
			String mimeType = type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
			ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			if (refused != null && refused.contains(mimeType)) {
				return "Unacceptable content type " + mimeType + ": " + fromUri;
			}
			// -1 when the length is unknown. TOTAL_BYTES is then left out of the progress reports.
			long total = connection.getContentLength();
			long bytes = 0;
			long reported = 0;
			boolean complete = false;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[16 * 1024];
				int count;
				// Checked before every read, so a cancel stops the copy within one 16 KiB buffer.
				while (!isCancelled(fromUri, timestamp) && (count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					bytes += count;
					if (bytes - reported >= PROGRESS_STEP) {
						reported = bytes;
						Intent progress = reply(intent, "PROGRESS").putExtra(EXTRA + "PROGRESS_BYTES", bytes);
						send(total > 0 ? progress.putExtra(EXTRA + "TOTAL_BYTES", total) : progress);
					}
				}
				complete = !isCancelled(fromUri, timestamp);
			} finally {
				// A cancel or an exception during the copy removes the partial file.
				if (!complete) {
					file.delete();
				}
			}
			return null;
		} finally {
			connection.disconnect();
		}
	}

	private boolean isCancelled(String fromUri, long timestamp) {
		Long cancelled = cancels.get(fromUri);
		return cancelled != null && cancelled >= timestamp;
	}

	private static Intent reply(Intent request, String name) {
		// The request's extras are copied, so every report carries FROM_URI, TO_PATH and the
		// caller's own extras.
		return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
	}

	private void send(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
