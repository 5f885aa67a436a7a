package com.dev.app.hala.turq;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and styles from the current theme. */
public class ThemeAttributes {

    /** The resource id the theme stores in attr, or 0 when the theme does not set it. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** A context whose theme is the current one with the given style laid over it. */
    public static Context wrapTheme(Context context, int styleRes) {
        return new ContextThemeWrapper(context, styleRes);
    }

    /** The primary text colour of the context's theme, used for controls that are on. */
    public static int getActiveColor(Context themed) {
        TypedArray a = themed.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        int color = a.getColor(0, Color.WHITE);
        a.recycle();
        return color;
    }

    /** The secondary text colour of the context's theme, for controls that are off. */
    public static int getInactiveColor(Context themed, int activeColor) {
        TypedArray a = themed.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
        int color = a.getColor(0, activeColor);
        a.recycle();
        return color;
    }

    /** The colour the theme stores in attr. */
    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, Color.TRANSPARENT);
        a.recycle();
        return color;
    }
}
