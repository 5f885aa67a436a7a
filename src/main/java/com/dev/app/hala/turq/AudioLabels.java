package com.dev.app.hala.turq;

import android.content.Context;

/** The application's name, used in share texts when a track has none. */
public class AudioLabels {

    /** The string resource of the application label, or 0 when the label is a literal. */
    public static int getLabelId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getLabel(Context context, int labelId) {
        if (labelId != 0) {
            return context.getString(labelId);
        }
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
