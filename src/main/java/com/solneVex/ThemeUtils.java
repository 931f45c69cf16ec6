package com.solneVex;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;

/**
 * Reads colours from the activity theme and from theme overlays such as ?attr/toolbar_theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The style resource an attribute of the context's theme points to, or 0 if it is not set. */
    public static int getThemeResId(Context context, int attr) {
        final TypedValue value = new TypedValue();
        // resolveAttribute returns false when the theme does not set the attribute. Resolving
        // references makes resourceId the style the attribute finally points to.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** A copy of the context's theme with the given style applied over it. */
    public static Resources.Theme resolveTheme(Context context, int styleRes) {
        final Resources.Theme theme = context.getResources().newTheme();
        // The new theme starts empty. Copying the context's theme first means the overlay changes
        // only the attributes it sets.
        theme.setTo(context.getTheme());
        // With force true, the overlay's values replace those already in the copied theme.
        theme.applyStyle(styleRes, true);
        return theme;
    }

    /** The theme's primary text colour. */
    public static int getTextColor(Resources.Theme theme) {
        final TypedArray a = theme.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        // White is used when the theme does not set textColorPrimary.
        final int color = a.getColor(0, Color.WHITE);
        a.recycle();
        return color;
    }

    /** The inactive colour: the active one faded by the theme's disabled alpha. */
    public static int blendColors(Resources.Theme theme, int active) {
        final TypedArray a = theme.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
        // Falls back to half opacity when the theme does not set disabledAlpha.
        final float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        // Only alpha changes. An opaque colour with alpha 0.5 gives Math.round(255 * 0.5) = 128.
        return ColorUtils.setAlphaComponent(active, Math.round(Color.alpha(active) * alpha));
    }

    /** A colour attribute of the context's theme (e.g. colorPrimary), 0 if not set. */
    public static int getThemeColor(Context context, int attr) {
        final TypedArray a = context.getTheme().obtainStyledAttributes(new int[] { attr });
        // A colour that is set to 0 cannot be told apart from an unset attribute.
        final int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
