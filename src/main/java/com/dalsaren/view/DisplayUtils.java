/*
 * Reports the pixel size of the default display from a WindowManager, with Activity and Context
 * overloads that fetch the manager and pass it on. Above HONEYCOMB_MR2 each method fills a Point
 * through Display.getSize, otherwise it uses the older getWidth and getHeight calls.
 */
package com.dalsaren.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

public final class DisplayUtils {

    /**
     * Throwing here stops even reflective construction, so the class stays a holder of static
     * methods.
     */
    private DisplayUtils() {
        throw new AssertionError();
    }

    /**
     * The lint check is silenced because the newer Display.getSize call only runs behind the
     * runtime version test below.
     */
    @SuppressLint("NewApi")
    public static Point getDisplaySize(WindowManager windowManager) {
        Display display = windowManager.getDefaultDisplay();
        int width;
        int height;
        // The test is strictly greater, so a device reporting HONEYCOMB_MR2 itself takes the
        // fallback branch.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            display.getSize(size);
            width = size.x;
            height = size.y;
        } else {
            // Each call repeats the default-display lookup and the version test, and takes its own
            // fallback branch here too.
            width = getDisplayWidth(windowManager);
            height = getDisplayHeight(windowManager);
        }
        return new Point(width, height);
    }

    @SuppressLint("NewApi")
    public static int getDisplayWidth(WindowManager windowManager) {
        Display display = windowManager.getDefaultDisplay();
        int width;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            display.getSize(size);
            width = size.x;
        } else {
            width = display.getWidth();
        }
        return width;
    }

    public static int getDisplayWidth(Activity activity) {
        return getDisplayWidth(activity.getWindowManager());
    }

    public static int getDisplayWidth(Context context) {
        // The system service is cast straight to WindowManager and handed to the WindowManager
        // overload.
        return getDisplayWidth((WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE));
    }

    @SuppressLint("NewApi")
    public static int getDisplayHeight(WindowManager windowManager) {
        Display display = windowManager.getDefaultDisplay();
        int height;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            display.getSize(size);
            height = size.y;
        } else {
            height = display.getHeight();
        }
        return height;
    }

    public static int getDisplayHeight(Activity activity) {
        return getDisplayHeight(activity.getWindowManager());
    }

    public static int getDisplayHeight(Context context) {
        return getDisplayHeight((WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE));
    }

}
