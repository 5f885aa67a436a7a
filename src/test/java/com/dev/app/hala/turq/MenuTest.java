/*
 * Checks, for each screen in Screens.all(), the Share item in the options menu and in a row's
 * long-press dialog, plus Go to current track and Stop. Results are read through the Robolectric
 * shadows: the next started activity for Share, the latest toast, and AudioService's state.
 * optionsMenu and select are static, and ModesTest calls them to open the toolbar menu and pick
 * items in the same way. Each test first plays a row, so there is a current track for Share and
 * Stop to act on.
 */
package com.dev.app.hala.turq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collection;

/** On each screen: Share from both menus, Go to current track and Stop. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class MenuTest {

    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Screens.all();
    }

    private final Screens.Screen screen;

    public MenuTest(Screens.Screen screen) {
        this.screen = screen;
    }

    @Test
    public void shareInTheOptionsMenuSendsWhatIsPlaying() {
        Host host = new Host();
        AppCompatActivity activity = host.start(screen.type).get();
        // Playing row 1 makes titles[1] the track that Share is expected to send.
        PlaybackTest.row(activity, 1).performClick();
        host.settle();

        select(host, activity, R.id.share);
        assertSharesTrack(activity, activity.getResources().getStringArray(screen.titles)[1]);
    }

    @Test
    public void shareInARowsContextMenuSendsThatTrack() {
        Host host = new Host();
        AppCompatActivity activity = host.start(screen.type).get();

        PlaybackTest.row(activity, 1).performLongClick();
        host.settle();
        // The long press opens an AlertDialog whose list holds the row's context menu items, so
        // Share is found by its text rather than by a fixed position.
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        String share = activity.getString(R.string.audio_context_menu_share);
        for (int i = 0; i < items.getCount(); i++) {
            if (share.equals(items.getItemAtPosition(i).toString())) {
                // Every item whose text equals the Share string is clicked, so a list without a
                // Share item clicks nothing and the assertion below then fails.
                shadowOf(items).performItemClick(i);
            }
        }
        host.settle();
        assertSharesTrack(activity, activity.getResources().getStringArray(screen.titles)[1]);
    }

    @Test
    public void goToCurrentTrackToastsAndStopStopsPlayback() {
        Host host = new Host();
        AppCompatActivity activity = host.start(screen.type).get();
        AudioService service = host.service(AudioService.class);
        PlaybackTest.row(activity, 0).performClick();
        host.settle();

        select(host, activity, R.id.goto_current_track);
        // Even with row 0 playing, this test expects the no_current_track toast.
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        select(host, activity, R.id.stop);
        // After Stop, the screen must also swap back to the Play button, with Pause hidden.
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
    }

    /** The toolbar's options menu, built and prepared afresh as when the user opens it. */
    static Menu optionsMenu(Host host, AppCompatActivity activity) {
        // Invalidating and then settling rebuilds and prepares the menu, so radio items show their
        // current checked state rather than a stale one.
        activity.invalidateOptionsMenu();
        host.settle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /** The user picks an item of the options menu (or of one of its submenus). */
    static void select(Host host, AppCompatActivity activity, int id) {
        // A flags value of 0 asks for no special behaviour; performIdentifierAction also reaches
        // items inside submenus.
        optionsMenu(host, activity).performIdentifierAction(id, 0);
        host.settle();
    }

    private static void assertSharesTrack(AppCompatActivity activity, String title) {
        // Returns null if nothing was started, and getAction below then throws, which fails the
        // test.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        String text = sent.getStringExtra(Intent.EXTRA_TEXT);
        // The full text is given as the failure message, so a mismatch shows what was actually
        // sent.
        assertTrue(text, text.contains(title));
    }
}
