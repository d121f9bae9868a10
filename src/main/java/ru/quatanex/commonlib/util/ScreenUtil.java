package ru.quatanex.commonlib.util;

import android.content.Context;

public class ScreenUtil {

    /**
     * Height of the screen in pixels, as the display metrics of the context report it.
     */
    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
