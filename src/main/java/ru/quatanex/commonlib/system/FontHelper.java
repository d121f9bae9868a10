package ru.quatanex.commonlib.system;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;

public class FontHelper {
    public static final String DEFAULT_FONT = "fonts/airborne_pilot.ttf";

    /**
     * Children are handled before the view itself, depth first.
     */
    public static void applyFont(final Context context, final View root, final String fontFileName){
        if (root instanceof ViewGroup) {
            int count = ((ViewGroup)root).getChildCount();
            for (int i = 0; i < count; ++i) {
                applyFont(context, ((ViewGroup)root).getChildAt(i), fontFileName);
            }
        }

        Class<?> viewClass = root.getClass();

        try {
            // getMethod also finds the public method a view inherits, such as a button's from
            // TextView. Views without such a method are left unchanged.
            viewClass.getMethod("setTypeface", Typeface.class)
                    .invoke(root, Typeface.createFromAsset(context.getAssets(), fontFileName));
        }
        catch (Exception ignored) { }
    }

    public static void applyFont(final Context context, final View root) {
        applyFont(context, root, DEFAULT_FONT);
    }
}
