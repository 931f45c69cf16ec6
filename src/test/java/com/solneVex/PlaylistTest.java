/*
 * Tests of how Playlist moves between tracks and of AudioItem's Parcel round trip, run under
 * Robolectric. The playlist helper builds the same four-track list, a to d, for each navigation
 * test, varying only the repeat mode. The tests then set the current index and check where advance
 * and previous land. They also check that a shuffle keeps the current track and that a full pass
 * visits every track once. Each test makes its own playlist, so no state carries between them.
 */
package com.solneVex;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** Rules of Playlist and AudioItem the pages and AudioService rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The same four strings fill the first three arrays, so track n has uri a, b, c or d in order;
     * the track types mix asset, file and live.
     */
    private static Playlist playlist(Playlist.RepeatMode repeat) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "folder");
        // The repeat mode is set on the builder's field before build, so the playlist starts with
        // it.
        builder.repeatMode = repeat;
        String[] four = {"a", "b", "c", "d"};
        return builder.addTracks(four, four, four, new String[] {"asset", "file", "live", "file"}).build();
    }

    @Test
    public void advanceAndPreviousWrapOnlyWhenRepeatingAll() {
        Playlist off = playlist(Playlist.RepeatMode.OFF);
        // With repeat OFF, a manual advance from the last index 3 stays at 3, and previous from 0
        // stays at 0.
        off.setCurrentIndex(3);
        off.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(3, off.getCurrentIndex());
        off.setCurrentIndex(0);
        off.previous();
        assertEquals(0, off.getCurrentIndex());
        // Advance still moves away from the ends, from 0 to 1, so the earlier checks are about the
        // ends and not a stuck index.
        off.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(1, off.getCurrentIndex());

        Playlist all = playlist(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS both ends wrap: advance from 3 gives 0, and previous from 0 gives 3.
        all.setCurrentIndex(3);
        all.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, all.getCurrentIndex());
        all.previous();
        assertEquals(3, all.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentItemAndVisitsEveryItemOnce() {
        Playlist p = playlist(Playlist.RepeatMode.OFF);
        p.playOrder = Playlist.PlayOrder.SHUFFLE;
        // Index 2 is track c, so the check after shuffle shows the current item survives the
        // reorder.
        p.setCurrentIndex(2);
        p.shuffle();
        assertEquals("c", p.getCurrentItem().uri);

        // The current uri plus three advances gives four letters; sorting them to "abcd" proves
        // each track came once, whatever the order.
        StringBuilder visited = new StringBuilder(p.getCurrentItem().uri);
        for (int i = 0; i < 3; i++) {
            p.advance(Playlist.AdvanceReason.MANUAL);
            visited.append(p.getCurrentItem().uri);
        }
        char[] sorted = visited.toString().toCharArray();
        java.util.Arrays.sort(sorted);
        assertEquals("abcd", new String(sorted));
    }

    @Test
    public void audioItemRoundTripsThroughAParcel() {
        AudioItem item = new AudioItem("http://radio.example:8000/", "T", "D", TrackType.LIVE);
        item.album = "Al";
        item.artist = "Ar";
        item.copyright = "C";
        item.year = "Y";
        item.station = "S";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds the parcel to 0 so reading starts at the first written value instead of past the
        // end.
        parcel.setDataPosition(0);

        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);

        // Joins every field with '|' so one assertion covers all nine, with the track type
        // compared by its enum name.
        assertEquals("http://radio.example:8000/|T|D|Al|Ar|C|Y|S|LIVE", copy.uri + "|" + copy.title + "|"
            + copy.description + "|" + copy.album + "|" + copy.artist + "|" + copy.copyright + "|" + copy.year
            + "|" + copy.station + "|" + copy.trackType);
    }
}
