/*
 * Runs user-level scenarios, once for each of four page activity classes, against the page's row
 * context menu, its options menu and the playlist the page expands from a podcast feed. setUp puts
 * the feed, one remote track and a stream status page in the served map, hands it to Host.serve
 * and opens the page through Host. Each test then long-presses rows, picks menu entries by their
 * displayed title and pumps the started services, so the services have acted before anything is
 * asserted. Tests remove or replace entries in the served map partway through to change what the
 * page receives. AsyncTasks run inline, and tearDown stops the server and clears Host, the cache
 * map and DataSource so that no state carries over to the next case.
 */
package com.solneVex;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each page's row context menu, options menu and expandable playlist, driven as a user would. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PageMenuTest {
	private static final String EPISODE = "<item><title>Episode %2$d</title><description>Part %2$d</description>"
			+ "<enclosure url=\"http://media.example/%1$s/ep%2$d.mp3\" type=\"audio/mpeg\"/></item>";
	/**
	 * Body served at track3.mp3. The assertions check only that a downloaded file exists, never
	 * what it contains.
	 */
	private static final String AUDIO = "ID3-and-some-audio-bytes";
	// rows after expansion: 2 assets, the remote file, the live stream, then the feed's episodes
	private static final int ASSET = 0, REMOTE = 2, LIVE = 3;

	/**
	 * The runner builds and runs the whole class once per name. The name labels the run in the
	 * report, and open() resolves it by reflection.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> pages() {
		// Only these four names are run.
		return Arrays.asList(new Object[][] {{"Audio598126"}, {"Audio600897"}, {"Audio600898"}, {"Audio600900"}});
	}

	/**
	 * Simple class name of the page under test, such as "Audio598126".
	 */
	private final String name;
	/**
	 * Server path prefix: the lower-cased name between slashes, such as "/audio598126/". feed()
	 * lower-cases the name the same way, so the enclosure URLs and the served paths agree.
	 */
	private final String dir;
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Maps request paths to response bodies. The server started in setUp reads it on its own
	 * threads while the test thread edits it, which is why it is a concurrent map.
	 */
	private final Map<String, String> served = new ConcurrentHashMap<>();
	/**
	 * Actions of the local broadcasts caught in the alarm test, in the order they arrived.
	 */
	private final List<String> broadcasts = new ArrayList<>();
	private HttpServer server;
	/**
	 * Lifecycle controller of the open page. open() replaces it when the feed test reopens the
	 * page.
	 */
	private ActivityController<? extends Activity> controller;
	/**
	 * The activity under test. It is reassigned together with controller.
	 */
	private Activity page;

	public PageMenuTest(String name) {
		this.name = name;
		this.dir = "/" + name.toLowerCase() + "/";
	}

	@Before
	public void setUp() throws Exception {
		// Runs every AsyncTask synchronously on the calling thread, so lookups the page starts
		// have finished by the time the next step runs.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Two episodes, so the expanded list has six rows: the page's own four entries, then the
		// two episodes.
		served.put(dir + "podcast.xml", feed(2));
		served.put(dir + "track3.mp3", AUDIO);
		// Status page for the live row. The track info test expects its fields to appear as 12
		// listeners, 9 unique, 30 peak, 100 max, 128 kbps and the song "Artist - Song".
		served.put("/7.html", "<html><body>12,1,30,100,9,128,Artist - Song</body></html>");
		server = Host.serve(served);
		// Opened last, after every body is in place, because the page expands the feed while it
		// opens, as the first assertions of the feed test show.
		open();
	}

	@After
	public void tearDown() {
		Host.stop(server);
		Host.reset();
		// The cache map and the DataSource registrations are reached through static calls, so they
		// are cleared here rather than left for the next case.
		AudioCacheService.putCacheMap("audio_cache.dat", null);
		DataSource.reset();
	}

	/**
	 * Builds an RSS 2.0 channel titled "Show" with items numbered 1 to episodes. A count of zero
	 * gives a channel with no items.
	 */
	private String feed(int episodes) {
		StringBuilder rss = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Show</title>");
		for (int i = 1; i <= episodes; i++) {
			rss.append(String.format(EPISODE, name.toLowerCase(), i));
		}
		return rss.append("</channel></rss>").toString();
	}

	private void open() throws ClassNotFoundException {
		// Loads com.solneVex.<name>. asSubclass throws ClassCastException if that class does not
		// extend Activity.
		controller = Host.open(Class.forName("com.solneVex." + name).asSubclass(Activity.class));
		page = controller.get();
	}

	/**
	 * Gives the list a fixed 1080 by 5000 pixel size and lays it out. The height keeps rows far
	 * down the list bound without scrolling. Without a layout pass,
	 * findViewHolderForAdapterPosition finds no holders.
	 */
	private RecyclerView list() {
		RecyclerView list = (RecyclerView) page.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 5000);
		return list;
	}

	private View row(int position) {
		// Throws NullPointerException when no holder is bound at that position, for example past
		// the end of the list.
		return list().findViewHolderForAdapterPosition(position).itemView;
	}

	private String rowTitle(int position) {
		return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
	}

	/** The row's state icon, 0 when hidden. */
	private int rowState(int position) {
		// Runs posted UI work first, so the icon reflects the latest cache state. The id returned
		// is the resource Robolectric recorded when it created the drawable.
		ShadowLooper.idleMainLooper();
		ImageView state = (ImageView) row(position).findViewById(R.id.row_state);
		return state.getVisibility() == View.VISIBLE ? shadowOf(state.getDrawable()).getCreatedFromResId() : 0;
	}

	/** Long-presses the row and taps the context menu entry with that title. */
	private void pick(int position, int title) {
		// performLongClick returns false when nothing handled the press, so a row without a
		// context menu fails here instead of later.
		assertTrue(row(position).performLongClick());
		// The context menu shows as an AlertDialog whose adapter lists MenuItems. Entries are
		// matched by their displayed title, not by item id.
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter entries = menu.getListView().getAdapter();
		for (int i = 0; i < entries.getCount(); i++) {
			if (((MenuItem) entries.getItem(i)).getTitle().toString().equals(app.getString(title))) {
				shadowOf(menu).clickOnItem(i);
				return;
			}
		}
		// No entry on this row's menu had that title.
		throw new AssertionError("no menu entry " + app.getString(title));
	}

	/**
	 * Returns null for a view that is not VISIBLE, so a test can assert that a field is hidden
	 * with assertEquals(null, ...).
	 */
	private String text(Dialog dialog, int id) {
		TextView view = (TextView) dialog.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	/**
	 * Taps the positive button of a support-library AlertDialog, then runs what the tap posts. The
	 * cast fails for framework dialogs.
	 */
	private static void clickOk(Dialog dialog) {
		((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Closes the info dialog. Android calls onPrepareDialog on every showDialog, Robolectric only when
	 * it creates the dialog, so the dialog is also forgotten to have it prepared again next time.
	 */
	private void close(Dialog info) {
		clickOk(info);
		// Dialog id 2 is the info dialog. Id 3, used in the track info test, is the progress
		// dialog.
		page.removeDialog(2);
	}

	/**
	 * Asset rows take artist, album and year from MediaMetadataRetriever tags, shown behind a
	 * progress dialog. The live row adds a status block from the status page, or shows the row
	 * alone when that page is gone.
	 */
	@Test
	public void trackInfoShowsTagsOrTheStreamStatus() {
		// every descriptor the retriever is given reads as an asset with these tags
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		// Given the descriptor transform above, any retriever opened on a file descriptor reads
		// the tags registered for this "asset" source.
		DataSource asset = DataSource.toDataSource("asset");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2004");

		pick(ASSET, R.string.audio_context_menu_track_info);
		// The lookup result is posted, so the dialog showing right after the tap is the progress
		// dialog.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		// Running the posted result is the point where the info dialog replaces the progress
		// dialog.
		ShadowLooper.idleMainLooper();
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals(null, shadowOf(page).getDialogById(3)); // removed (Robolectric does not dismiss it)
		// No title or description tag was registered, so these two fields come from the row
		// itself.
		assertEquals("Morning Tone", text(info, R.id.title_text));
		assertEquals("The Artist", text(info, R.id.artist_text));
		assertEquals("The Album", text(info, R.id.album_text));
		assertEquals("2004", text(info, R.id.year_text));
		assertEquals("A short tone from the app", text(info, R.id.description_text));
		close(info);

		pick(LIVE, R.string.audio_context_menu_track_info);
		ShadowLooper.idleMainLooper();
		info = ShadowDialog.getLatestDialog();
		// The song from the status page follows the row title after a blank line.
		assertEquals("Live Radio\n\nArtist - Song", text(info, R.id.title_text));
		assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 30\nMax listeners: 100\nBitrate: 128 kbps",
				text(info, R.id.shoutcast_text));
		assertEquals(null, text(info, R.id.artist_text));
		close(info);

		// without a status page the dialog shows the item alone
		served.remove("/7.html");
		pick(LIVE, R.string.audio_context_menu_track_info);
		ShadowLooper.idleMainLooper();
		info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		// Without the status page the title is the row title alone, and the status field is
		// hidden.
		assertEquals("Live Radio", text(info, R.id.title_text));
		assertEquals(null, text(info, R.id.shoutcast_text));
		close(info);

		// the progress dialog coming back with no track pending (as after a restart) gives the toast
		page.showDialog(3);
		ShadowLooper.idleMainLooper();
		assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Write-settings access is denied first, so the page must send the user to the system screen
	 * before it asks for storage access. The alarm is set only after both are granted.
	 */
	@Test
	public void setAsAlarmAsksForBothPermissionsThenSetsTheSound() {
		// Records every RINGTONE_SET local broadcast. The filter comes from filter() below.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent.getAction());
			}
		}, filter(SetRingtoneService.RINGTONE_SET));
		AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		// Settings.System.canWrite reads this app-op mode, as the next assertion confirms.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		assertFalse(Settings.System.canWrite(app));

		pick(ASSET, R.string.audio_context_menu_alarm_sound);
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.write_settings_permission_request), text(ask, android.R.id.message));
		clickOk(ask);
		// The page opens the system settings screen for a result. The same intent is handed back
		// in receiveResult below.
		ShadowActivity.IntentForResult settings = shadowOf(page).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

		// the user allows it in the system screen and comes back
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// After RESULT_OK, with write access now allowed, the page requests WRITE_EXTERNAL_STORAGE
		// as the second permission.
		shadowOf(page).receiveResult(settings.intent, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest storage = shadowOf(page).getLastRequestedPermission();
		assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(storage.requestedPermissions));
		// No alarm sound is set until storage access is granted.
		assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Delivers the grant under the request code and permissions the page itself used. The
		// service the page starts is then pumped.
		page.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		Host.pumpStartedServices(app);

		// A non-null alarm URI and exactly one RINGTONE_SET broadcast show that the service
		// finished.
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
		assertEquals(Arrays.asList(SetRingtoneService.RINGTONE_SET), broadcasts);
	}

	/**
	 * Filter for one action plus CATEGORY_DEFAULT. An IntentFilter matches an intent only if it
	 * has every category the intent carries, so this also accepts intents that add the default
	 * category.
	 */
	private static IntentFilter filter(String action) {
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		return filter;
	}

	/**
	 * Reads the next started activity, unwraps a chooser to its inner intent and checks that it is
	 * a plain-text SEND. Each call consumes one started activity, so two shares need two calls.
	 */
	private String sharedText() {
		Intent intent = shadowOf(app).getNextStartedActivity();
		if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
			intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
		}
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals("text/plain", intent.getType());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void shareSendsTheTrackDetails() {
		pick(REMOTE, R.string.audio_context_menu_share);
		assertEquals("Listening to Remote Track http://media.example" + dir + "track3.mp3", sharedText());

		// the options menu shares the track that plays
		row(ASSET).performClick();
		// Playback runs through a started service, which has to be pumped before the options-menu
		// share can pick up the playing track.
		Host.pumpStartedServices(app);
		shadowOf(page).clickMenuItem(R.id.share);
		// The asset's share text has no URL after the title.
		assertEquals("Listening to Morning Tone", sharedText());
	}

	@Test
	public void offlineCopyIsDownloadedPlayedAndDeleted() {
		// Cache service instance, queried below for item state, file path and cached flag.
		AudioCacheService cache = Host.service(AudioCacheService.class);
		String uri = "http://media.example" + dir + "track3.mp3";

		// download, then cancel at once: as on a device, the cancel reaches the downloader (on the
		// main thread) before its worker gets to the file
		pick(REMOTE, R.string.audio_context_menu_download);
		// The download icon shows on the row while the download is pending.
		assertEquals(android.R.drawable.stat_sys_download, rowState(REMOTE));
		pick(REMOTE, R.string.audio_context_menu_cancel_download);
		// Started services are read in the order they were started: the download first, then the
		// cancel. The cancel goes through onStartCommand before the download reaches
		// onHandleIntent.
		Intent download = shadowOf(app).getNextStartedService();
		FileDownloader downloader = Host.service(FileDownloader.class);
		downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
		downloader.onHandleIntent(download);
		Host.pumpStartedServices(app);
		// A cancelled item leaves no file behind, and its row loses the icon.
		assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(uri).state);
		assertFalse(new File(cache.getFilePath(uri)).exists());
		assertEquals(0, rowState(REMOTE));

		// Downloading again after a cancel runs to completion once the services are pumped.
		pick(REMOTE, R.string.audio_context_menu_download);
		Host.pumpStartedServices(app);
		File copy = new File(cache.getFilePath(uri));
		assertTrue(copy.exists());
		// stat_sys_download_done marks a completed copy.
		assertEquals(android.R.drawable.stat_sys_download_done, rowState(REMOTE));

		// played from the copy, not streamed
		pick(REMOTE, R.string.audio_context_menu_play_download);
		Host.pumpStartedServices(app);
		AudioService player = Host.service(AudioService.class);
		assertTrue(player.isPlaying());
		assertEquals(uri, player.getCurrentItem().uri);
		assertFalse(player.isStreaming());

		shadowOf(page).clickMenuItem(R.id.stop);
		Host.pumpStartedServices(app);
		// The delete entry is picked only after playback is stopped from the options menu.
		pick(REMOTE, R.string.audio_context_menu_delete_download);
		Host.pumpStartedServices(app);
		assertFalse(copy.exists());
		// Deleting removes both the file and the cache entry, and clears the row icon.
		assertFalse(cache.isCached(uri));
		assertEquals(0, rowState(REMOTE));
	}

	/**
	 * The expanded feed is saved as <name>_playlist.json. Reopening with the feed gone must still
	 * show it, and refresh must fetch the feed anew.
	 */
	@Test
	public void feedIsExpandedSavedReloadedAndRefreshed() throws Exception {
		// Six rows: the page's four, plus the two episodes served in setUp.
		assertEquals(6, list().getAdapter().getItemCount());
		assertEquals("Episode 1", rowTitle(4));
		assertTrue(app.getFileStreamPath(name + "_playlist.json").exists());

		// reopened within a day: the saved playlist is shown without asking for the feed
		controller.pause().stop().destroy();
		// With the feed gone, any fetch would fail, so the six rows can only come from the saved
		// file.
		served.remove(dir + "podcast.xml");
		open();
		assertEquals(6, list().getAdapter().getItemCount());
		assertEquals("Episode 2", rowTitle(5));

		// Three episodes now. Refresh fetches the feed instead of using the saved file, giving
		// seven rows with Episode 3 last.
		served.put(dir + "podcast.xml", feed(3));
		shadowOf(page).clickMenuItem(R.id.refresh);
		Host.pumpStartedServices(app);
		assertEquals(7, list().getAdapter().getItemCount());
		assertEquals("Episode 3", rowTitle(6));
	}
}
