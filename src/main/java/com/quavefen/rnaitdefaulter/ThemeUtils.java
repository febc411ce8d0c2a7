package com.quavefen.rnaitdefaulter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

public class ThemeUtils
{
    private static final int[] STYLE_ATTRS = { android.R.attr.textColorPrimary };

    /** The colour a theme attribute points at, 0 when the theme lacks it. */
    public static int resolveColor(Context context, int attrRes)
    {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attrRes, value, true)) {
            return 0;
        }
        if ((value.type >= TypedValue.TYPE_FIRST_COLOR_INT) && (value.type <= TypedValue.TYPE_LAST_COLOR_INT)) {
            return value.data;
        }
        return ContextCompat.getColor(context, value.resourceId);
    }

    /** The resource (for example a style) a theme attribute points at, 0 when the theme lacks it. */
    public static int resolveResourceId(Context context, int attrRes)
    {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attrRes, value, true) ? value.resourceId : 0;
    }

    /** A style's title colour; read once with getTitleColor or getIconColor. */
    public static TypedArray obtainStyle(Context context, int styleRes)
    {
        return context.obtainStyledAttributes(styleRes, STYLE_ATTRS);
    }

    /** android:textColorPrimary of the style, else of the theme. Recycles the array. */
    public static int getTitleColor(TypedArray style)
    {
        int color = style.getColor(0, Color.BLACK);
        style.recycle();
        return color;
    }

    /**
     * The accent at a little over half its opacity, so plain icons stand apart from the
     * accent-tinted ones. Recycles the array.
     */
    public static int getIconColor(TypedArray style, int accentColor)
    {
        style.recycle();
        return Color.argb(Color.alpha(accentColor) * 138 / 255, Color.red(accentColor), Color.green(accentColor), Color.blue(accentColor));
    }
}
