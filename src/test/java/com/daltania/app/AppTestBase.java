/*
 * Base class for the Robolectric tests. Before each test it starts the local site stub, clears the
 * static state that the app's controllers, views and singletons keep, and points the app's root
 * URL pref at the stub. After each test it tears the activity down and stops the stub. Its helpers
 * launch MainActivity, pump the main looper until a condition holds, call the app's WebViewClient
 * as a finished page would, send finger drags, and read tabs and screen stacks from the static
 * router. Tests call launch or launchApp first, since most helpers read activity or the router.
 */
package com.daltania.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import com.daltania.app.controllers.DaltaniaAppController;
import com.daltania.app.controllers.DaltaniaPreviewController;
import com.daltania.app.controllers.DaltaniaRoutingController;
import com.daltania.app.models.DaltaniaScreenNode;
import com.daltania.app.services.DaltaniaAdsService;
import com.daltania.app.services.DaltaniaPrefetchCache;
import com.daltania.app.views.DaltaniaLoadingScreenView;
import com.daltania.stubs.DaltaniaSiteStub;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import org.json.JSONObject;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/** Starts the site stand-in and MainActivity against it, as the app runs for a user. */
public abstract class AppTestBase {

    protected DaltaniaSiteStub site;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startSite() throws Exception {
        // Port 0 is passed here; tests that need the address read it back through baseUrl.
        site = DaltaniaSiteStub.start(0, Paths.get("stubs/site/data"));
        // Robolectric keeps static fields between tests of one sandbox: start each from scratch.
        DaltaniaAppController.router = null;
        DaltaniaAppController.globalConfig = null;
        DaltaniaAppController.isFirstScreenLoading = false;
        DaltaniaAppController.onFirstScreenReady = null;
        ReflectionHelpers.setStaticField(DaltaniaAppController.class, "pendingNotificationUrl", null);
        ReflectionHelpers.setStaticField(DaltaniaAppController.class, "authOverlay", null);
        ReflectionHelpers.setStaticField(DaltaniaLoadingScreenView.class, "cachedFooterText", null);
        ReflectionHelpers.setStaticField(DaltaniaLoadingScreenView.class, "cachedSplashBgColor", null);
        ReflectionHelpers.setStaticField(DaltaniaPreviewController.class, "currentSession", null);
        // The ads service is a singleton that outlives each activity, so its counters are reset as
        // well.
        ReflectionHelpers.setField(DaltaniaAdsService.getInstance(), "backgrounded", false);
        ReflectionHelpers.setField(DaltaniaAdsService.getInstance(), "pushCount", 0);
        DaltaniaLoadingScreenView.clearOverrides();
        DaltaniaPrefetchCache.getInstance().clear();
        // commit writes synchronously, so the pref already holds the stub's URL before any launch.
        prefs().edit().putString("daltania_root_url", site.baseUrl()).commit();
    }

    @After
    public void stopSite() {
        // controller is null when a test never launched. The activity is torn down before the stub
        // stops.
        if (controller != null) controller.pause().stop().destroy();
        site.stop();
    }

    protected static android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("DaltaniaPrefs", Context.MODE_PRIVATE);
    }

    protected MainActivity launch(Intent intent) {
        // setup drives the activity through create, start, resume and visible, so it is on screen
        // when this returns.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        return activity;
    }

    /** Launches and waits until the config has arrived and the tabs exist. */
    protected DaltaniaRoutingController launchApp() {
        launch(null);
        // The router and its tabs appear only after the config reply has been handled, so the
        // looper is pumped until they exist.
        waitFor(() -> router() != null && !router().tabScreens.isEmpty());
        idle();
        return router();
    }

    /** Remounts the app under another config, as a new config from the site would. */
    protected DaltaniaRoutingController remount(JSONObject config) {
        // The current layout is taken down before the app is built again from the given config on
        // the same content root.
        router().teardownAppLayout();
        DaltaniaAppController.startMainAppPhase(activity, rootView(), config);
        settle();
        return router();
    }

    protected static DaltaniaRoutingController router() {
        return DaltaniaAppController.router;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (network replies land on other threads). */
    protected static void waitFor(BooleanSupplier condition) {
        // Polls every 15 ms for up to 10 s and idles the looper on each round so that callbacks
        // posted from other threads run; the test fails on timeout.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) return;
            try { Thread.sleep(15); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        fail("condition not reached in 10 s");
    }

    protected static WebView webViewOf(DaltaniaScreenNode node) {
        return node.view.webView;
    }

    protected static String loadedUrl(DaltaniaScreenNode node) {
        return shadowOf(node.view.webView).getLastLoadedUrl();
    }

    /** What the WebView reports when its page has loaded. */
    protected static void finishPage(DaltaniaScreenNode node) {
        WebView wv = node.view.webView;
        // Robolectric's WebView never loads pages by itself, so the app's own client is called
        // directly with the last URL it was given.
        shadowOf(wv).getWebViewClient().onPageFinished(wv, shadowOf(wv).getLastLoadedUrl());
        idle();
    }

    /** Lets slides and fades finish. */
    protected static void settle() {
        // Advances the main looper clock by 400 ms and runs whatever falls due in that time.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(400, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** A finger drag across a view at mid height. */
    protected static void drag(View target, float fromX, float toX) {
        long t = android.os.SystemClock.uptimeMillis();
        // All events share downTime t and y = 200. The moves split the distance into five equal
        // steps 10 ms apart: a drag from 0 to 500 passes x = 100, 200, 300, 400 and 500, then
        // lifts at t + 60.
        target.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        for (int i = 1; i <= 5; i++) {
            target.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 5, 200, 0));
        }
        target.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, toX, 200, 0));
        settle();
    }

    protected static DaltaniaScreenNode top(DaltaniaRoutingController router) {
        // Returns the last entry of the active stack; this throws if the stack is empty.
        return router.activeScreenStack.get(router.activeScreenStack.size() - 1);
    }

    protected static String label(DaltaniaRoutingController router, int index) {
        // Each bottom-nav item is a ViewGroup whose first child is the TextView holding its label.
        return ((android.widget.TextView) ((ViewGroup) router.bottomNavView.getChildAt(index)).getChildAt(0)).getText().toString();
    }

    protected boolean splashShown() {
        // The loading screen is found by its view tag under the content root.
        return rootView().findViewWithTag("DALTANIA_LOADING_VIEW") != null;
    }

    protected ViewGroup rootView() {
        return activity.findViewById(android.R.id.content);
    }

    protected static boolean visible(View v) {
        return v != null && v.isShown();
    }
}
