/*
 * Tests start-up against the local site stub, whose data sets the expected colours, labels and
 * URLs. It covers the splash colour, app CSS and CSS variables from the site config, and
 * preloading of the next tab after the first screen. It also covers offline starts with and
 * without a cached config, and the notification permission and push-token registration on either
 * side of API 33. Notification URLs at launch and through onNewIntent are checked too, along with
 * the config parsing rules for booleans, colours and the default tab index.
 */
package com.daltania.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.daltania.app.controllers.DaltaniaAppController;
import com.daltania.app.controllers.DaltaniaRoutingController;
import com.daltania.app.models.DaltaniaScreenNode;
import com.daltania.app.services.DaltaniaConfigService;
import com.daltania.app.services.DaltaniaCssVariableResolver;
import com.daltania.stubs.DaltaniaSiteStub;
import com.daltania.stubs.PushTokenSource;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends AppTestBase {

    private View splash() {
        return rootView().findViewWithTag("DALTANIA_LOADING_VIEW");
    }

    /**
     * A depth-first search that returns the first TextView whose text matches exactly, or null if
     * there is none.
     */
    private static TextView findText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = findText(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    @Test
    public void splashThemeAndCssComeFromTheSettingsAndPreloadsWaitForTheFirstScreen() throws Exception {
        DaltaniaRoutingController router = launchApp();
        // By the time the tabs exist, the splash already carries the background colour from the
        // fetched settings.
        assertEquals(Color.parseColor("#1E3A8A"), ((ColorDrawable) splash().getBackground()).getColor());
        assertTrue(DaltaniaAppController.cachedAppCss.contains("--daltania-menu-bg"));
        // var(--daltania-primary) in the config resolves through the app CSS.
        assertEquals(Color.parseColor("#2563eb"), router.bottomNavView.primaryColor);

        DaltaniaScreenNode shop = router.tabScreens.get(1);
        assertFalse("preload waits for the first screen", shop.view.hasLoadedUrl);
        finishPage(router.tabScreens.get(0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(splash());
        // Only the tab at index 1 is preloaded after the first screen; the tab at index 2 stays
        // unloaded.
        assertEquals(site.baseUrl() + "/shop/", loadedUrl(shop));
        assertFalse(router.tabScreens.get(2).view.hasLoadedUrl);

        // The side menu paints var(--daltania-menu-bg) and repaints when the CSS changes it.
        View drawer = ((ViewGroup) router.sideMenuView).getChildAt(1);
        assertEquals(Color.parseColor("#0f172a"), ((ColorDrawable) drawer.getBackground()).getColor());
        // Updating the CSS resolver alone repaints the panel; no other call is needed.
        DaltaniaCssVariableResolver.getInstance().updateFromCss(":root{--daltania-menu-bg:#334155}");
        assertEquals(Color.parseColor("#334155"), ((ColorDrawable) drawer.getBackground()).getColor());

        // The footer text the config gave shows on the next launch's splash.
        controller.pause().stop().destroy();
        launch(null);
        assertNotNull(findText(splash(), "Powered by Daltania"));
    }

    @Test
    public void siteDownWithACachedConfigStartsFromTheCacheAndSaysSo() {
        launchApp();
        controller.pause().stop().destroy();
        site.stop();
        // The static router is cleared by hand, as the setup does before each test, so that
        // waitFor only sees the new launch.
        DaltaniaAppController.router = null;

        launch(null);
        waitFor(() -> router() != null && !router().tabScreens.isEmpty());
        assertEquals(4, router().tabScreens.size());
        assertNotNull(findText(rootView(), "You're offline. Showing saved content."));
    }

    @Test
    public void siteDownWithNothingCachedOffersTryAgainWhichLoadsOnceTheSiteIsBack() throws Exception {
        // The port is taken from the end of baseUrl, so the restarted stub answers at the same
        // address.
        int port = Integer.parseInt(site.baseUrl().replaceAll(".*:", ""));
        site.stop();
        launch(null);
        waitFor(() -> findText(rootView(), "Try Again") != null);
        assertNotNull(findText(splash(), "No internet connection. Check your connection and try again."));
        // No router is built while the site is down and nothing is cached.
        assertNull(router());

        site = DaltaniaSiteStub.start(port, Paths.get("stubs/site/data"));
        Button retry = (Button) findText(splash(), "Try Again");
        retry.performClick();
        waitFor(() -> router() != null && router().tabScreens.size() == 4);
    }

    @Test
    public void onApi33AndUpGrantingNotificationsRegistersThePushToken() {
        launchApp();
        // At this SDK level, launch asks for POST_NOTIFICATIONS with request code 101 and
        // registers no token until the permission is granted.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertTrue(site.registeredTokens().isEmpty());

        activity.onRequestPermissionsResult(101, new String[]{ Manifest.permission.POST_NOTIFICATIONS },
                new int[]{ PackageManager.PERMISSION_GRANTED });
        String token = PushTokenSource.getToken(activity);
        waitFor(() -> site.registeredTokens().contains(token));
    }

    @Test
    public void belowApi33ThePushTokenIsRegisteredAtOnce() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 32 only for the launch and restored in finally, so later tests see
        // the real value.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        try {
            launchApp();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertNull(shadowOf(activity).getLastRequestedPermission());
        waitFor(() -> site.registeredTokens().contains(PushTokenSource.getToken(activity)));
    }

    @Test
    public void notificationUrlsOpenAtLaunchAndLater() {
        // At launch the URL waits for the tabs; a tab's URL switches to that tab.
        launch(new Intent(Intent.ACTION_MAIN).putExtra("url", site.baseUrl() + "/shop/"));
        // Index 1 is the shop tab in the stub's config.
        waitFor(() -> router() != null && router().activeTabIndex == 1);

        // Later, through onNewIntent: another page opens as a deep-link root.
        controller.newIntent(new Intent().putExtra("url", site.baseUrl() + "/news/item-1/"));
        idle();
        DaltaniaScreenNode top = router().activeScreenStack.get(router().activeScreenStack.size() - 1);
        assertEquals(site.baseUrl() + "/news/item-1/", top.model.url);
        assertTrue(top.model.isRoot);
    }

    @Test
    public void configRules() throws Exception {
        // Going by these asserts, true and 1 read as true, while 0 and "0" read as false. "yes"
        // reads as true, "maybe" gives true when the default is true, and a missing key returns
        // the default.
        JSONObject o = new JSONObject("{\"a\":true,\"b\":0,\"c\":\"yes\",\"d\":\"0\",\"e\":\"maybe\",\"f\":1}");
        assertTrue(DaltaniaConfigService.parseBool(o, "a", false));
        assertFalse(DaltaniaConfigService.parseBool(o, "b", true));
        assertTrue(DaltaniaConfigService.parseBool(o, "c", false));
        assertFalse(DaltaniaConfigService.parseBool(o, "d", true));
        assertTrue(DaltaniaConfigService.parseBool(o, "e", true));
        assertTrue(DaltaniaConfigService.parseBool(o, "f", false));
        assertFalse(DaltaniaConfigService.parseBool(o, "missing", false));

        // Three-digit hex is expanded, surrounding spaces are trimmed and eight-digit hex is read
        // as ARGB. In rgba, an alpha of 0.5 becomes 128 out of 255.
        assertEquals(Color.parseColor("#aabbcc"), DaltaniaConfigService.parseColorSafe("#abc", "#000000"));
        assertEquals(Color.parseColor("#112233"), DaltaniaConfigService.parseColorSafe(" #112233 ", "#000000"));
        assertEquals(Color.parseColor("#80112233"), DaltaniaConfigService.parseColorSafe("#80112233", "#000000"));
        assertEquals(Color.argb(128, 10, 20, 30), DaltaniaConfigService.parseColorSafe("rgba(10, 20, 30, 0.5)", "#000000"));
        assertEquals(Color.rgb(10, 20, 30), DaltaniaConfigService.parseColorSafe("rgb(10,20,30)", "#000000"));
        // var() goes through the CSS resolver. A defined name gives its value, and an unknown name
        // uses the fallback after the comma. A variable whose own value is var() gives the
        // default.
        DaltaniaCssVariableResolver.getInstance().updateFromCss(":root{--brand: #ff0000; --loop: var(--brand)}");
        assertEquals(Color.RED, DaltaniaConfigService.parseColorSafe("var(--brand)", "#000000"));
        assertEquals(Color.BLUE, DaltaniaConfigService.parseColorSafe("var(--unknown, #0000ff)", "#000000"));
        assertEquals(Color.GREEN, DaltaniaConfigService.parseColorSafe("var(--loop)", "#00ff00"));
        // Five-digit hex, free text and null all give the default colour.
        assertEquals(Color.GREEN, DaltaniaConfigService.parseColorSafe("#12345", "#00ff00"));
        assertEquals(Color.GREEN, DaltaniaConfigService.parseColorSafe("not a colour", "#00ff00"));
        assertEquals(Color.GREEN, DaltaniaConfigService.parseColorSafe(null, "#00ff00"));
    }

    @Test
    public void aDefaultTabOutOfRangeShowsNoTab() throws Exception {
        launchApp();
        JSONObject config = new JSONObject(DaltaniaAppController.globalConfig.toString());
        // default_index is given as the string "9", which still parses to 9.
        config.getJSONObject("bottom_navigation").put("default_index", "9");
        assertEquals(9, DaltaniaConfigService.parseDefaultBottomNavIndex(config));
        DaltaniaRoutingController router = remount(config);
        // An index past the four tabs selects no tab (-1), and no tab loads.
        assertEquals(-1, router.activeTabIndex);
        for (DaltaniaScreenNode node : router.tabScreens) assertFalse(node.view.hasLoadedUrl);
    }
}
