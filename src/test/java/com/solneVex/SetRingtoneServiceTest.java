/*
 * Tests SetRingtoneService by running its intent handling directly on the test thread and reading
 * back what it leaves behind. Before each test a local receiver starts recording every
 * RINGTONE_SET or ERROR action in arrival order. setAlarm builds an alarm request for an asset
 * track, calls onHandleIntent on a created service, then runs the main looper. Running the looper
 * delivers the posted broadcasts before any assertion. The success test checks the media store
 * row, the copied bytes and a single RINGTONE_SET. The failure test expects only ERROR and no
 * default alarm.
 */
package com.solneVex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * JUnit makes a new instance per test, so this list starts empty in each test.
	 */
	private final List<String> broadcasts = new ArrayList<>();

	@Before
	public void setUp() {
		// An intent matches this filter when its action is either of the two actions; the extra
		// DEFAULT category does not reject intents that lack it.
		IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
		filter.addAction(SetRingtoneService.ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent.getAction());
			}
		}, filter);
	}

	private void setAlarm(String assetUri) {
		Intent intent = new Intent(app, SetRingtoneService.class)
				.putExtra(SetRingtoneService.AUDIO_ITEM, new AudioItem(assetUri, "Track 1", "", TrackType.ASSET))
				.putExtra(SetRingtoneService.AUDIO_FOLDER, "Audio598126/playlist_0")
				.putExtra(SetRingtoneService.RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
		// Calling onHandleIntent directly runs the whole job synchronously, so its results exist
		// when this returns.
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		// LocalBroadcastManager delivers through the main looper, so without this idle the
		// broadcasts list would still be empty.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void assetBecomesTheDefaultAlarm() throws Exception {
		// The service must find this asset under the folder given in the intent, as
		// "Audio598126/playlist_0/track1.wav", the path read back below.
		setAlarm("track1.wav");

		Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
		// Reads the new default alarm's row, which should sit in the Alarms directory, keep the
		// asset's file name and be flagged as an alarm.
		Cursor row = app.getContentResolver().query(alarm, new String[] {
				MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.Audio.AudioColumns.IS_ALARM},
				null, null, null);
		assertTrue(row.moveToFirst());
		assertEquals(Environment.DIRECTORY_ALARMS + "/", row.getString(0));
		assertEquals("track1.wav", row.getString(1));
		assertEquals(1, row.getInt(2));
		row.close();
		byte[] copy = readAll(app.getContentResolver().openInputStream(alarm));
		byte[] asset = readAll(app.getAssets().open("Audio598126/playlist_0/track1.wav"));
		// The stored audio must equal the asset byte for byte, which shows a full copy and not a
		// partial write.
		assertArrayEquals(asset, copy);
		// Exactly one RINGTONE_SET and no ERROR.
		assertEquals(Arrays.asList(SetRingtoneService.RINGTONE_SET), broadcasts);
	}

	/**
	 * Reads in 4096-byte chunks until read returns -1, writing only the count read each time, then
	 * closes the stream.
	 */
	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		in.close();
		return out.toByteArray();
	}

	@Test
	public void unreadableItemBroadcastsError() {
		// No such asset exists in the folder, so the copy fails.
		setAlarm("missing.wav");

		assertEquals(Arrays.asList(SetRingtoneService.ERROR), broadcasts);
		// The failed request must leave the alarm setting untouched, so it is still unset.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}
}
