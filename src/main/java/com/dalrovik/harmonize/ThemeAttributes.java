package com.dalrovik.harmonize;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours and theme references from the current theme.
 */
final class ThemeAttributes {

    private ThemeAttributes() {
    }

    // Returns the resource id that a theme attribute points at, or 0
    static int getThemeResource(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    // Returns a theme built from the given style on top of the context's theme
    static Resources.Theme resolveTheme(Context context, int themeId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(themeId, true);
        return theme;
    }

    // Returns the primary text colour of a theme
    static int getTextColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary);
    }

    // Returns the theme's secondary text colour, or the given colour at half strength when the two are the same
    static int getContrastColor(Resources.Theme theme, int color) {
        int secondary = getColor(theme, android.R.attr.textColorSecondary);
        return secondary != color ? secondary : (color & 0x00FFFFFF) | 0x80000000;
    }

    // Returns a colour attribute of the context's theme
    static int getAttributeColor(Context context, int attr) {
        return getColor(context.getTheme(), attr);
    }

    private static int getColor(Resources.Theme theme, int attr) {
        TypedArray array = theme.obtainStyledAttributes(new int[] { attr });
        try {
            return array.getColor(0, 0);
        }
        finally {
            array.recycle();
        }
    }
}
