/*
 * Lists the six screen activities with the resource ids the tests read them by, each wrapped as a
 * one-element parameter row for parameterized runners. Tests iterate all() and read the title,
 * track-file and track-title ids and the name from each Screen.
 */
package com.dev.app.hala.turq;

import android.support.v7.app.AppCompatActivity;

import java.util.Arrays;
import java.util.Collection;

/** The six screens with the resources the tests read them by. */
final class Screens {

    /**
     * Pairs one activity class with its simple name and the ids of its title string, track-file
     * array and track-title array.
     */
    static final class Screen {
        final Class<? extends AppCompatActivity> type;
        final String name;
        final int title;
        final int files;
        final int titles;

        Screen(Class<? extends AppCompatActivity> type, int title, int files, int titles) {
            this.type = type;
            // For example, Audio467072.class gives "Audio467072", which tests join with suffixes
            // to form resource names and asset paths.
            this.name = type.getSimpleName();
            this.title = title;
            this.files = files;
            this.titles = titles;
        }

        /**
         * Parameterized runners with name "{0}" use this, so each case is labelled by activity
         * name.
         */
        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Each row is a one-element Object[] because the runner passes a row's elements as constructor
     * arguments, and the test constructors take a single Screen.
     */
    static Collection<Object[]> all() {
        return Arrays.asList(new Object[][] {
                {new Screen(Audio467070.class, R.string.Audio467070_activity_title, R.array.Audio467070_track_files, R.array.Audio467070_track_titles)},
                {new Screen(Audio467071.class, R.string.Audio467071_activity_title, R.array.Audio467071_track_files, R.array.Audio467071_track_titles)},
                {new Screen(Audio467072.class, R.string.Audio467072_activity_title, R.array.Audio467072_track_files, R.array.Audio467072_track_titles)},
                {new Screen(Audio467074.class, R.string.Audio467074_activity_title, R.array.Audio467074_track_files, R.array.Audio467074_track_titles)},
                {new Screen(Audio467075.class, R.string.Audio467075_activity_title, R.array.Audio467075_track_files, R.array.Audio467075_track_titles)},
                {new Screen(Audio467077.class, R.string.Audio467077_activity_title, R.array.Audio467077_track_files, R.array.Audio467077_track_titles)},
        });
    }
}
