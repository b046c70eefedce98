/*
 * Tests how the routing controller moves between screens in a launched app: bottom-nav taps, URL
 * routing to tabs, pooled and ephemeral subscreens, system intents, the in-app browser, file
 * downloads, edge-drag popping and per-tab stacks. Each test gets a router from launchApp and
 * drives it through handleUrlRouting, nav clicks and its public fields. It calls settle or idle
 * after each step so that posted UI work has run before it asserts. The expectations depend on the
 * served config, with the shop tab at index 1, notifications at index 2 and a menu toggle item at
 * index 3.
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

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.TextView;

import com.daltania.app.controllers.DaltaniaAppController;
import com.daltania.app.controllers.DaltaniaRoutingController;
import com.daltania.app.models.DaltaniaScreenNode;
import com.daltania.app.views.DaltaniaInAppBrowserView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;


@RunWith(RobolectricTestRunner.class)
public class NavigationTest extends AppTestBase {

    /**
     * Index counts the children of bottomNavView, so the menu toggle item can be tapped as well as
     * real tabs. Settling afterwards lets the tab switch and any load it starts finish before the
     * caller checks state.
     */
    private static void tapTab(DaltaniaRoutingController router, int index) {
        router.bottomNavView.getChildAt(index).performClick();
        settle();
    }

    /**
     * Treats the nav item's first child as its label. The item view must be a ViewGroup or the
     * cast throws ClassCastException.
     */
    private static int labelColor(DaltaniaRoutingController router, int index) {
        return ((TextView) ((ViewGroup) router.bottomNavView.getChildAt(index)).getChildAt(0)).getCurrentTextColor();
    }

    /**
     * Concatenates without adding a separator, so path must start with a slash: url("/shop/")
     * gives the base URL followed by "/shop/".
     */
    private String url(String path) {
        return site.baseUrl() + path;
    }

    /** Remounts the app under the stand-in's config with one change, as a new config would. */
    private DaltaniaRoutingController remount(String navKey, Object value) throws Exception {
        // Parses the config's string form into a new JSONObject, so the edit below changes only
        // the copy passed to remount and not DaltaniaAppController.globalConfig. getJSONObject
        // throws JSONException if the config has no bottom_navigation object.
        JSONObject config = new JSONObject(DaltaniaAppController.globalConfig.toString());
        config.getJSONObject("bottom_navigation").put(navKey, value);
        return remount(config);
    }

    @Test
    public void bottomNavSwitchesTabsAndReloadsAsConfigured() {
        DaltaniaRoutingController router = launchApp();
        // Tab 0 starts highlighted and tab 1 does not; the later highlight check on tab 2 compares
        // against the same active color.
        assertEquals(Color.parseColor("#2563eb"), labelColor(router, 0));
        assertEquals(Color.parseColor("#6b7280"), labelColor(router, 1));

        // First visit: a fresh load; the highlight follows.
        tapTab(router, 2);
        DaltaniaScreenNode alerts = router.tabScreens.get(2);
        assertEquals(2, router.activeTabIndex);
        assertEquals(url("/notifications/"), loadedUrl(alerts));
        // A first visit loads with LOAD_NO_CACHE.
        assertEquals(WebSettings.LOAD_NO_CACHE, alerts.view.webView.getSettings().getCacheMode());
        assertEquals(Color.parseColor("#2563eb"), labelColor(router, 2));
        assertTrue(router.tabScreens.get(0).view.isHidden());

        // always_reload reloads on every visit; other tabs keep their page.
        finishPage(alerts);
        tapTab(router, 0);
        tapTab(router, 2);
        // On the return visit the cache mode is LOAD_DEFAULT and reload() is never called, so
        // always_reload shows up as a new load of the URL rather than as a WebView reload.
        assertEquals(WebSettings.LOAD_DEFAULT, alerts.view.webView.getSettings().getCacheMode());
        assertEquals(0, shadowOf(alerts.view.webView).getReloadInvocations());
        assertTrue(alerts.view.hasLoadedUrl);

        // reload_on_click: a re-tap with a subscreen open pops to the root instead of reloading.
        tapTab(router, 0);
        // Pushes a subscreen over tab 0 so that the re-tap below meets an open stack.
        router.handleUrlRouting(url("/about/"), null);
        settle();
        tapTab(router, 0);
        assertTrue(router.activeScreenStack.isEmpty());

        // The menu_toggle item opens the drawer and stays off the tabs.
        tapTab(router, 3);
        assertTrue(router.sideMenuView.isOpen());
        // Tapping the toggle item leaves activeTabIndex at 0.
        assertEquals(0, router.activeTabIndex);
    }

    @Test
    public void theConfiguredDefaultTabShowsFirst() throws Exception {
        launchApp();
        // remount builds a new router, so the test goes on with the one it returns.
        DaltaniaRoutingController router = remount("default_index", 1);
        assertEquals(1, router.activeTabIndex);
        assertEquals(url("/shop/"), loadedUrl(router.tabScreens.get(1)));
        // The first tab has not loaded, so only the configured default tab loads when the app
        // mounts.
        assertFalse(router.tabScreens.get(0).view.hasLoadedUrl);
    }

    @Test
    public void linksRouteToTabsSubscreensAndTheSystem() throws Exception {
        DaltaniaRoutingController router = launchApp();

        // A configured screen is pooled: the next push reuses its fragment.
        router.handleUrlRouting(url("/cart/"), null);
        settle();
        DaltaniaScreenNode cart = top(router);
        // isEphemeral is false for a configured screen, which is what lets the next push reuse the
        // node.
        assertFalse(cart.model.isEphemeral);
        assertEquals(url("/cart/"), loadedUrl(cart));
        router.popStandaloneScreen();
        settle();
        // A URL that differs only in its query still resolves to the pooled cart node.
        router.handleUrlRouting(url("/cart/?step=2"), null);
        settle();
        assertSame(cart, top(router));

        // Another page of the site: an ephemeral subscreen, new each time.
        router.handleUrlRouting(url("/about/"), null);
        settle();
        DaltaniaScreenNode about = top(router);
        assertTrue(about.model.isEphemeral);
        // The stack now holds the reused cart node and the new about screen.
        assertEquals(2, router.activeScreenStack.size());

        // A tab's URL goes to that tab with the subscreens popped.
        router.handleUrlRouting(url("/shop"), null);
        settle();
        assertEquals(1, router.activeTabIndex);
        assertTrue(router.activeScreenStack.isEmpty());
        // isAdded being false shows that the popped ephemeral screen's fragment was removed, not
        // just hidden.
        assertFalse(about.view.isAdded());

        // mailto: and tel: go to the system.
        router.handleUrlRouting("mailto:team@example.org", null);
        // getNextStartedActivity takes the intent off the shadow's queue, so the tel: check below
        // reads its own intent.
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:team@example.org", mail.getDataString());
        router.handleUrlRouting("tel:+15550100", null);
        assertEquals("tel:+15550100", shadowOf(activity).getNextStartedActivity().getDataString());

        // After a rebuild the configured screen shows again.
        router = remount("default_index", 0);
        router.handleUrlRouting(url("/cart/"), null);
        settle();
        // After the remount the pooled cart screen has to be added to the new router's views,
        // which isAdded checks.
        assertTrue(top(router).view.isAdded());
    }

    @Test
    public void otherSitesOpenInOneInAppBrowserThatClosesAway() {
        DaltaniaRoutingController router = launchApp();
        // Two links to the same foreign host. Counting the browser views among globalRootFrame's
        // children then checks that the second link reuses the open browser instead of adding
        // another.
        router.handleUrlRouting("https://docs.example.org/guide", null);
        settle();
        router.handleUrlRouting("https://docs.example.org/faq", null);
        settle();
        DaltaniaInAppBrowserView browser = null;
        int browsers = 0;
        for (int i = 0; i < router.globalRootFrame.getChildCount(); i++) {
            if (router.globalRootFrame.getChildAt(i) instanceof DaltaniaInAppBrowserView) {
                browser = (DaltaniaInAppBrowserView) router.globalRootFrame.getChildAt(i);
                browsers++;
            }
        }
        assertEquals(1, browsers);
        // Inside the browser's first child, child 1 is the WebView and child 0 is the control
        // clicked below to close it.
        android.webkit.WebView page = (android.webkit.WebView) ((ViewGroup) browser.getChildAt(0)).getChildAt(1);
        assertEquals("https://docs.example.org/faq", shadowOf(page).getLastLoadedUrl());
        // The external page pushes nothing onto the screen stack.
        assertTrue(router.activeScreenStack.isEmpty());

        ((ViewGroup) browser.getChildAt(0)).getChildAt(0).performClick();
        settle();
        // Closing removes the browser from its parent and destroys its WebView.
        assertNull(browser.getParent());
        assertTrue(shadowOf(page).wasDestroyCalled());
    }

    @Test
    public void fileLinksAskThenDownloadWithTheFileName() {
        DaltaniaRoutingController router = launchApp();
        // The URL carries an encoded space and a query. The download title below is the decoded
        // file name without the query, while the request URI keeps the URL exactly as it was
        // routed.
        router.handleUrlRouting(url("/files/Annual%20Report.pdf?v=2"), null);
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        // The confirmation dialog is shown without pushing a screen for the file URL.
        assertTrue(router.activeScreenStack.isEmpty());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // getRequest(0) is the first request enqueued with DownloadManager, the one made by the
        // positive button.
        DownloadManager.Request request = shadowOf(dm).getRequest(0);
        assertEquals("Annual Report.pdf", shadowOf(request).getTitle().toString());
        assertEquals(url("/files/Annual%20Report.pdf?v=2"), shadowOf(request).getUri().toString());
    }

    @Test
    public void subscreensSlideOverTheTabAndAnEdgeDragPopsThem() {
        DaltaniaRoutingController router = launchApp();
        router.handleUrlRouting(url("/about/"), null);
        settle();
        // Opening a subscreen dims the backdrop to alpha 0.25 and shifts the covered tab left by
        // 30 % of the screen width, so on a 1080-pixel-wide display that is -324 pixels, while the
        // new screen sits at 0.
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        assertEquals(0.25f, router.standaloneBackdrop.getAlpha(), 0.01f);
        assertEquals(-width * 0.3f, router.tabScreens.get(0).view.getView().getTranslationX(), 1f);
        assertEquals(0f, top(router).view.getView().getTranslationX(), 1f);

        // A short drag from the left edge springs back; one past 35 % of the width pops.
        drag(router.standaloneContainer, 2, width * 0.2f);
        assertEquals(1, router.activeScreenStack.size());
        assertEquals(0f, top(router).view.getView().getTranslationX(), 1f);
        drag(router.standaloneContainer, 2, width * 0.6f);
        assertTrue(router.activeScreenStack.isEmpty());
        // After the last pop the standalone container is GONE and tab 0 is back at translation 0.
        assertEquals(View.GONE, router.standaloneContainer.getVisibility());
        assertEquals(0f, router.tabScreens.get(0).view.getView().getTranslationX(), 1f);
    }

    @Test
    public void withShowOnSubscreenEachTabKeepsItsOwnStackUnderTheNav() throws Exception {
        launchApp();
        DaltaniaRoutingController router = remount("show_on_subscreen", true);
        ViewGroup app = router.appContainer;
        // With show_on_subscreen the nav container comes after the standalone container in
        // appContainer, so it draws on top of subscreens.
        assertTrue(app.indexOfChild(router.navContainer) > app.indexOfChild(router.standaloneContainer));

        router.handleUrlRouting(url("/about/"), null);
        settle();
        DaltaniaScreenNode about = top(router);
        // Switching tabs shows tab 1's empty stack while tab 0 keeps the about screen for its
        // return.
        tapTab(router, 1);
        assertTrue(router.activeScreenStack.isEmpty());
        router.handleUrlRouting(url("/cart/"), null);
        settle();
        DaltaniaScreenNode cart = top(router);
        tapTab(router, 0);
        assertEquals(1, router.activeScreenStack.size());
        assertSame(about, top(router));
        tapTab(router, 1);
        // Each tab gets its own stack back on return: about on tab 0 and cart on tab 1.
        assertSame(cart, top(router));
        assertNotSame(about, cart);

        // A cleared stack's screen, restored on another tab, takes a new push.
        tapTab(router, 0);
        router.handleUrlRouting(url("/cart/"), null);
        settle();
        router.resetCurrentRoot();
        idle();
        tapTab(router, 1);
        router.handleUrlRouting(url("/cart/"), null);
        settle();
        assertTrue(top(router) == cart && cart.view.isAdded());

        // A login drops the stacks that other tabs kept.
        tapTab(router, 0);
        // The auth status goes from "0" to "1" through the bridge. After that, tab 1's kept stack
        // is gone when the tab is shown again.
        ScreensTest.post(router.tabScreens.get(0), "{\"type\":\"authReport\",\"status\":\"0\"}");
        ScreensTest.post(router.tabScreens.get(0), "{\"type\":\"authReport\",\"status\":\"1\"}");
        tapTab(router, 1);
        assertTrue(router.activeScreenStack.isEmpty());
    }

    @Test
    public void urlRules() {
        DaltaniaRoutingController router = launchApp();
        // File detection ignores case and the query string and accepts a multi-part extension. A
        // dot in a directory name, an HTML page, the site root and an empty string are not files.
        assertTrue(router.isDownloadableFileUrl("https://s.org/docs/report.PDF?x=1"));
        assertTrue(router.isDownloadableFileUrl("https://s.org/a/b.tar.gz"));
        assertFalse(router.isDownloadableFileUrl("https://s.org/v1.2/report"));
        assertFalse(router.isDownloadableFileUrl("https://s.org/page.html"));
        assertFalse(router.isDownloadableFileUrl("https://s.org/"));
        assertFalse(router.isDownloadableFileUrl(""));

        assertTrue(router.isExternalUrl("mailto:a@b.c"));
        assertTrue(router.isExternalUrl("sms:123"));
        assertTrue(router.isExternalUrl("intent://scan/#Intent;end"));
        assertFalse(router.isExternalUrl(url("/anything")));
        assertFalse(router.isExternalUrl("http://shop.127.0.0.1/x"));
        assertTrue(router.isExternalUrl("https://example.org/x"));
        assertTrue(router.isExternalUrl("http://x127.0.0.1/"));
    }
}
