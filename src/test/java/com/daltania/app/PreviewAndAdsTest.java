/*
 * Tests preview mode, in which a bridge message or a direct DaltaniaPreviewController.open call
 * fetches another config and remounts the app under it, and also the ad hooks on resume and on
 * screen pushes. The preview tests post open_preview from the host's first tab and wait until
 * router() returns a different controller. They then drive the pill view in the window's decor
 * view to reload or exit. Failure paths check dialog titles and that the host's four-tab config
 * stays up. Some steps wait on the background fetch thread, joined through reflection, and advance
 * the main looper clock.
 */
package com.daltania.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.daltania.app.controllers.DaltaniaAppController;
import com.daltania.app.controllers.DaltaniaPreviewController;
import com.daltania.app.controllers.DaltaniaRoutingController;
import com.daltania.app.views.DaltaniaPreviewPillView;
import com.daltania.stubs.AdDisplay;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PreviewAndAdsTest extends AppTestBase {

    /**
     * Looks only at the decor view's direct children. It returns null when no pill is attached,
     * and the tests use that to assert it is gone.
     */
    private DaltaniaPreviewPillView pill() {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof DaltaniaPreviewPillView) return (DaltaniaPreviewPillView) decor.getChildAt(i);
        }
        return null;
    }

    /**
     * Row 1 is reload and row 2 is exit, as the tests use them. This throws NullPointerException
     * if no pill is showing.
     */
    private View pillRow(int index) {
        return ((ViewGroup) pill().getChildAt(0)).getChildAt(index);
    }

    /**
     * Builds the JSON by concatenation, so the token and base URL must not contain quotes.
     */
    private void openPreview(DaltaniaRoutingController host, String token) {
        ScreensTest.post(host.tabScreens.get(0), "{\"type\":\"open_preview\",\"app_id\":\"demo\",\"site_url\":\""
                + site.baseUrl() + "\",\"token\":\"" + token + "\"}");
    }

    /** Waits for the preview's config request to finish. */
    private static void fetched() throws InterruptedException {
        // Reads the private static currentSession and its fetchThread field by reflection and
        // joins the thread, so the config request has ended before the caller goes on. Renaming
        // either field breaks this helper, and it throws if no session exists.
        Object session = ReflectionHelpers.getStaticField(DaltaniaPreviewController.class, "currentSession");
        ((Thread) ReflectionHelpers.getField(session, "fetchThread")).join();
    }

    private static String dialogTitle() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Returns null until some dialog has been shown, so waitFor keeps polling.
        return dialog != null ? shadowOf(dialog).getTitle().toString() : null;
    }

    @Test
    public void aValidTokenRemountsTheAppUnderThePreviewUntilExit() {
        DaltaniaRoutingController host = launchApp();
        openPreview(host, "preview-demo-token");
        // waitFor polls until the preview's remount has replaced the host router.
        waitFor(() -> router() != host);
        assertTrue(DaltaniaAppController.isPreviewMode);
        assertEquals(2, router().tabScreens.size());
        assertEquals("Preview Home", label(router(), 0));
        View splash = rootView().findViewWithTag("DALTANIA_LOADING_VIEW");
        assertEquals(Color.parseColor("#065f46"), ((ColorDrawable) splash.getBackground()).getColor());
        // The pill is checked only after 150 ms of main-looper time has passed.
        ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
        assertNotNull(pill());

        // Reload fetches again with the spinner running, and remounts.
        DaltaniaRoutingController first = router();
        pillRow(1).performClick();
        // While the reload runs, the row's inner first child is a ProgressBar. After the remount
        // it is no longer one.
        assertTrue(((ViewGroup) ((ViewGroup) pillRow(1)).getChildAt(0)).getChildAt(0) instanceof ProgressBar);
        waitFor(() -> router() != first);
        ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
        assertEquals(2, router().tabScreens.size());
        assertFalse(((ViewGroup) ((ViewGroup) pillRow(1)).getChildAt(0)).getChildAt(0) instanceof ProgressBar);

        // A failed reload says so and keeps the preview.
        site.stop();
        DaltaniaRoutingController second = router();
        pillRow(1).performClick();
        waitFor(() -> "Couldn't reload config".equals(dialogTitle()));
        assertTrue(second == router() && DaltaniaAppController.isPreviewMode);

        // Exit puts the host back.
        pillRow(2).performClick();
        idle();
        assertNull(pill());
        assertFalse(DaltaniaAppController.isPreviewMode);
        // Exit resets the stored preview flag to false and the root URL to the host site.
        assertFalse(prefs().getBoolean("daltania.preview_mode", true));
        assertEquals(site.baseUrl(), prefs().getString("daltania_root_url", null));
        assertEquals(4, router().tabScreens.size());
        assertEquals("Home", label(router(), 0));
    }

    @Test
    public void aPreviewClosedWhileComingUpLeavesTheHostApp() throws Exception {
        launchApp();
        // Closed while the fetched config waits for the UI thread.
        DaltaniaPreviewController.open("demo", site.baseUrl(), "preview-demo-token");
        fetched();
        DaltaniaPreviewController.close();
        idle();
        assertFalse(DaltaniaAppController.isPreviewMode);
        assertEquals("Home", label(router(), 0));

        // Closed before the pill is up: none comes.
        DaltaniaPreviewController.open("demo", site.baseUrl(), "preview-demo-token");
        fetched();
        // close is posted 50 ms ahead, inside the 150 ms idled below, so it runs before any pill
        // can appear.
        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(DaltaniaPreviewController::close, 50);
        ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
        assertNull(pill());
        assertEquals("Home", label(router(), 0));
    }

    @Test
    public void anInvalidTokenSaysSoAndKeepsTheHostApp() {
        DaltaniaRoutingController host = launchApp();
        openPreview(host, "expired-token");
        waitFor(() -> "Preview unavailable".equals(dialogTitle()));
        assertFalse(DaltaniaAppController.isPreviewMode);
        assertNull(pill());
        assertEquals(4, router().tabScreens.size());
        assertEquals("Home", label(router(), 0));
    }

    @Test
    public void adsShowOnReturnFromBackgroundAndEveryNthPushWhenEnabled() throws Exception {
        DaltaniaRoutingController router = launchApp();
        // The counts are read as baselines, and each assertion compares against them.
        int appOpen = AdDisplay.shownCount(AdDisplay.APP_OPEN);
        int interstitial = AdDisplay.shownCount(AdDisplay.INTERSTITIAL);

        // Off by default: nothing.
        controller.pause().resume();
        router.handleUrlRouting(site.baseUrl() + "/a/", null);
        assertEquals(appOpen, AdDisplay.shownCount(AdDisplay.APP_OPEN));
        assertEquals(interstitial, AdDisplay.shownCount(AdDisplay.INTERSTITIAL));

        // Turns ads on by editing globalConfig in place, with app-open ads and an interstitial
        // every second push.
        DaltaniaAppController.globalConfig.put("ads",
                new JSONObject("{\"enabled\":true,\"app_open\":true,\"interstitial_frequency\":2}"));
        // A resume with no pause before it shows no app-open ad.
        controller.resume();
        assertEquals("only a resume after the background", appOpen, AdDisplay.shownCount(AdDisplay.APP_OPEN));
        controller.pause().resume();
        assertEquals(appOpen + 1, AdDisplay.shownCount(AdDisplay.APP_OPEN));

        router.handleUrlRouting(site.baseUrl() + "/b/", null);
        // The trailing true routes /c/ as a deep-link root. No interstitial comes there; with
        // frequency 2 it comes at the /d/ push.
        router.handleUrlRouting(site.baseUrl() + "/c/", null, true);
        assertEquals("no ad before a deep-link root", interstitial, AdDisplay.shownCount(AdDisplay.INTERSTITIAL));
        router.handleUrlRouting(site.baseUrl() + "/d/", null);
        assertEquals(interstitial + 1, AdDisplay.shownCount(AdDisplay.INTERSTITIAL));
    }
}
