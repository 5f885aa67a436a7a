/*
 * Checks, for each screen in Screens.all(), that the shuffle and repeat indicators and the options
 * menu's radio items set AudioService's playlist and repeat modes. Colours are compared as
 * ColorFilter objects. The "off" filter is read from the shuffle indicator before any click, and
 * the "on" filter from the Next button. assertMode checks the toast, the indicator's filter and
 * the checked radio item together after each change. The second test also checks that the modes
 * are written to SharedPreferences and that a newly started screen shows them again.
 */
package com.dev.app.hala.turq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowToast;

import java.util.Collection;

/** On each screen: the shuffle and repeat indicators and radio items set the modes. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ModesTest {

    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Screens.all();
    }

    private final Screens.Screen screen;

    public ModesTest(Screens.Screen screen) {
        this.screen = screen;
    }

    @Test
    public void indicatorsCycleTheModesWithToastsColoursAndRadioItems() {
        Host host = new Host();
        AppCompatActivity activity = host.start(screen.type).get();
        AudioService service = host.service(AudioService.class);
        PlaybackTest.row(activity, 0).performClick();
        host.settle();
        ImageView shuffle = activity.findViewById(R.id.indicator_shuffle);
        ImageView repeat = activity.findViewById(R.id.indicator_repeat);
        ColorFilter off = shuffle.getColorFilter();
        // The Next button's filter is used as the on colour that a lit indicator must match.
        ColorFilter on = ((ImageView) activity.findViewById(R.id.next)).getColorFilter();
        // Checks that the two filters differ, since otherwise every colour assertion below would
        // pass trivially.
        assertNotEquals(on, off);
        // Repeat starts off, like shuffle.
        assertEquals(off, repeat.getColorFilter());

        // Shuffle toggles between two states: the first click turns it on, the second turns it off
        // again.
        shuffle.performClick();
        assertMode(host, activity, R.string.audio_shuffle_is_on, shuffle, on, R.id.shuffle_mode_on);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());
        shuffle.performClick();
        assertMode(host, activity, R.string.audio_shuffle_is_off, shuffle, off, R.id.shuffle_mode_off);
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, service.getPlaylistMode());

        // Repeat cycles through three states: ONE_TRACK, then ALL_TRACKS, then OFF. Both ONE_TRACK
        // and ALL_TRACKS show the on colour.
        repeat.performClick();
        assertMode(host, activity, R.string.repeating_current_song, repeat, on, R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        repeat.performClick();
        assertMode(host, activity, R.string.repeating_all_songs, repeat, on, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        repeat.performClick();
        assertMode(host, activity, R.string.repeat_is_off, repeat, off, R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
    }

    @Test
    public void radioItemsSetTheModesWhichTheNextStartKeeps() {
        Host host = new Host();
        AppCompatActivity activity = host.start(screen.type).get();
        AudioService service = host.service(AudioService.class);
        PlaybackTest.row(activity, 0).performClick();
        host.settle();
        ColorFilter on = ((ImageView) activity.findViewById(R.id.next)).getColorFilter();

        // Picking radio items through the menu, not the indicators, must change the same service
        // modes and indicator colours.
        MenuTest.select(host, activity, R.id.shuffle_mode_on);
        MenuTest.select(host, activity, R.id.repeat_mode_all);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(on, ((ImageView) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(on, ((ImageView) activity.findViewById(R.id.indicator_repeat)).getColorFilter());
        // The preferences file is named after AudioActivity, and each mode is stored as its enum
        // constant's name.
        SharedPreferences prefs = activity.getSharedPreferences("com.dev.app.hala.turq.AudioActivity", Context.MODE_PRIVATE);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));

        // A second activity of the same screen type must show both modes lit, and the matching
        // radio items checked.
        AppCompatActivity again = host.start(screen.type).get();
        assertEquals(on, ((ImageView) again.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(on, ((ImageView) again.findViewById(R.id.indicator_repeat)).getColorFilter());
        Menu menu = MenuTest.optionsMenu(host, again);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    private static void assertMode(Host host, AppCompatActivity activity, int toast, ImageView indicator, ColorFilter colour, int radioItem) {
        assertEquals(activity.getString(toast), ShadowToast.getTextOfLatestToast());
        assertEquals(colour, indicator.getColorFilter());
        // The menu is rebuilt each time, so the checked state reflects the latest mode.
        assertTrue(MenuTest.optionsMenu(host, activity).findItem(radioItem).isChecked());
    }
}
