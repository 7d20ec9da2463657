package com.galmebex.eungeung.newmp3.music.hhgj;

/**
 * The attribute sets that the app's custom views read, in the index order of their constructors.
 */
public final class ViewAttributes {
    private ViewAttributes() {
    }

    public static final class Styleable {
        /** 0 constrain flags, 1 height ratio, 2 relative view id, 3 width ratio. */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
