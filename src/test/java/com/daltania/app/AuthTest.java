/*
 * Tests the app's login behaviour by posting page messages from the home tab. It checks the auth
 * cover, the reloads after login, the web-data wipe and rebuild after logout, cold restarts, and
 * QR login. startedApp finishes the home page and lets one second of looper time pass, so the
 * splash and preloads are done before a test posts anything. The auth cover is read from a private
 * static on DaltaniaAppController, and null there means the cover is gone.
 */
package com.daltania.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebSettings;

import com.daltania.app.controllers.DaltaniaAppController;
import com.daltania.app.controllers.DaltaniaColdRestartController;
import com.daltania.app.controllers.DaltaniaQrLoginController;
import com.daltania.app.controllers.DaltaniaRoutingController;
import com.daltania.app.models.DaltaniaScreenNode;
import com.daltania.app.services.DaltaniaPrefetchCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AuthTest extends AppTestBase {

    private static Object overlay() {
        return ReflectionHelpers.getStaticField(DaltaniaAppController.class, "authOverlay");
    }

    private DaltaniaRoutingController startedApp() {
        DaltaniaRoutingController router = launchApp();
        // After the first page finishes, one second of looper time lets the splash leave and the
        // queued preloads run.
        finishPage(router.tabScreens.get(0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return router;
    }

    private static void post(DaltaniaRoutingController router, String json) {
        // Reuses ScreensTest.post, with the home tab as the sender.
        ScreensTest.post(router.tabScreens.get(0), json);
    }

    @Test
    public void pagesShowAndHideTheAuthCover() {
        DaltaniaRoutingController router = startedApp();
        post(router, "{\"type\":\"auth_overlay_show\"}");
        assertNotNull(overlay());
        assertSame(rootView(), ((android.view.View) overlay()).getParent());
        post(router, "{\"type\":\"auth_overlay_hide\"}");
        assertNull(overlay());
    }

    @Test
    public void loggingInReloadsEveryScreenAndSyncsThePushToken() {
        DaltaniaRoutingController router = startedApp();
        // Status 0 comes first, so the 1 that follows is a change from logged out to logged in.
        post(router, "{\"type\":\"authReport\",\"status\":\"0\"}");
        // Opening a page pushes a screen, which the login is then expected to clear.
        router.handleUrlRouting(site.baseUrl() + "/about/", null);
        settle();
        DaltaniaScreenNode home = router.tabScreens.get(0);
        DaltaniaScreenNode shop = router.tabScreens.get(1);
        assertTrue(shop.view.hasLoadedUrl);

        post(router, "{\"type\":\"auth_overlay_show\"}");
        // Logging in empties the pushed stack, reloads home without the cache and unloads the
        // other tabs. The cover stays up until home's page finishes.
        post(router, "{\"type\":\"authReport\",\"status\":\"1\"}");
        assertTrue(router.activeScreenStack.isEmpty());
        assertEquals(WebSettings.LOAD_NO_CACHE, home.view.webView.getSettings().getCacheMode());
        assertFalse(shop.view.hasLoadedUrl);
        assertNotNull("the cover stays until home paints", overlay());
        // Token registration reaches the stub over the network, so the test polls for it.
        waitFor(() -> site.registeredTokens().size() == 1);

        finishPage(home);
        assertNull(overlay());
        // After home paints, another second lets the shop tab load again, also without the cache.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(shop.view.hasLoadedUrl);
        assertEquals(WebSettings.LOAD_NO_CACHE, shop.view.webView.getSettings().getCacheMode());

        // The same state again does nothing.
        router.handleUrlRouting(site.baseUrl() + "/about/", null);
        settle();
        // A second status of 1 is not a change, so the pushed about page stays on the stack.
        post(router, "{\"type\":\"authReport\",\"status\":\"1\"}");
        assertEquals(1, router.activeScreenStack.size());
    }

    @Test
    public void theAuthCoverGoesAfter15SecondsIfHomeNeverPaints() {
        DaltaniaRoutingController router = startedApp();
        post(router, "{\"type\":\"authReport\",\"status\":\"0\"}");
        post(router, "{\"type\":\"auth_overlay_show\"}");
        post(router, "{\"type\":\"authReport\",\"status\":\"1\"}");
        // Fourteen seconds and then one more bracket the 15 s limit: the cover is still there
        // after 14 s and gone at 15 s.
        ShadowLooper.idleMainLooper(14, TimeUnit.SECONDS);
        assertNotNull(overlay());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(overlay());
    }

    @Test
    public void loggingOutWipesWebDataAndRebuildsButNotInPreview() {
        DaltaniaRoutingController router = startedApp();
        CookieManager.getInstance().setCookie(site.baseUrl(), "session=abc");
        DaltaniaPrefetchCache.getInstance().store(site.baseUrl() + "/x/", "<p>x</p>");
        // The test logs in first, so the 0 that follows is a change.
        post(router, "{\"type\":\"authReport\",\"status\":\"1\"}");

        // In preview mode a logout leaves the same router in place.
        DaltaniaAppController.isPreviewMode = true;
        post(router, "{\"type\":\"authReport\",\"status\":\"0\"}");
        assertSame(router, router());
        DaltaniaAppController.isPreviewMode = false;

        post(router, "{\"type\":\"authReport\",\"status\":\"1\"}");
        post(router, "{\"type\":\"authReport\",\"status\":\"0\"}");
        // Outside preview, logout clears cookies and the prefetch cache and builds a new router
        // with four tabs. The old router's appContainer is released.
        assertNull(CookieManager.getInstance().getCookie(site.baseUrl()));
        assertNull(DaltaniaPrefetchCache.getInstance().peek(site.baseUrl() + "/x/"));
        assertNotSame(router, router());
        assertEquals(4, router().tabScreens.size());
        assertNull(router.appContainer);
        // The reused tab fragments show in the new layout and load again.
        DaltaniaScreenNode home = router().tabScreens.get(0);
        // The home tab's fragment view now sits inside the new router's fragmentContainer.
        assertSame(router().fragmentContainer, home.view.getView().getParent());
        assertTrue(home.view.hasLoadedUrl);
        assertNotNull(overlay());
        finishPage(home);
        assertNull(overlay());
    }

    @Test
    public void theThreeArgumentRestartKeepsWebDataAndRunsInPreview() {
        DaltaniaRoutingController router = startedApp();
        CookieManager.getInstance().setCookie(site.baseUrl(), "session=abc");
        DaltaniaAppController.isPreviewMode = true;
        boolean[] rebuilt = { false };
        // perform with a rebuild callback runs even in preview mode: it calls the callback, drops
        // the router and keeps the cookies.
        DaltaniaColdRestartController.perform(activity, rootView(), () -> rebuilt[0] = true);
        idle();
        DaltaniaAppController.isPreviewMode = false;
        assertTrue(rebuilt[0]);
        assertNull(router());
        assertNull(router.appContainer);
        assertEquals("session=abc", CookieManager.getInstance().getCookie(site.baseUrl()));
    }

    @Test
    public void qrLoginOpensSiteLinksAndRefusesTheRest() {
        DaltaniaRoutingController router = startedApp();
        post(router, "{\"type\":\"open_qr_scanner\"}");
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The scanner is requested through the zxing SCAN intent action.
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());

        String login = site.baseUrl() + "/qr-login/?code=123";
        // A result with the wrong request code and a cancelled scan are both ignored, leaving no
        // pushed screen and no dialog.
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", login));
        activity.onActivityResult(DaltaniaQrLoginController.REQUEST_CODE, Activity.RESULT_CANCELED, null);
        idle();
        assertTrue(router.activeScreenStack.isEmpty());
        assertNull(ShadowAlertDialog.getLatestDialog());

        activity.onActivityResult(DaltaniaQrLoginController.REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", login));
        settle();
        // A scanned URL on the site opens as the first pushed screen.
        assertEquals(login, router.activeScreenStack.get(0).model.url);

        // Text that is not a site URL, here Wi-Fi data and a link to another host, raises an
        // Invalid QR code dialog and pushes nothing.
        for (String text : new String[]{ "WIFI:S:home;;", "https://evil.example.org/login" }) {
            ShadowAlertDialog.reset();
            activity.onActivityResult(DaltaniaQrLoginController.REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
            idle();
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            assertEquals("Invalid QR code", shadowOf(dialog).getTitle().toString());
        }
        assertEquals(1, router.activeScreenStack.size());
    }
}
