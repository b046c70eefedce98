/*
 * Drives the side menu under Robolectric: each test launches or remounts the app, then acts as a
 * user (edge drags, scrim taps) or as a menu page posting JSON to its bridge. It then checks the
 * drawer, the router's screen stack, the bottom-nav badge and the stored login state. Each post
 * calls settle() so queued work finishes before any assert.
 */
package com.daltania.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.daltania.app.controllers.DaltaniaAppController;
import com.daltania.app.controllers.DaltaniaIntegrationBridge;
import com.daltania.app.controllers.DaltaniaRoutingController;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class SideMenuTest extends AppTestBase {

    /**
     * Finds the menu WebView by position: the drawer's child 1 is a container whose child 0 is the
     * WebView, so reordering the drawer's children breaks every helper here.
     */
    private static WebView menuWebView(DaltaniaRoutingController router) {
        return (WebView) ((ViewGroup) ((ViewGroup) router.sideMenuView).getChildAt(1)).getChildAt(0);
    }

    /** What a menu page posts to its DaltaniaNativeBridge. */
    private static void postFromMenu(DaltaniaRoutingController router, String json) throws Exception {
        Object bridge = shadowOf(menuWebView(router)).getJavascriptInterface("DaltaniaNativeBridge");
        // The bridge object's class is not visible to the test, so postMessage is looked up by
        // name and made accessible before the raw JSON string is passed to it.
        java.lang.reflect.Method post = bridge.getClass().getMethod("postMessage", String.class);
        post.setAccessible(true);
        post.invoke(bridge, json);
        settle();
    }

    /** What the WebView reports when a page starts loading in it. */
    private static void startPage(WebView wv, String url) {
        // Calls the WebViewClient's callback directly, with no favicon, so the app sees a page
        // start at url without any load; the tests use it to set which site later menu posts come
        // from.
        shadowOf(wv).getWebViewClient().onPageStarted(wv, url, null);
    }

    @Test
    public void theDrawerLoadsItsMenuFirstAndItsLinksGoThroughTheRouter() throws Exception {
        DaltaniaRoutingController router = launchApp();
        assertEquals(site.baseUrl() + "/app-menu/", shadowOf(menuWebView(router)).getLastLoadedUrl());
        assertFalse(router.sideMenuView.isOpen());

        int width = router.globalRootFrame.getWidth();
        // A drag from x=2 to 70% of the width (x=700 for a width of 1000) opens the default left
        // drawer.
        drag(router.globalRootFrame, 2, width * 0.7f);
        assertTrue(router.sideMenuView.isOpen());

        // A menu link closes the drawer and opens through the router.
        postFromMenu(router, "{\"type\":\"navigate_link\",\"url\":\"" + site.baseUrl() + "/cart/\"}");
        assertFalse(router.sideMenuView.isOpen());
        // The link becomes the first entry of the active screen stack instead of loading in the
        // menu's WebView.
        assertEquals(site.baseUrl() + "/cart/", router.activeScreenStack.get(0).model.url);

        // close_side_menu and a tap on the scrim close it.
        router.openSideMenu();
        postFromMenu(router, "{\"type\":\"close_side_menu\"}");
        assertFalse(router.sideMenuView.isOpen());
        router.openSideMenu();
        settle();
        View scrim = ((ViewGroup) router.sideMenuView).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at 90% of the width make a tap on the scrim, which is the
        // drawer's child 0.
        scrim.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, width * 0.9f, 100, 0));
        scrim.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, width * 0.9f, 100, 0));
        settle();
        assertFalse(router.sideMenuView.isOpen());

        // Reopened before the close has finished, the drawer stays shown.
        router.openSideMenu();
        settle();
        // The open follows the close before settle(), so the drawer must end both open and visible
        // rather than hidden by the earlier close.
        router.closeSideMenu();
        router.openSideMenu();
        settle();
        assertTrue(router.sideMenuView.isOpen() && visible(router.sideMenuView));

        postFromMenu(router, "{\"type\":\"indicators\",\"data\":{\"notification\":5}}");
        // The notification count shows as child 1 of the third bottom-nav cell, the Alerts tab in
        // StartTest's labels.
        android.widget.TextView badge = (android.widget.TextView) ((ViewGroup) router.bottomNavView.getChildAt(2)).getChildAt(1);
        assertEquals("5", badge.getText().toString());
    }

    @Test
    public void aRightDrawerOpensFromTheRightEdgeAndNoMenuScreenMeansNoDrawer() throws Exception {
        launchApp();
        // Copies the global config by a toString round trip, so the edits below start from a
        // separate object.
        JSONObject config = new JSONObject(DaltaniaAppController.globalConfig.toString());
        config.getJSONObject("side_menu").put("position", "right");
        DaltaniaRoutingController router = remount(config);
        int width = router.globalRootFrame.getWidth();
        drag(router.globalRootFrame, 2, width * 0.7f);
        assertFalse(router.sideMenuView.isOpen());
        // With position right, the left-edge drag above no longer opens it; a drag from the right
        // edge to 20% does, shifting the content left.
        drag(router.globalRootFrame, width - 2, width * 0.2f);
        assertTrue(router.sideMenuView.isOpen());
        assertTrue(router.appContainer.getTranslationX() < 0);

        JSONArray screens = config.getJSONArray("app_screens");
        // Dropping the last app_screens entry, the menu screen in this config, makes remount build
        // no drawer.
        screens.remove(screens.length() - 1);
        assertNull(remount(config).sideMenuView);
    }

    @Test
    public void integrationHandlersGetTheirArgsFromScreenAndMenuPages() throws Exception {
        DaltaniaRoutingController router = launchApp();
        // The lambdas store the args they get in array slots, since a captured local must be
        // effectively final.
        JSONObject[] received = new JSONObject[2];
        DaltaniaIntegrationBridge.shared().register("shop.addToCart", args -> received[0] = args);
        DaltaniaIntegrationBridge.shared().register("shop.openCart", args -> received[1] = args);

        // The envelope carries a registered method and type open_side_menu; the handler takes it,
        // so the type is not acted on.
        ScreensTest.post(router.tabScreens.get(0), "{\"method\":\"shop.addToCart\",\"args\":{\"sku\":\"A1\"},\"type\":\"open_side_menu\"}");
        assertEquals("A1", received[0].getString("sku"));
        assertFalse("a handled envelope stops there", router.sideMenuView.isOpen());
        // The menu page is first seen starting on the site's own URL, so its method post can reach
        // a handler.
        startPage(menuWebView(router), site.baseUrl() + "/app-menu/");
        postFromMenu(router, "{\"method\":\"shop.openCart\",\"args\":{\"from\":\"menu\"}}");
        assertEquals("menu", received[1].getString("from"));

        ScreensTest.post(router.tabScreens.get(0), "{\"method\":\"shop.unknown\",\"type\":\"open_side_menu\"}");
        assertTrue("an unregistered method falls through to its type", router.sideMenuView.isOpen());

        // A page of another site, in the menu or in a screen, reaches no handler and no login state.
        received[0] = received[1] = null;
        // Each post below comes from a page on another host, so neither handler runs and
        // authReport stores no daltania.auth_state.
        startPage(menuWebView(router), "https://other.example.org/");
        postFromMenu(router, "{\"method\":\"shop.openCart\",\"args\":{}}");
        postFromMenu(router, "{\"type\":\"authReport\",\"status\":\"1\"}");
        router.tabScreens.get(0).view.webView.loadUrl("https://other.example.org/");
        ScreensTest.post(router.tabScreens.get(0), "{\"method\":\"shop.addToCart\",\"args\":{}}");
        ScreensTest.post(router.tabScreens.get(0), "{\"type\":\"authReport\",\"status\":\"1\"}");
        assertTrue(received[0] == null && received[1] == null);
        assertNull(prefs().getString("daltania.auth_state", null));
    }
}
