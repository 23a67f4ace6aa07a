/*
 * Robolectric tests of the album screens against AccountServer, logged in as the seeded user
 * before each test. They cover the album grid, the details page and its share action, demo tracks
 * that play one at a time, a slow-loading track, hiding of empty sections, and time formatting.
 * Playback time moves forward by idling the main looper on its simulated clock. ShadowMediaPlayer
 * plays no audio and takes each track's length from media info registered per URL.
 */
package com.dorsaria.miinfm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorsaria.miinfm.R;
import com.dorsaria.miinfm.ServerTestBase;
import com.dorsaria.miinfm.account.data.Album;

import java.time.Duration;
import java.util.stream.IntStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * A fixed screen size keeps the cell positions and child counts checked below the same on every
 * run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class AlbumsActivityTest extends ServerTestBase {

    @Before
    public void login() throws Exception {
        // Every test needs the stored session, so loginAs runs before any activity starts.
        loginAs(KNOWN_PHONE);
        // The host's player learns the demo tracks' lengths (as the album lists them) from their files.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.baseUrl() + "audio/101_1.wav"),
                new ShadowMediaPlayer.MediaInfo(184_000, 0));
        // 184 000 ms is 3:04 and 212 000 ms is 3:32. A preparation delay of 0 makes both tracks
        // ready at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.baseUrl() + "audio/101_2.wav"),
                new ShadowMediaPlayer.MediaInfo(212_000, 0));
    }

    /**
     * Finds only cells that are currently laid out; a position that is not laid out gives null.
     */
    private static View cell(RecyclerView list, int pos) {
        return list.getLayoutManager().findViewByPosition(pos);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Moves the main looper's simulated clock forward one second and runs the tasks that come due.
     * In the checks below, each tick adds one second of played time.
     */
    private static void tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void gridOpensDetailsWhoseTracksPlayOneAtATime() {
        AlbumsActivity albums = Robolectric.buildActivity(AlbumsActivity.class).setup().get();
        RecyclerView grid = albums.albumsGrid;
        // Waits until all five cells exist and every icon has a drawable, meaning both the album
        // list and its images have arrived.
        waitFor(() -> grid.getChildCount() == 5 && IntStream.range(0, 5)
                .allMatch(i -> ((ImageView) cell(grid, i).findViewById(R.id.album_icon)).getDrawable() != null));
        String[] names = {"Morning Forest", "Harbour Lights", "Tales Before Sleep", "City Rhythms", "Classical Moments"};
        for (int i = 0; i < 5; i++) {
            View c = cell(grid, i);
            assertEquals(names[i], text(c, R.id.album_name));
            // Albums 101 and 102 are bound to this user.
            assertEquals(i < 2, c.findViewById(R.id.album_purchased_label).getVisibility() == View.VISIBLE);
        }
        // Two columns: the second cell sits beside the first, the third below.
        assertEquals(cell(grid, 0).getTop(), cell(grid, 1).getTop());
        // Together with the equal tops above, these checks confirm a two-column layout.
        assertTrue(cell(grid, 1).getLeft() > cell(grid, 0).getLeft());
        assertTrue(cell(grid, 2).getTop() > cell(grid, 0).getTop());

        // The click should start AlbumDetailsActivity. Only the Intent is recorded, so the next
        // lines build that activity from it.
        cell(grid, 0).performClick();
        Intent next = shadowOf(albums).getNextStartedActivity();
        AlbumDetailsActivity details = Robolectric.buildActivity(AlbumDetailsActivity.class, next).setup().get();
        ImageView intro = details.findViewById(R.id.album_introduction_image);
        // Waits for the details answer, meaning a title, plus both images loaded.
        waitFor(() -> ((TextView) details.findViewById(R.id.album_title)).length() > 0
                && ((ImageView) details.findViewById(R.id.album_cover)).getDrawable() != null
                && intro.getDrawable() != null);
        View page = details.getWindow().getDecorView();
        assertEquals("Morning Forest", text(page, R.id.album_title));
        assertEquals("2023-03-15", text(page, R.id.issuing_date));
        assertEquals("Lena Hart", text(page, R.id.artist));
        assertEquals("3", text(page, R.id.number));
        // The album duration is shown without a leading zero on the minutes, unlike the mm:ss
        // track times below.
        assertEquals("9:23", text(page, R.id.duration));
        assertEquals("Field recordings and soft piano for slow mornings.", text(page, R.id.brief_introduction));
        // Sharing goes through a chooser that wraps an ACTION_SEND Intent whose text names the
        // album.
        details.findViewById(R.id.btn_share).performClick();
        Intent chooser = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("Morning Forest"));

        RecyclerView demos = details.findViewById(R.id.demo_list);
        // The adapter has three tracks but only two need to be laid out, which is why only cells 0
        // and 1 are used.
        waitFor(() -> demos.getAdapter().getItemCount() == 3 && demos.getChildCount() >= 2);
        // 184 000 ms is 184 s, which is 3 min 4 s, shown as 03:04.
        assertEquals("03:04", text(cell(demos, 0), R.id.total_time));
        cell(demos, 0).findViewById(R.id.demo_icon).performClick();
        tick();
        assertEquals("00:01", text(cell(demos, 0), R.id.played_time));
        tick();
        assertEquals("00:02", text(cell(demos, 0), R.id.played_time));
        // Seek-bar progress counts seconds: 2 after two ticks.
        assertEquals(2, ((SeekBar) cell(demos, 0).findViewById(R.id.seekbar)).getProgress());

        // Another track takes over: the first one goes back to 00:00.
        cell(demos, 1).findViewById(R.id.demo_icon).performClick();
        tick();
        assertEquals("00:00", text(cell(demos, 0), R.id.played_time));
        assertEquals("00:01", text(cell(demos, 1), R.id.played_time));
        // Read from the activity's private mediaPlayer field. Its data source shows that the
        // second track's URL is the one playing.
        MediaPlayer player = ReflectionHelpers.getField(details, "mediaPlayer");
        assertEquals(DataSource.toDataSource(server.baseUrl() + "audio/101_2.wav"), shadowOf(player).getDataSource());

        // Tapping the playing track stops it.
        cell(demos, 1).findViewById(R.id.demo_icon).performClick();
        tick();
        // A second tap on the playing track stops the player and resets both its time and its seek
        // bar to zero.
        assertFalse(player.isPlaying());
        assertEquals("00:00", text(cell(demos, 1), R.id.played_time));
        assertEquals(0, ((SeekBar) cell(demos, 1).findViewById(R.id.seekbar)).getProgress());

        // Back finishes only the details page; the grid activity stays open.
        details.findViewById(R.id.btn_back).performClick();
        assertTrue(details.isFinishing());
        assertFalse(albums.isFinishing());
    }

    /**
     * Builds the details page from an Album that carries only an id, then waits for a title,
     * meaning the details answer has arrived.
     */
    private AlbumDetailsActivity openDetails(String albumId) {
        Album album = new Album();
        album.setAlbumId(albumId);
        Intent intent = new Intent().putExtra("extra_album", album);
        AlbumDetailsActivity details = Robolectric.buildActivity(AlbumDetailsActivity.class, intent).setup().get();
        waitFor(() -> ((TextView) details.findViewById(R.id.album_title)).length() > 0);
        return details;
    }

    @Test
    public void slowTrackLoadsWithoutBlockingAndLeavingReleasesThePlayer() {
        // This track takes 3 s to load.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.baseUrl() + "audio/101_1.wav"),
                new ShadowMediaPlayer.MediaInfo(184_000, 3000));
        // This album is built after the media info above replaced the @Before entry for 101_1 with
        // one that takes 3000 ms to prepare.
        Album album = new Album();
        album.setAlbumId("101");
        // The controller is kept so the test can run pause, stop and destroy itself.
        ActivityController<AlbumDetailsActivity> details = Robolectric.buildActivity(AlbumDetailsActivity.class,
                new Intent().putExtra("extra_album", album)).setup();
        RecyclerView demos = details.get().findViewById(R.id.demo_list);
        waitFor(() -> demos.getChildCount() >= 1);
        MediaPlayer player = ReflectionHelpers.getField(details.get(), "mediaPlayer");
        // Measured on the simulated clock: the tap must return before 3000 ms of it pass.
        long tapped = SystemClock.uptimeMillis();
        cell(demos, 0).findViewById(R.id.demo_icon).performClick();
        // The tap does not wait for the load.
        assertTrue(SystemClock.uptimeMillis() - tapped < 3000);
        // Stopped before it has loaded: it does not start once loaded.
        cell(demos, 0).findViewById(R.id.demo_icon).performClick();
        // Four seconds covers the 3 s preparation, yet the player must still not be playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(player.isPlaying());
        // Tapping again starts a new load, which finishes within the next four seconds and then
        // plays.
        cell(demos, 0).findViewById(R.id.demo_icon).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(player.isPlaying());

        // Destroying the activity must release the player; release puts a ShadowMediaPlayer in the
        // END state.
        details.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void sectionsWithoutContentHideAndTimesFormat() {
        // 103 has no demo tracks, 102 no introduction image.
        AlbumDetailsActivity noTracks = openDetails("103");
        assertEquals(View.GONE, noTracks.findViewById(R.id.trial_listening).getVisibility());
        assertEquals(View.VISIBLE, noTracks.findViewById(R.id.introduction).getVisibility());
        AlbumDetailsActivity noImage = openDetails("102");
        assertEquals(View.VISIBLE, noImage.findViewById(R.id.trial_listening).getVisibility());
        assertEquals(View.GONE, noImage.findViewById(R.id.introduction).getVisibility());

        // formatTime is private, so it is called by reflection with a number of seconds. 125 gives
        // 02:05, 9 gives 00:09, and 6000 gives 100:00, because minutes are not capped at two
        // digits.
        assertEquals("02:05", ReflectionHelpers.callInstanceMethod(noImage, "formatTime", ClassParameter.from(int.class, 125)));
        assertEquals("100:00", ReflectionHelpers.callInstanceMethod(noImage, "formatTime", ClassParameter.from(int.class, 6000)));
        assertEquals("00:09", ReflectionHelpers.callInstanceMethod(noImage, "formatTime", ClassParameter.from(int.class, 9)));
    }
}
