/*
 * Checks, for each screen in Screens.all(), that clicking rows and the Play, Pause, Prev and Next
 * controls drives AudioService, and that the screen follows the service's state. Tests move time
 * by idling the main looper for set durations. Host.TRACK_MS is the length the screen reports for
 * each track, so positions and track ends can be worked out exactly. assertShowsPlaying checks the
 * service state, the current item's title, the title view and the Play/Pause visibility together.
 * The static row and text helpers are shared with MenuTest and ModesTest.
 */
package com.dev.app.hala.turq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.time.Duration;
import java.util.Collection;

/** On each screen: its rows and music controls play through AudioService and follow it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaybackTest {

    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Screens.all();
    }

    private final Screens.Screen screen;

    public PlaybackTest(Screens.Screen screen) {
        this.screen = screen;
    }

    @Test
    public void rowsAndControlsPlayThroughTheService() {
        Host host = new Host();
        AppCompatActivity activity = host.start(screen.type).get();
        AudioService service = host.service(AudioService.class);
        String[] titles = activity.getResources().getStringArray(screen.titles);

        row(activity, 1).performClick();
        host.settle();
        assertShowsPlaying(activity, service, titles[1]);
        // The bar's maximum, and the total time label, both equal the track length in
        // milliseconds.
        assertEquals(Host.TRACK_MS, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertEquals(TimeFormat.format(Host.TRACK_MS), text(activity, R.id.time_total));

        // Letting 500 ms pass before pausing gives a paused position of at least 500, which is
        // checked below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        activity.findViewById(R.id.pause).performClick();
        host.settle();
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());

        // Play resumes the paused track where it was.
        int paused = service.getPosition();
        activity.findViewById(R.id.play).performClick();
        host.settle();
        assertShowsPlaying(activity, service, titles[1]);
        // Resuming must keep the paused position to within assertNear's 50 ms, not restart the
        // track from 0.
        assertTrue(paused >= 500);
        assertNear(paused, service.getPosition());

        // From index 1, Prev goes to titles[0]; Next then comes back to titles[1].
        activity.findViewById(R.id.prev).performClick();
        host.settle();
        assertShowsPlaying(activity, service, titles[0]);

        activity.findViewById(R.id.next).performClick();
        host.settle();
        assertShowsPlaying(activity, service, titles[1]);
    }

    @Test
    public void draggingTheSeekBarSeeksAndTheNextTrackFollowsTheEnd() {
        Host host = new Host();
        AppCompatActivity activity = host.start(screen.type).get();
        AudioService service = host.service(AudioService.class);
        row(activity, 0).performClick();
        host.settle();

        SeekBar bar = activity.findViewById(R.id.seekbar);
        // Drags from the bar's middle to a quarter of its width; the landed progress is only
        // required to lie strictly between TRACK_MS/8 and TRACK_MS/2, to allow for the bar's
        // padding.
        drag(bar, bar.getWidth() / 2, bar.getWidth() / 4);
        host.settle();
        int target = bar.getProgress();
        assertTrue("dragged to " + target, target > Host.TRACK_MS / 8 && target < Host.TRACK_MS / 2);
        assertNear(target, service.getPosition());

        // The bar polls the service once a second from where it was dragged to.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        host.settle();
        // One second of looper time moves the service on by about 1000 ms from the dragged target.
        assertNear(target + 1000, service.getPosition());
        // The bar's progress has moved past the target but never ahead of the service, since it is
        // polled from the service.
        assertTrue(bar.getProgress() > target && bar.getProgress() <= service.getPosition());
        assertEquals(TimeFormat.format(bar.getProgress()), text(activity, R.id.time_current));

        // At the track's end the service moves on and the title follows it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.TRACK_MS - target - 1000));
        host.settle();
        assertShowsPlaying(activity, service, activity.getResources().getStringArray(screen.titles)[1]);
    }

    @Test
    public void playStartsTheListAndAScreenOpenedLaterShowsWhatPlaysUntilTheEnd() {
        Host host = new Host();
        AppCompatActivity activity = host.start(screen.type).get();
        AudioService service = host.service(AudioService.class);
        String[] titles = activity.getResources().getStringArray(screen.titles);

        // Play with no row chosen starts the list at its first track.
        activity.findViewById(R.id.play).performClick();
        host.settle();
        assertShowsPlaying(activity, service, titles[0]);

        // A second activity opened while playing must show the current track and its total length
        // without any click of its own.
        AppCompatActivity reopened = host.start(screen.type).get();
        assertShowsPlaying(reopened, service, titles[0]);
        assertEquals(TimeFormat.format(Host.TRACK_MS), text(reopened, R.id.time_total));

        // With repeat off, playback stops after the last track and both show Play again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.TRACK_MS * titles.length));
        host.settle();
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        // Both the first and the later screen must follow the Stopped state.
        for (AppCompatActivity screen : new AppCompatActivity[] {activity, reopened}) {
            assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
            assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        }
    }

    static View row(AppCompatActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // findViewByPosition returns null for a row that is not laid out, so the callers only use
        // rows 0 and 1.
        return list.getLayoutManager().findViewByPosition(position);
    }

    static String text(AppCompatActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void assertShowsPlaying(AppCompatActivity activity, AudioService service, String title) {
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals(title, service.getCurrentItem().title);
        assertEquals(title, text(activity, R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
    }

    /** Within the few frames the looper clock moves while the views settle. */
    private static void assertNear(int expected, int actual) {
        // The tolerance is under 50 ms either way.
        assertTrue("expected about " + expected + " but was " + actual, Math.abs(expected - actual) < 50);
    }

    /** A finger put down on the bar at x, moved to toX and lifted. */
    private static void drag(View bar, float x, float toX) {
        // The three events share one down time, 50 ms apart, so they form one gesture.
        long down = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        // Pressing at x, half-way down the bar's height, starts the drag on the thumb's track.
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, toX, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, toX, y, 0));
    }
}
