/*
 * Reads screen size from the context's display metrics. getRatio divides height by width, so 600
 * by 1024 in landscape gives about 0.586.
 */
package com.velderex.machine.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public class DeviceUtils {

    /**
     * 屏幕宽度（像素）
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * 屏幕高宽比
     */
    public static double getRatio(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return (double) metrics.heightPixels / metrics.widthPixels;
    }
}
