/*
 * Prints a text report of the launched app's state and tries to take a screenshot. It asserts
 * nothing, so it passes whatever it finds unless launchApp times out. The report covers the
 * splash, each bottom tab, the active tab's URL and the side menu.
 */
package com.daltania.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daltania.app.controllers.DaltaniaRoutingController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The README's start (not part of the test run): the site stand-in on 127.0.0.1, the app pointed
 * at it through the `daltania_root_url` pref, MainActivity launched under Robolectric, the first
 * screen's page reported finished as a WebView would, then what is on screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DaltaniaLauncher extends AppTestBase {

    @Test
    public void start() throws Exception {
        System.out.println("Site stand-in: " + site.baseUrl());
        DaltaniaRoutingController router = launchApp();
        // The first page is marked finished so that the splash can leave before the report is
        // printed.
        finishPage(router.activeTabNode);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        System.out.println("Splash still up: " + splashShown());
        for (int i = 0; i < router.bottomNavView.getChildCount(); i++) {
            TextView label = (TextView) ((ViewGroup) router.bottomNavView.getChildAt(i)).getChildAt(0);
            // activeTabIndex can be -1, in which case no tab is marked active.
            System.out.println("Tab " + i + ": " + label.getText() + (i == router.activeTabIndex ? "  (active)" : ""));
        }
        System.out.println("Active tab's WebView loaded: " + loadedUrl(router.activeTabNode));
        System.out.println("Side menu: " + (router.sideMenuView != null ? "present" : "none"));

        View screen = activity.getWindow().getDecorView();
        // Native graphics mode lets View.draw paint real pixels into the bitmap. Any failure,
        // including a missing native library, is caught and printed, so the run still passes.
        try {
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/daltania-screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen written to target/daltania-screen.png");
        } catch (Throwable t) {
            System.out.println("No PNG: native graphics unavailable here (" + t + ")");
        }
    }
}
