package com.solneVex;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The start (README "Start a page"): opens the page named by -Dpage as Android would, with its remote
 * entries served locally, prints what the screen shows and saves a PNG of the window to target/<page>.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		String page = System.getProperty("page", "Audio598126");
		String dir = "/" + page.toLowerCase() + "/";
		Map<String, String> bodies = new HashMap<String, String>();
		bodies.put(dir + "podcast.xml", "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Show</title>"
			+ "<item><title>Episode 1</title><description>The first episode</description>"
			+ "<enclosure url=\"http://media.example" + dir + "ep1.mp3\" type=\"audio/mpeg\"/></item>"
			+ "<item><title>Episode 2</title><description>The second episode</description>"
			+ "<enclosure url=\"http://media.example" + dir + "ep2.mp3\" type=\"audio/mpeg\"/></item></channel></rss>");
		bodies.put("/7.html", "<html><body>12,1,40,100,9,128,Artist - Song</body></html>");
		bodies.put(dir + "track3.mp3", "ID3\u0003\0\0\0\0\0\0");
		HttpServer server = Host.serve(bodies);
		try {
			Activity activity = Host.open(Class.forName("com.solneVex." + page).asSubclass(Activity.class)).get();
			System.out.println("Toolbar: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
			RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
			for (int i = 0; i < list.getChildCount(); i++) {
				View row = list.getChildAt(i);
				System.out.println("Row " + i + ": " + text(row, R.id.row_title) + " | " + text(row, R.id.row_description));
			}
			System.out.println("Rows: " + list.getAdapter().getItemCount() + " (" + list.getChildCount() + " on screen)");
			System.out.println("Now playing: " + text(activity, R.id.track_title) + "  " + text(activity, R.id.time_current)
				+ " / " + text(activity, R.id.time_total));
			System.out.println("Shows: " + (activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "pause" : "play")
				+ ", shuffle " + activity.getSharedPreferences("com.solneVex.AudioActivity", Context.MODE_PRIVATE).getString("PLAYLIST_MODE", "SEQUENTIAL")
				+ ", repeat " + activity.getSharedPreferences("com.solneVex.AudioActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", "OFF"));
			View decor = activity.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bitmap));
			try (OutputStream out = new FileOutputStream("target/" + page + ".png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Saved target/" + page + ".png");
		} finally {
			Host.stop(server);
			Host.reset();
		}
	}

	private static CharSequence text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText();
	}

	private static CharSequence text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}
}
