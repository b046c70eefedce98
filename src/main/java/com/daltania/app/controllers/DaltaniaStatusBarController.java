package com.daltania.app.controllers;

import android.app.Activity;

import androidx.core.view.WindowInsetsControllerCompat;

/** Status bar height and icon colour for the pages that draw under it. */
public final class DaltaniaStatusBarController {

    private DaltaniaStatusBarController() {}

    /** In px; 0 where the system has no status bar dimension. */
    public static int getStatusBarHeight(Activity activity) {
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }

    /** "light" gives light icons (for a dark page), "dark" dark icons; other values change nothing. */
    public static void applyStyle(Activity activity, String style) {
        if (activity == null || (!"light".equals(style) && !"dark".equals(style))) return;
        // Pages call this on the JavaScript thread; the window belongs to the UI thread.
        activity.runOnUiThread(() -> new WindowInsetsControllerCompat(activity.getWindow(),
                activity.getWindow().getDecorView()).setAppearanceLightStatusBars("dark".equals(style)));
    }
}
