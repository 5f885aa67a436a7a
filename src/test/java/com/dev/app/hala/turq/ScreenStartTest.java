/*
 * For each screen from Screens.all(), checks that the manifest lists it under the launcher
 * category and that it starts in its resting state. That state is the action bar title from its
 * resources, one row per entry in its titles array, the first row's title, the no-track label, and
 * play shown with pause hidden.
 */
package com.dev.app.hala.turq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** Each screen starts from its launcher entry with its title, its tracks and idle controls. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenStartTest {

    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Screens.all();
    }

    private final Screens.Screen screen;

    public ScreenStartTest(Screens.Screen screen) {
        this.screen = screen;
    }

    @Test
    public void startsFromTheLauncherWithItsTracksAndIdleControls() {
        Host host = new Host();
        List<String> launcher = new ArrayList<>();
        // The query is limited to this app's package, so only its own launcher activities are
        // collected.
        for (ResolveInfo info : host.app.getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName()), 0)) {
            launcher.add(info.activityInfo.name);
        }
        assertTrue(launcher.contains(screen.type.getName()));

        AppCompatActivity activity = host.start(screen.type).get();
        assertEquals(activity.getString(screen.title), activity.getSupportActionBar().getTitle().toString());
        RecyclerView list = activity.findViewById(R.id.recycler);
        String[] titles = activity.getResources().getStringArray(screen.titles);
        // The adapter holds exactly one row per title in the screen's array.
        assertEquals(titles.length, list.getAdapter().getItemCount());
        // Row 0 is laid out on start, so its view can be read directly from the layout manager.
        assertEquals(titles[0], ((TextView) list.getLayoutManager().findViewByPosition(0).findViewById(R.id.row_title)).getText().toString());
        // With nothing playing, the now-playing title shows the no-track text.
        assertEquals(activity.getString(R.string.no_track), ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
    }
}
