/*
 * Checks a fresh launch: four tabs labelled from the site config, tab 0 loading the site root, a
 * side menu built, and the splash shown until the first page finishes.
 */
package com.daltania.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.daltania.app.controllers.DaltaniaRoutingController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

    @Test
    public void mainActivityLoadsTheSiteConfigAndBuildsItsTabs() {
        DaltaniaRoutingController router = launchApp();

        assertEquals(4, router.tabScreens.size());
        String[] labels = { "Home", "Shop", "Alerts", "Menu" };
        for (int i = 0; i < labels.length; i++) {
            // Each bottom-nav cell holds its label TextView as child 0.
            android.view.ViewGroup cell = (android.view.ViewGroup) router.bottomNavView.getChildAt(i);
            assertEquals(labels[i], ((TextView) cell.getChildAt(0)).getText().toString());
        }
        assertEquals(0, router.activeTabIndex);
        assertEquals(site.baseUrl() + "/", loadedUrl(router.tabScreens.get(0)));
        assertNotNull(router.sideMenuView);
        assertTrue(splashShown());

        finishPage(router.tabScreens.get(0));
        // Idling the main looper for a second runs the delayed work that hides the splash after
        // the page finishes.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertFalse(splashShown());
    }
}
