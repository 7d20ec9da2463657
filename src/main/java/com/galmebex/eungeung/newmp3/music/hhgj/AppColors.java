/*
 * Static helpers that read the accent colour from a context's theme and the app's display label
 * from the package manager.
 */
package com.galmebex.eungeung.newmp3.music.hhgj;

import android.content.Context;

/**
 * The app's own colour and the label that goes with it.
 */
public final class AppColors {

    private AppColors() {
    }

    /** The theme's accent colour, or -1 when it has none. */
    public static int resolve(Context context) {
        // The result depends on the theme of the context passed in, not on a fixed resource.
        return ThemeUtils.getAttrColor(context, R.attr.colorAccent);
    }

    /**
     * The name the app is shown under (e.g. "New MP3 Music"), what share texts name when there is
     * no track; color is the app colour from resolve().
     */
    public static String getLabel(Context context, int color) {
        // Reads the label from the manifest's application entry through the package manager.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
