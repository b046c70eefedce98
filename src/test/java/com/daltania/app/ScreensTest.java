/*
 * Tests how a screen's WebView is wired to native parts: settings and injected scripts, the JSON
 * messages a page posts through the bridge, the loading skeleton, progress bar and spinner, the
 * prefetch cache, pull-to-refresh, the file chooser, runtime permissions and status bar
 * appearance. The static post helper is shared with the other test classes, so each message goes
 * straight to the registered bridge object. Permission flows are finished with answerPermissions,
 * which replays a user's answer into the activity.
 */
package com.daltania.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.core.view.WindowInsetsControllerCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.daltania.app.controllers.DaltaniaBridgeController;
import com.daltania.app.controllers.DaltaniaRoutingController;
import com.daltania.app.models.DaltaniaScreenNode;
import com.daltania.app.services.DaltaniaPrefetchCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends AppTestBase {

    /**
     * Calls postMessage on the Java object registered as DaltaniaNativeBridge, so messages are
     * handled without any page script running. The idle call lets posted UI work finish. This
     * throws NullPointerException if the node's WebView has no bridge.
     */
    static void post(DaltaniaScreenNode node, String json) {
        ((DaltaniaBridgeController) shadowOf(node.view.webView).getJavascriptInterface("DaltaniaNativeBridge")).postMessage(json);
        idle();
    }

    @Test
    public void screenWebViewsAreWiredToTheApp() {
        DaltaniaRoutingController router = launchApp();
        DaltaniaScreenNode home = router.tabScreens.get(0);
        WebView wv = home.view.webView;
        // The user agent keeps the WebView's default and adds " Daltania" at the end.
        assertTrue(wv.getSettings().getUserAgentString().endsWith(" Daltania"));
        assertNotNull(shadowOf(wv).getJavascriptInterface("DaltaniaNativeBridge"));

        // Calling onPageStarted directly makes the client inject its CSS variables, which are read
        // back as the last evaluated script.
        shadowOf(wv).getWebViewClient().onPageStarted(wv, site.baseUrl() + "/", null);
        String css = shadowOf(wv).getLastEvaluatedJavascript();
        // Converts the status bar height from pixels to dp, rounded. For example, 63 pixels at
        // density 2.625 is 24 dp, which the script must contain as "24px".
        int statusBarDp = Math.round(activity.getResources().getDimensionPixelSize(activity.getResources()
                .getIdentifier("status_bar_height", "dimen", "android")) / activity.getResources().getDisplayMetrics().density);
        assertTrue(css.contains("setProperty('--daltania-status-bar-height','" + statusBarDp + "px')"));

        // The page finishing gets the master hook; a pull-to-refresh screen then its scroll guard.
        WebView shop = router.tabScreens.get(1).view.webView;
        // The shop page's last script contains the prefetch hook. For home, which has
        // pull-to-refresh, the swipe_refresh.set guard is evaluated last.
        shadowOf(shop).getWebViewClient().onPageFinished(shop, site.baseUrl() + "/shop/");
        assertTrue(shadowOf(shop).getLastEvaluatedJavascript().contains("prefetch_store"));
        finishPage(home);
        assertTrue(shadowOf(wv).getLastEvaluatedJavascript().contains("swipe_refresh.set"));
    }

    @Test
    public void pageMessagesDriveTheNativeParts() {
        DaltaniaRoutingController router = launchApp();
        DaltaniaScreenNode home = router.tabScreens.get(0);
        // An inline link loads in the same screen and pushes nothing.
        post(home, "{\"type\":\"navigate_inline_link\",\"url\":\"" + site.baseUrl() + "/?s=shoes\"}");
        assertEquals(site.baseUrl() + "/?s=shoes", loadedUrl(home));
        assertTrue(router.activeScreenStack.isEmpty());

        post(home, "{\"type\":\"open_side_menu\"}");
        assertTrue(router.sideMenuView.isOpen());
        post(home, "{\"type\":\"close_side_menu\"}");
        assertFalse(router.sideMenuView.isOpen());

        post(home, "{\"type\":\"navigate_link\",\"url\":\"" + site.baseUrl() + "/about/\"}");
        assertEquals(1, router.activeScreenStack.size());
        post(top(router), "{\"type\":\"pop_standalone\"}");
        assertTrue(router.activeScreenStack.isEmpty());

        post(home, "{\"type\":\"indicators\",\"data\":{\"cart\":3,\"notification\":0}}");
        // Child 1 of each nav item is its badge. A count of 3 shows "3" and a count of 0 hides the
        // badge.
        android.widget.TextView cartBadge = (android.widget.TextView) ((ViewGroup) router.bottomNavView.getChildAt(1)).getChildAt(1);
        android.widget.TextView alertBadge = (android.widget.TextView) ((ViewGroup) router.bottomNavView.getChildAt(2)).getChildAt(1);
        assertEquals("3", cartBadge.getText().toString());
        assertEquals(View.VISIBLE, cartBadge.getVisibility());
        assertEquals(View.GONE, alertBadge.getVisibility());
    }

    @Test
    public void skeletonSpinnerProgressAndFreshLoads() {
        DaltaniaRoutingController router = launchApp();
        DaltaniaScreenNode home = router.tabScreens.get(0);
        ViewGroup root = (ViewGroup) home.view.getView();
        // A first visit loads past the cache, under a skeleton that goes on the first paint.
        assertEquals(WebSettings.LOAD_NO_CACHE, home.view.webView.getSettings().getCacheMode());
        // Before the first paint the root holds the page and a skeleton over it. The painted
        // message removes the skeleton.
        assertEquals(2, root.getChildCount());
        post(home, "{\"type\":\"daltania_page_painted\"}");
        assertEquals(1, root.getChildCount());

        // Progress of the top screen drives the bar; a covered tab's does not.
        WebChromeClient chrome = shadowOf(home.view.webView).getWebChromeClient();
        chrome.onProgressChanged(home.view.webView, 40);
        assertEquals(40, router.inlineProgressBar.getProgress());
        assertEquals(View.VISIBLE, router.inlineProgressBar.getVisibility());
        WebView shop = router.tabScreens.get(1).view.webView;
        shadowOf(shop).getWebChromeClient().onProgressChanged(shop, 70);
        assertEquals(40, router.inlineProgressBar.getProgress());

        // A re-tap of a reload_on_click tab reloads under the pill spinner until the page finishes.
        finishPage(home);
        router.bottomNavView.getChildAt(0).performClick();
        // The spinner is the root's last child and stays VISIBLE until finishPage.
        ProgressBar spinner = (ProgressBar) root.getChildAt(root.getChildCount() - 1);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        finishPage(home);
        assertEquals(View.GONE, spinner.getVisibility());
    }

    @Test
    public void prefetchedPagesAreServedFromTheCacheAndAbortsLoadDirectly() {
        DaltaniaRoutingController router = launchApp();
        DaltaniaScreenNode home = router.tabScreens.get(0);
        String page = site.baseUrl() + "/blog/post-1/";
        post(home, "{\"type\":\"prefetch_store\",\"url\":\"" + page + "\",\"html\":\"<p>cached</p>\"}");
        post(home, "{\"type\":\"navigate_link\",\"url\":\"" + page + "\",\"prefetchState\":\"completed\"}");
        // Idles 50 ms of looper time so that the delayed load of the cached HTML runs.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        assertEquals("<p>cached</p>", shadowOf(top(router).view.webView).getLastLoadDataWithBaseURL().data);

        String other = site.baseUrl() + "/blog/post-2/";
        post(home, "{\"type\":\"prefetch_aborted\",\"url\":\"" + other + "\"}");
        // After an abort mark, an in-flight navigation loads the URL itself and never calls
        // loadDataWithBaseURL.
        post(home, "{\"type\":\"navigate_link\",\"url\":\"" + other + "\",\"prefetchState\":\"inflight\"}");
        assertEquals(other, loadedUrl(top(router)));
        assertNull(shadowOf(top(router).view.webView).getLastLoadDataWithBaseURL());
    }

    @Test
    public void prefetchCacheEntriesAndAbortMarksExpire() {
        // getInstance returns one shared cache, so these URLs must not clash with other tests.
        // peek is read twice to show that it does not remove the entry. Storing a page clears its
        // abort mark. After five minutes of system clock, both the stored page and the abort mark
        // have expired.
        DaltaniaPrefetchCache cache = DaltaniaPrefetchCache.getInstance();
        cache.store("https://s/a", "<a>");
        cache.markAborted("https://s/b");
        assertEquals("<a>", cache.peek("https://s/a"));
        assertEquals("<a>", cache.peek("https://s/a"));
        assertTrue(cache.wasRecentlyAborted("https://s/b"));
        assertFalse(cache.wasRecentlyAborted("https://s/a"));
        cache.store("https://s/b", "<b>");
        assertFalse("a stored page is no longer aborted", cache.wasRecentlyAborted("https://s/b"));
        cache.markAborted("https://s/c");
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        assertNull(cache.peek("https://s/a"));
        assertFalse(cache.wasRecentlyAborted("https://s/c"));
    }

    @Test
    public void pullToRefreshReloadsAndThePageCanSwitchItOff() {
        DaltaniaRoutingController router = launchApp();
        DaltaniaScreenNode home = router.tabScreens.get(0);
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) home.view.webView.getParent();
        // mListener is SwipeRefreshLayout's private listener. Calling it stands in for the pull
        // gesture and must cause exactly one WebView reload.
        SwipeRefreshLayout.OnRefreshListener listener = ReflectionHelpers.getField(refresh, "mListener");
        listener.onRefresh();
        assertEquals(1, shadowOf(home.view.webView).getReloadInvocations());
        post(home, "{\"type\":\"swipe_refresh.set\",\"enabled\":false}");
        assertFalse(refresh.isEnabled());
        post(home, "{\"type\":\"swipe_refresh.set\",\"enabled\":true}");
        assertTrue(refresh.isEnabled());
        // Screens that do not ask for it have no pull-to-refresh.
        assertFalse(router.tabScreens.get(1).view.webView.getParent() instanceof SwipeRefreshLayout);
    }

    /**
     * Minimal chooser parameters for one image in MODE_OPEN. createIntent returns an
     * ACTION_GET_CONTENT intent for images.
     */
    private static WebChromeClient.FileChooserParams chooser() {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{ "image/*" }; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
    }

    @Test
    public void fileChooserAndPermissionRequestsGoThroughTheActivity() {
        DaltaniaRoutingController router = launchApp();
        WebView wv = router.tabScreens.get(0).view.webView;
        WebChromeClient chrome = shadowOf(wv).getWebChromeClient();
        // The launch has already asked for notification permission. Answering that request first
        // lets the requests below be registered.
        answerPermissions(PackageManager.PERMISSION_DENIED); // the launch's notification prompt

        // Arrays let the lambdas pass callback values out. files[1] stays null unless the callback
        // delivers something.
        Uri[][] files = new Uri[2][];
        Uri photo = Uri.parse("content://media/photo/1");
        assertTrue(chrome.onShowFileChooser(wv, v -> files[0] = v, chooser()));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(photo));
        assertEquals(photo, files[0][0]);
        chrome.onShowFileChooser(wv, v -> files[1] = v, chooser());
        // A cancelled pick gives the callback null.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(files[1]);

        boolean[] location = { false, false };
        GeolocationPermissions.Callback geo = (origin, allow, retain) -> { location[0] = true; location[1] = allow; };
        chrome.onGeolocationPermissionsShowPrompt(site.baseUrl(), geo);
        answerPermissions(PackageManager.PERMISSION_GRANTED);
        assertTrue(location[0] && location[1]);
        location[0] = false;
        // Denying the permission in the shadow app makes the next prompt send a new request, which
        // is then answered as denied.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        chrome.onGeolocationPermissionsShowPrompt(site.baseUrl(), geo);
        answerPermissions(PackageManager.PERMISSION_DENIED);
        assertTrue(location[0] && !location[1]);

        String[] answer = new String[1];
        PermissionRequest camera = new PermissionRequest() {
            // The origin and VIDEO_CAPTURE resource make this a camera request. grant records the
            // first granted resource and deny records "deny".
            @Override public Uri getOrigin() { return Uri.parse("http://127.0.0.1"); }
            @Override public String[] getResources() { return new String[]{ RESOURCE_VIDEO_CAPTURE }; }
            @Override public void grant(String[] resources) { answer[0] = "grant:" + resources[0]; }
            @Override public void deny() { answer[0] = "deny"; }
        };
        chrome.onPermissionRequest(camera);
        answerPermissions(PackageManager.PERMISSION_DENIED);
        assertEquals("deny", answer[0]);
        chrome.onPermissionRequest(camera);
        answerPermissions(PackageManager.PERMISSION_GRANTED);
        assertEquals("grant:" + PermissionRequest.RESOURCE_VIDEO_CAPTURE, answer[0]);
    }

    /**
     * Fills every result with the same value. For a grant it also marks the permissions granted in
     * the shadow app, so later permission checks agree with the answer.
     */
    private void answerPermissions(int result) {
        org.robolectric.shadows.ShadowActivity.PermissionsRequest req = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[req.requestedPermissions.length];
        java.util.Arrays.fill(results, result);
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(activity.getApplication()).grantPermissions(req.requestedPermissions);
        // As the framework does when the user answers: the next request may then be asked.
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
        activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, results);
        idle();
    }

    @Test
    public void aMenuPageSetsTheStatusBarIcons() throws Exception {
        DaltaniaRoutingController router = launchApp();
        // Child 1 of the side menu holds the menu's WebView as its first child.
        WebView menu = (WebView) ((ViewGroup) ((ViewGroup) router.sideMenuView).getChildAt(1)).getChildAt(0);
        Object bridge = shadowOf(menu).getJavascriptInterface("DaltaniaNativeBridge");
        // setStatusBar is called through reflection on the bridge's runtime class, and
        // setAccessible allows the call even if that class is not public.
        java.lang.reflect.Method setStatusBar = bridge.getClass().getMethod("setStatusBar", String.class);
        setStatusBar.setAccessible(true);
        WindowInsetsControllerCompat insets = new WindowInsetsControllerCompat(activity.getWindow(), activity.getWindow().getDecorView());
        // The argument names the icon color: "dark" makes the status bar appearance light, which
        // means dark icons, and "light" turns that off.
        setStatusBar.invoke(bridge, "dark");
        idle();
        assertTrue(insets.isAppearanceLightStatusBars());
        setStatusBar.invoke(bridge, "light");
        idle();
        assertFalse(insets.isAppearanceLightStatusBars());
    }
}
