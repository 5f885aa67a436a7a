package com.dev.app.hala.turq;

import java.util.Locale;

/** Formats player times. */
public class TimeFormat {

    /** m:ss, or h:mm:ss from one hour on; negative times show as 0:00. */
    public static String format(int ms) {
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
