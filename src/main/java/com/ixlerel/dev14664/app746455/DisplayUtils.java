/*
 * Reads screen size and width from the device configuration, and resolves colours from themes.
 * getThemeColor looks an attribute up in a theme and falls back to a given colour; the other
 * colour methods build the theme to ask, or compute a colour from others. Nothing is cached, so
 * each call asks the resources again.
 */
package com.ixlerel.dev14664.app746455;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

public final class DisplayUtils {

    private DisplayUtils() {
    }

    /** A large or extra-large screen, as the device configuration says. */
    public static boolean isTablet(Context context) {
        // Only the size bits of screenLayout are kept; they rise SMALL, NORMAL, LARGE, XLARGE, so
        // the >= LARGE test takes both large sizes.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The width of the display in pixels. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** The resource id an attribute of the context's theme refers to (a theme, a style), or 0. */
    public static int getThemeResId(Context context, int attrRes) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so an attribute pointing to another attribute still
        // gives the final resource id.
        if (context.getTheme().resolveAttribute(attrRes, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** A theme built from the given theme resource. */
    public static Resources.Theme obtainTheme(Context context, int themeResId) {
        // A new theme starts empty, so it holds only what the given style sets, not the context's
        // theme.
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /** The theme's primary text colour. */
    public static int getTextColor(Resources.Theme theme) {
        return getThemeColor(theme, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /** The theme's secondary text colour, or the primary colour at half its alpha. */
    public static int getSecondaryTextColor(Resources.Theme theme, int primaryColor) {
        // Shifting right by 25 and then left by 24 halves the alpha and keeps the colour channels;
        // for 0xFF202020 the fallback is 0x7F202020.
        int halfAlpha = ((primaryColor >>> 25) << 24) | (primaryColor & 0x00FFFFFF);
        return getThemeColor(theme, android.R.attr.textColorSecondary, halfAlpha);
    }

    /** The colour an attribute of the context's theme holds. */
    public static int getAttrColor(Context context, int attrRes) {
        return getThemeColor(context.getTheme(), attrRes, Color.BLACK);
    }

    /** The background colour of a toolbar themed with the given theme over the context's one. */
    public static int getToolbarBackground(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        // Copying the context's theme first lets attributes the style leaves unset keep the
        // context's values.
        theme.setTo(context.getTheme());
        theme.applyStyle(themeResId, true);
        return getThemeColor(theme, R.attr.colorPrimary, Color.BLACK);
    }

    /** White or black, whichever reads on the background, at the controls' 87% alpha. */
    public static int getContrastColor(int background) {
        // A weighted sum with weights per mille. White gives 255 and gets dark text; pure blue
        // gives 114*255/1000 = 29 and gets light text.
        int luminance = (299 * Color.red(background) + 587 * Color.green(background) + 114 * Color.blue(background)) / 1000;
        return luminance > 127 ? 0xDE000000 : 0xDFFFFFFF;
    }

    /** The active colour halfway toward the background, for controls that are off. */
    public static int getMutedColor(int background, int active) {
        // Each channel is the integer mean, so white over black gives 127 per channel; the alpha
        // stays the active colour's.
        return Color.argb(Color.alpha(active), (Color.red(active) + Color.red(background)) / 2,
                (Color.green(active) + Color.green(background)) / 2, (Color.blue(active) + Color.blue(background)) / 2);
    }

    private static int getThemeColor(Resources.Theme theme, int attrRes, int fallback) {
        TypedArray a = theme.obtainStyledAttributes(new int[] {attrRes});
        // The TypedArray is recycled even when getColor throws, because the theme only lends it
        // out.
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
