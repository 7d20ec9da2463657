/*
 * Resolves one theme attribute at a time: it obtains a one-entry TypedArray from the context's
 * theme, reads index 0 and recycles the array. It also wraps a context with a theme overlay.
 */
package com.galmebex.eungeung.newmp3.music.hhgj;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;

/**
 * Reads colours and styles from a Context's theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour the theme gives attr, or -1 when it gives none. */
    public static int getAttrColor(Context context, int attr) {
        return getAttrColor(context, attr, -1);
    }

    /** The resource (e.g. a style) the theme gives attr, or 0 when it gives none. */
    public static int getAttrResourceId(Context context, int attr) {
        // The attribute array has one entry, so its value is at index 0.
        final TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getResourceId(0, 0);
        } finally {
            // TypedArrays are pooled and must be recycled after use, even when reading throws.
            values.recycle();
        }
    }

    /** context with the style themeRes (e.g. a theme overlay) laid over its theme. */
    public static Context getThemedContext(Context context, int themeRes) {
        // A new wrapper is made on each call; views inflated through it pick up the overlay while
        // the original context stays unchanged.
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The theme's primary text colour, or -1 when it has none. */
    public static int getPrimaryTextColor(Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text colour, or fallback when it has none. */
    public static int getSecondaryTextColor(Context context, int fallback) {
        return getAttrColor(context, android.R.attr.textColorSecondary, fallback);
    }

    private static int getAttrColor(Context context, int attr, int fallback) {
        final TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            // getColor also resolves a colour state list to its default colour.
            return values.getColor(0, fallback);
        } finally {
            values.recycle();
        }
    }
}
