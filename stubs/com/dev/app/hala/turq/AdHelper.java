package com.dev.app.hala.turq;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * A plain stand-in for the ad network, which is not part of this project. It lets the screens run:
 * no ad is loaded and the content-ad layout stays empty.
 */
public class AdHelper {

    /** Would load a content ad into layout; the layout is left empty. */
    public static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    /** Would reset the ad state; does nothing. */
    public static void reset() {
    }
}
