/*
 * Fetches and parses the SHOUTcast status page of a live stream in the background. doInBackground
 * builds the page URL from the stream URL's protocol, host and port, fetches it with a browser
 * User-Agent, and reads the body as ISO-8859-1. parse then turns it into a StreamInfo, or into
 * null with a negative error code. The fields url and errorCode, written in the background, carry
 * the failure to onPostExecute on the main thread.
 */
package com.solneVex;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * Reads the SHOUTcast v1 status page (http://host:port/7.html) of a live stream. The page holds one
 * line CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
 * inside HTML. On failure the listener gets onError(url, code) and then onLoaded(null); both run on
 * the main thread. A cancelled task reports nothing.
 */
public class LiveStreamTask extends MetadataTask<String, StreamInfo> {
	public interface AudioLoadListener {
		void onLoaded(StreamInfo info);

		void onError(String url, int code);
	}

	/**
	 * All codes are negative; BAD_URL_OR_STATUS covers both a malformed stream URL and a reply
	 * other than 200.
	 */
	static final int NOT_A_STATUS_PAGE = -1;
	static final int IO_ERROR = -2;
	static final int BAD_URL_OR_STATUS = -3;

	// SHOUTcast answers non-browser clients with the stream itself, so look like a browser
	static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";
	/**
	 * Applied separately to the connect and to each read.
	 */
	private static final int TIMEOUT_MILLIS = 15000;

	private final AudioLoadListener listener;
	/**
	 * Written in doInBackground and read in onPostExecute, which AsyncTask runs afterwards on the
	 * main thread.
	 */
	private String url;
	private int errorCode;

	public LiveStreamTask(AudioLoadListener listener) {
		this.listener = listener;
	}

	@Override
	protected StreamInfo doInBackground(String... params) {
		url = params[0];
		URL statusUrl;
		try {
			URL streamUrl = new URL(url);
			statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
		} catch (MalformedURLException e) {
			errorCode = BAD_URL_OR_STATUS;
			return null;
		}
		String page;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) statusUrl.openConnection();
			connection.setRequestProperty("User-Agent", USER_AGENT);
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			// Any reply other than 200 is an error, and its body is not read.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				errorCode = BAD_URL_OR_STATUS;
				return null;
			}
			page = read(connection.getInputStream());
		} catch (IOException e) {
			errorCode = IO_ERROR;
			return null;
		} finally {
			// Disconnects on every path, including the early returns.
			if (connection != null) {
				connection.disconnect();
			}
		}
		StreamInfo info = parse(page);
		if (info == null) {
			// The page was read but is not the seven-field line.
			errorCode = NOT_A_STATUS_PAGE;
		}
		return info;
	}

	@Override
	protected void onPostExecute(StreamInfo info) {
		if (info == null) {
			// A failure reports onError first and then onLoaded(null); a success reports only
			// onLoaded.
			listener.onError(url, errorCode);
		}
		listener.onLoaded(info);
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			// ISO-8859-1 maps each byte to one char, so any bytes decode without error.
			return out.toString("ISO-8859-1");
		} finally {
			in.close();
		}
	}

	/** The body's text split into its 7 fields (the song title may hold commas); null if it is not one. */
	static StreamInfo parse(String page) {
		String text = page;
		String lower = page.toLowerCase(Locale.US);
		// Without a body tag the whole page is used; without a closing tag, the text runs to the
		// end of the page.
		int body = lower.indexOf("<body");
		if (body >= 0) {
			int start = lower.indexOf('>', body) + 1;
			int end = lower.indexOf("</body", start);
			text = page.substring(start, end >= 0 ? end : page.length());
		}
		// Tags are stripped first. The limit of 7 keeps any commas in the title inside the last
		// field: "5,1,10,100,4,128,A, B" gives the title "A, B". Fewer than seven fields gives
		// null.
		String[] fields = text.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length != 7) {
			return null;
		}
		StreamInfo info = new StreamInfo();
		try {
			info.currentListeners = Integer.parseInt(fields[0].trim());
			// The second field, the stream status, is stored in online.
			info.online = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			// Any of the first six fields that is not an integer rejects the whole page.
			return null;
		}
		// Html.fromHtml decodes HTML entities in the title, such as &amp;.
		info.songTitle = Html.fromHtml(fields[6]).toString().trim();
		return info;
	}
}
