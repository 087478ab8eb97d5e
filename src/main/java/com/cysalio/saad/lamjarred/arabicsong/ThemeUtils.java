package com.cysalio.saad.lamjarred.arabicsong;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and styles from the current theme. */
public final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    /** The resource id an attribute of the theme points at, or 0 when the theme has none. */
    public static int resolveAttr(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed to the final resource. A false return
        // means the theme lacks the attribute.
        if (!context.getTheme().resolveAttribute(attr, value, true))
        {
            return 0;
        }
        return value.resourceId;
    }

    /** The given style laid over the context's theme. */
    public static Context obtainStyle(Context context, int styleResId)
    {
        // Builds a new wrapper on every call. Nothing is cached, so callers keep the result if
        // they need it again.
        return new ContextThemeWrapper(context, styleResId);
    }

    /** The main text colour of a style, used for the controls drawn on it. */
    public static int getTextColor(Context style)
    {
        return getThemeColor(style, android.R.attr.textColorPrimary);
    }

    /** The accent colour of a style, or the fallback when it has none. */
    public static int getAccentColor(Context style, int fallback)
    {
        TypedValue value = new TypedValue();
        if (!style.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true))
        {
            return fallback;
        }
        return toColor(style, value);
    }

    /** The colour a theme attribute gives, 0 when it gives none. */
    public static int getThemeColor(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true))
        {
            // 0 is also transparent black, so callers cannot tell a missing colour from a
            // transparent one.
            return 0;
        }
        return toColor(context, value);
    }

    private static int toColor(Context context, TypedValue value)
    {
        // A colour given as a resource, which may be a selector, is read with the theme so
        // theme-dependent values resolve. Its default colour is the unpressed one.
        if (value.resourceId != 0)
        {
            return context.getResources().getColorStateList(value.resourceId, context.getTheme()).getDefaultColor();
        }
        // A literal colour in the theme has no resource id, and data holds its ARGB value.
        return value.data;
    }
}
