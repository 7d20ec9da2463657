package com.galmebex.eungeung.newmp3.music.hhgj;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service, which this project does not rebuild: it shows no ads and fetches
 * nothing. The screens call it where banners would load, so their calls run unchanged.
 */
public final class AdManager {

    private AdManager() {
    }

    /** Where a banner would be put into container (may be null); shows none. */
    public static void loadContentAd(Activity activity, LinearLayout container) {
    }

    /** Where the banners would be reloaded when a screen comes back; does nothing. */
    public static void onRestart() {
    }
}
