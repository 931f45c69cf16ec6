package com.solneVex;

/**
 * Attribute arrays of the app's custom views.
 */
public final class ViewAttributes {

    private ViewAttributes() {
    }

    public static final class Styleable {
        /** Indexes: 0 aspectMode, 1 heightRatio, 2 parentViewId, 3 widthRatio. */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
