/*
 * Starts one launcher activity of the app under Robolectric, taps its first list row, then prints
 * the action-bar title, the laid-out rows, the track views and the visible buttons. Finally it
 * draws the window into a PNG. The screen is chosen from the package's launcher entries by the
 * "screen" system property. Views are read only after the tap and a settle, so the output shows
 * the state after the tap.
 */
package com.dev.app.hala.turq;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the app: `mvn test -Dtest=StartExample [-Dscreen=Audio467072]`. It opens the screen it is
 * told (the first launcher entry by default), taps the first track, prints what the screen shows
 * and writes a PNG of the window to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        // The query is limited to this app's package, so only its own launcher activities are
        // listed.
        List<ResolveInfo> entries = host.app.getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName()), 0);
        String wanted = System.getProperty("screen", "");
        // The first entry is the default. The loop replaces it with every entry ending in "." plus
        // the property, so the last match wins; for example, -Dscreen=Audio467072 matches
        // "com.dev.app.hala.turq.Audio467072". The dot keeps "Audio46707" from matching
        // "Audio467070".
        String name = entries.get(0).activityInfo.name;
        System.out.println("Launcher entries:");
        for (ResolveInfo entry : entries) {
            System.out.println("  " + entry.activityInfo.name);
            if (entry.activityInfo.name.endsWith("." + wanted)) {
                name = entry.activityInfo.name;
            }
        }
        @SuppressWarnings("unchecked")
        AppCompatActivity screen = host.start((Class<? extends AppCompatActivity>) Class.forName(name)).get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // findViewByPosition returns only a laid-out row, so row 0 must be on screen after start.
        list.getLayoutManager().findViewByPosition(0).performClick();
        host.settle();

        System.out.println("Screen: " + name);
        System.out.println("Title: " + screen.getSupportActionBar().getTitle());
        // getChildCount counts only attached rows, so rows scrolled out of view are not printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("  row " + i + ": " + text(row, R.id.row_title) + " | " + text(row, R.id.row_description)
                    + " | " + text(row, R.id.row_state));
        }
        // These views are searched from the decor view rather than the list, since they sit
        // outside the rows.
        System.out.println("Track: " + text(screen.getWindow().getDecorView(), R.id.track_title) + "  "
                + text(screen.getWindow().getDecorView(), R.id.time_current) + " / "
                + text(screen.getWindow().getDecorView(), R.id.time_total));
        StringBuilder buttons = new StringBuilder("Buttons shown:");
        // ids and names are parallel arrays matched by index, so a new button needs an entry in
        // both at the same place.
        int[] ids = {R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat};
        String[] names = {"previous", "play", "pause", "next", "shuffle", "repeat"};
        for (int i = 0; i < ids.length; i++) {
            // Only VISIBLE counts; INVISIBLE and GONE buttons are both left out.
            if (screen.findViewById(ids[i]).getVisibility() == View.VISIBLE) {
                buttons.append(' ').append(names[i]);
            }
        }
        System.out.println(buttons);

        View window = screen.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        // The class runs in native graphics mode, so drawing produces real pixels in the PNG.
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must already exist
        // there.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality argument has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window: target/screen.png");
    }

    /**
     * Returns "" when the id is missing or is not a TextView, so a row without a field prints an
     * empty column.
     */
    private static String text(View parent, int id) {
        View view = parent.findViewById(id);
        return view instanceof TextView ? ((TextView) view).getText().toString() : "";
    }
}
