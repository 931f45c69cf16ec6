/*
 * Checks, for each of four page activity classes, what an opened page shows and how rows and
 * player buttons drive AudioService. It also checks how the shuffle and repeat toggles are stored
 * in preferences and passed to the service, and what survives recreation and a relaunch from the
 * playback notification. open() serves a two-episode feed under the page's lower-cased directory
 * and opens the page through Host. Expected titles, descriptions and file URIs are read from the
 * page's own string arrays named <page>_track_<kind>. Clicks pump the started services so the
 * service has acted before assertions run. Row lookups scroll, then lay out the whole window, so
 * the target row is bound.
 */
package com.solneVex;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each page opened, played, shuffled and repeated, and recreated, driven as a user would. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PagePlaybackTest {
	/**
	 * Each name runs the whole class once, with the name shown in the report.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> pages() {
		return Arrays.asList(new Object[][] {{"Audio598126"}, {"Audio600897"}, {"Audio600898"}, {"Audio600900"}});
	}

	/**
	 * Simple class name of the page, also used to build its resource names.
	 */
	private final String page;
	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;
	private ActivityController<? extends Activity> controller;
	private Activity activity;

	public PagePlaybackTest(String page) {
		this.page = page;
	}

	@Before
	public void open() throws Exception {
		// The page class is resolved from its simple name and must extend Activity.
		Class<? extends Activity> cls = Class.forName("com.solneVex." + page).asSubclass(Activity.class);
		String dir = "/" + page.toLowerCase() + "/";
		Map<String, String> bodies = new HashMap<String, String>();
		// Two episodes, so the list expands to the page's four rows plus these two.
		bodies.put(dir + "podcast.xml", "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Show</title>"
			+ "<item><title>Episode 1</title><description>First</description><enclosure url=\"http://media.example" + dir
			+ "ep1.mp3\" type=\"audio/mpeg\"/></item><item><title>Episode 2</title><description>Second</description>"
			+ "<enclosure url=\"http://media.example" + dir + "ep2.mp3\" type=\"audio/mpeg\"/></item></channel></rss>");
		server = Host.serve(bodies);
		controller = Host.open(cls);
		activity = controller.get();
	}

	@After
	public void close() {
		// server is null if open() threw before Host.serve returned.
		if (server != null) {
			Host.stop(server);
		}
		Host.reset();
		// Cache state kept by AudioCacheService is cleared so it does not reach the next case.
		AudioCacheService.putCacheMap("audio_cache.dat", null);
	}

	@Test
	public void openShowsTitleTrackListAndPlayer() {
		// The toolbar title is the string named <page>_activity_title, for example
		// Audio598126_activity_title.
		int titleId = activity.getResources().getIdentifier(page + "_activity_title", "string", activity.getPackageName());
		assertEquals(activity.getString(titleId), ((Toolbar) view(R.id.toolbar)).getTitle().toString());
		// The feed entry is expanded into its two episodes.
		String[] titles = array("titles"), descriptions = array("descriptions");
		// Expected rows: the first four entries of the page's title and description arrays, then
		// the feed's two episodes.
		String[][] rows = {{titles[0], descriptions[0]}, {titles[1], descriptions[1]}, {titles[2], descriptions[2]},
			{titles[3], descriptions[3]}, {"Episode 1", "First"}, {"Episode 2", "Second"}};
		assertEquals(rows.length, list().getAdapter().getItemCount());
		for (int i = 0; i < rows.length; i++) {
			View row = row(i);
			assertEquals(rows[i][0], ((TextView) row.findViewById(R.id.row_title)).getText().toString());
			assertEquals(rows[i][1], ((TextView) row.findViewById(R.id.row_description)).getText().toString());
		}
		// Player controls all show on open. Pause is hidden while nothing plays, both times read
		// 0:00 and the title reads no_track.
		for (int id : new int[] {R.id.play, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar}) {
			assertEquals(View.VISIBLE, view(id).getVisibility());
		}
		assertEquals(View.GONE, view(R.id.pause).getVisibility());
		assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		assertEquals("0:00", text(R.id.time_total));
	}

	@Test
	public void rowsAndButtonsDriveTheService() {
		AudioService service = Host.service(AudioService.class);
		// Tapping row 1 plays files[1] and shows its title, total time and pause button.
		row(1).performClick();
		Host.pumpStartedServices(app);
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
		assertEquals(array("files")[1], service.getCurrentItem().uri);
		assertEquals(array("titles")[1], text(R.id.track_title));
		assertEquals("1:00", text(R.id.time_total));
		assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
		assertEquals(View.GONE, view(R.id.play).getVisibility());
		// The foreground notification carries the playing track's title.
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals(array("titles")[1], notification.extras.getString(Notification.EXTRA_TITLE));

		// Two seconds of main-looper time advance the elapsed time to 0:02.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals("0:02", text(R.id.time_current));
		SeekBar seekBar = (SeekBar) view(R.id.seekbar);
		// Calls the listener directly with fromUser true, as a drag to 30000 ms would. The service
		// then reports a position of 30 seconds.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		ShadowLooper.idleMainLooper();
		assertEquals(30, service.getPosition() / 1000);
		assertEquals("0:30", text(R.id.time_current));

		click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		// The elapsed time blinks while paused.
		View time = view(R.id.time_current);
		// The visibility toggles every 500 ms. It differs after one half-second and has returned
		// after the next.
		int before = time.getVisibility();
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		int blinked = time.getVisibility();
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertNotEquals(before, blinked);
		assertEquals(before, time.getVisibility());

		click(R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
		// Resuming playback leaves the elapsed time visible.
		assertEquals(View.VISIBLE, time.getVisibility());
		// next and prev move one row in list order, here from 1 to 2 and back. Playback keeps
		// running.
		click(R.id.next);
		assertEquals(array("files")[2], service.getCurrentItem().uri);
		assertEquals(array("titles")[2], text(R.id.track_title));
		click(R.id.prev);
		assertEquals(array("files")[1], service.getCurrentItem().uri);
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
	}

	@Test
	public void shuffleAndRepeatTogglesAreKeptAndReachTheService() {
		AudioService service = Host.service(AudioService.class);
		// The toggles are stored under PLAYLIST_MODE and REPEAT_MODE in the preferences file named
		// com.solneVex.AudioActivity.
		SharedPreferences prefs = activity.getSharedPreferences("com.solneVex.AudioActivity", Context.MODE_PRIVATE);
		ImageView shuffle = (ImageView) view(R.id.indicator_shuffle);
		// Colour filter while shuffle is off. Turning shuffle on must change it, and turning it
		// off must restore an equal filter.
		Object offTint = shuffle.getColorFilter();
		click(R.id.indicator_shuffle);
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.PlayOrder.SHUFFLE, service.getPlaylist().playOrder);
		assertNotEquals(offTint, shuffle.getColorFilter());
		click(R.id.indicator_shuffle);
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.PlayOrder.SEQUENTIAL, service.getPlaylist().playOrder);
		assertEquals(offTint, shuffle.getColorFilter());

		ImageView repeat = (ImageView) view(R.id.indicator_repeat);
		// Starting from off, three clicks cycle repeat through ONE_TRACK, ALL_TRACKS and back to
		// OFF. The icon changes with the first two.
		click(R.id.indicator_repeat);
		assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		click(R.id.indicator_repeat);
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		click(R.id.indicator_repeat);
		assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
		assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
	}

	@Test
	public void recreateKeepsListPositionTrackInfoAndStatus() {
		// Plays row 2, so there is a status line to keep across recreation.
		row(2).performClick();
		Host.pumpStartedServices(app);
		String status = text(R.id.track_title);
		assertEquals(array("titles")[2], status);
		// Runs the track info lookup inline, so its dialog is showing before recreation.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		showTrackInfo(0);
		assertEquals(array("titles")[0], trackInfoTitle());
		// Scrolling to the last row moves the first fully visible row past 0, giving a scroll
		// position to check after recreation.
		row(list().getAdapter().getItemCount() - 1);
		int first = ((LinearLayoutManager) list().getLayoutManager()).findFirstCompletelyVisibleItemPosition();
		assertTrue(first > 0);

		// recreate builds a new activity instance, so the field is reassigned before anything else
		// is looked up.
		controller.recreate();
		activity = controller.get();
		Host.pumpStartedServices(app);
		// Lays out the new window so the layout manager can report positions.
		layout();
		assertEquals(first, ((LinearLayoutManager) list().getLayoutManager()).findFirstCompletelyVisibleItemPosition());
		assertEquals(array("titles")[0], trackInfoTitle());
		assertEquals(status, text(R.id.track_title));
	}

	@Test
	public void recreateWhileTrackInfoIsLookedUpFinishesTheLookup() {
		// The executor drops the lookup, so it never finishes on the old page. Switching back to
		// inline runs any lookup the new page starts at once.
		ShadowPausedAsyncTask.overrideExecutor(task -> { }); // still running when the screen turns
		showTrackInfo(0);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

		controller.recreate();
		activity = controller.get();
		activity.showDialog(3); // the progress dialog, brought back as Android restores it
		Host.pumpStartedServices(app);
		// The info dialog for row 0 shows, so the new page completed the lookup the old page left
		// unfinished.
		assertEquals(array("titles")[0], trackInfoTitle());
	}

	@Test
	public void pageOpenedFromTheNotificationPlaysItsTrackOnlyOnce() {
		row(1).performClick();
		Host.pumpStartedServices(app);
		AudioService service = Host.service(AudioService.class);
		// The intent saved in the notification's content PendingIntent is the one a tap would send
		// to relaunch the page.
		Intent fromNotification = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
		controller.pause().stop().destroy();
		// A new page is built with that intent, and it must keep the track already playing.
		controller = Robolectric.buildActivity(activity.getClass(), fromNotification).setup();
		activity = controller.get();
		Host.pumpStartedServices(app);
		assertEquals(array("files")[1], service.getCurrentItem().uri);
		shadowOf(activity).clickMenuItem(R.id.stop);
		Host.pumpStartedServices(app);

		// the user stopped it, and turning the screen does not start it again
		controller.recreate();
		activity = controller.get();
		Host.pumpStartedServices(app);
		assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
	}

	/** Track info of the row, from its context menu. */
	private void showTrackInfo(int position) {
		// Builds the row's context menu in memory instead of by long press, then selects the last
		// item whose title matches track info.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row(position).createContextMenu(menu);
		MenuItem info = null;
		for (int i = 0; i < menu.size(); i++) {
			if (activity.getString(R.string.audio_context_menu_track_info).equals(menu.getItem(i).getTitle().toString())) {
				info = menu.getItem(i);
			}
		}
		assertNotNull(info);
		// The handler is called directly, as the framework would after a tap, and the posted
		// result is then run.
		activity.onContextItemSelected(info);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Title text of the latest dialog, which must be showing.
	 */
	private String trackInfoTitle() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
	}

	/**
	 * Looks up the array by name: page Audio598126 with name "files" gives
	 * Audio598126_track_files. getIdentifier returns 0 for an unknown name, and getStringArray
	 * then throws.
	 */
	private String[] array(String name) {
		return activity.getResources().getStringArray(activity.getResources().getIdentifier(page + "_track_" + name, "array", activity.getPackageName()));
	}

	private View view(int id) {
		return activity.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	/**
	 * Fails if no listener handled the click, then pumps the started services so their response is
	 * in place.
	 */
	private void click(int id) {
		assertTrue(view(id).performClick());
		Host.pumpStartedServices(app);
	}

	private RecyclerView list() {
		return (RecyclerView) view(R.id.recycler);
	}

	/** The row of position i, scrolled into view. */
	private View row(int i) {
		// Scrolls first, then lays out, so a holder for i is bound.
		// findViewHolderForAdapterPosition returns null for unbound rows.
		list().scrollToPosition(i);
		layout();
		return list().findViewHolderForAdapterPosition(i).itemView;
	}

	private void layout() {
		// Runs posted work, then measures and lays out the decor view at its current size, so
		// scrolls and adapter changes reach the list.
		ShadowLooper.idleMainLooper();
		View decor = activity.getWindow().getDecorView();
		decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
			View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
		decor.layout(decor.getLeft(), decor.getTop(), decor.getRight(), decor.getBottom());
	}
}
