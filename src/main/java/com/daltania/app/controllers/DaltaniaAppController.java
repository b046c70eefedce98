package com.daltania.app.controllers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.daltania.app.models.DaltaniaI18n;
import com.daltania.app.services.DaltaniaCssVariableResolver;
import com.daltania.app.services.DaltaniaRemoteConfigService;
import com.daltania.app.views.DaltaniaLoadingScreenView;
import com.daltania.app.views.DaltaniaOfflineToastView;
import com.daltania.stubs.PushTokenSource;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * App start and the state every part shares: reads the settings, fetches the site's config
 * (falling back to the last one cached), mounts the router under it, and owns the splash,
 * the auth transition cover, push registration and notification deep links.
 */
public final class DaltaniaAppController {

    public static JSONObject globalConfig;
    public static DaltaniaRoutingController router;
    public static boolean isPreviewMode = false;
    public static String appId = "";
    public static String cachedAppCss = "";
    public static String userAgentSuffix = "Daltania";
    /** True from a mount until its first screen is ready; the router defers preloads meanwhile. */
    public static boolean isFirstScreenLoading = false;
    /** Run once when the first screen is ready, then cleared. */
    public static Runnable onFirstScreenReady;

    private static Activity sharedActivity;
    private static ViewGroup sharedRootView;
    private static String rootUrl = "";
    /** A notification URL that arrived before the router had tabs. */
    private static String pendingNotificationUrl;
    private static FrameLayout authOverlay;

    private DaltaniaAppController() {}

    public static Activity getSharedActivity() { return sharedActivity; }
    public static ViewGroup getSharedRootView() { return sharedRootView; }

    public static void initialize(Activity activity) {
        sharedActivity = activity;
        sharedRootView = activity.findViewById(android.R.id.content);
        readSettings(activity);
        DaltaniaLoadingScreenView.show(activity, sharedRootView, "", true, null);

        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(activity,
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // MainActivity syncs the token once request 101 is granted.
            ActivityCompat.requestPermissions(activity, new String[]{ Manifest.permission.POST_NOTIFICATIONS }, 101);
        } else {
            syncFcmToken(activity);
        }
        loadConfig(activity);
    }

    /** The site and app id from capacitor.config.json; the pref `daltania_root_url` wins. */
    private static void readSettings(Activity activity) {
        JSONObject daltania = null;
        try {
            JSONObject cap = new JSONObject(DaltaniaRemoteConfigService.loadJSONFromAsset(activity, "capacitor.config.json"));
            daltania = cap.optJSONObject("plugins") != null ? cap.optJSONObject("plugins").optJSONObject("Daltania") : null;
        } catch (Exception ignored) {}
        if (daltania == null) daltania = new JSONObject();
        appId = daltania.optString("appId", "");
        rootUrl = activity.getSharedPreferences("DaltaniaPrefs", Context.MODE_PRIVATE)
                .getString("daltania_root_url", daltania.optString("rootUrl", ""));
        isPreviewMode = false;
    }

    /** Fetches the config off the main thread, then mounts the app on it. */
    private static void loadConfig(Activity activity) {
        ViewGroup root = sharedRootView;
        new Thread(() -> {
            JSONObject config;
            try {
                config = DaltaniaRemoteConfigService.fetchAppConfig(activity, rootUrl);
            } catch (Exception e) {
                config = null;
            }
            final JSONObject fetched = config;
            activity.runOnUiThread(() -> {
                if (activity.isDestroyed()) return;
                if (fetched != null) {
                    startMainAppPhase(activity, root, fetched);
                    return;
                }
                JSONObject cached = DaltaniaRemoteConfigService.loadCachedConfig(activity);
                if (cached != null) {
                    startMainAppPhase(activity, root, cached);
                    DaltaniaOfflineToastView.show(root, DaltaniaI18n.get("OFFLINE_MODE"),
                            DaltaniaStatusBarController.getStatusBarHeight(activity));
                } else {
                    DaltaniaLoadingScreenView.show(activity, root, DaltaniaI18n.get("NO_CONNECTION"), false, () -> {
                        DaltaniaLoadingScreenView.show(activity, root, "", true, null);
                        loadConfig(activity);
                    });
                }
            });
        }).start();
    }

    /** Mounts the app under a config: at start, in preview, on restore and after a cold restart. */
    public static void startMainAppPhase(Activity activity, ViewGroup root, JSONObject config) {
        if (activity == null || root == null || config == null) return;
        globalConfig = config;
        cachedAppCss = config.optString("app_css", "");
        DaltaniaLoadingScreenView.setFooterText(activity, config.optString("splash_footer_text", ""));
        DaltaniaCssVariableResolver.getInstance().updateFromCss(cachedAppCss);
        isFirstScreenLoading = true;
        onFirstScreenReady = null;
        // Assigned before bootstrap: screens built during it reach the router through this field.
        router = new DaltaniaRoutingController(activity);
        router.bootstrap(root, config);
        if (pendingNotificationUrl != null && !router.tabScreens.isEmpty()) {
            String url = pendingNotificationUrl;
            pendingNotificationUrl = null;
            router.handleUrlRouting(url, null, true);
        }
    }

    /** The first screen of a mount has painted or finished: the splash and any cover go away. */
    public static void notifyFirstScreenReady() {
        if (!isFirstScreenLoading) return;
        isFirstScreenLoading = false;
        DaltaniaLoadingScreenView.fadeOutAndHide(sharedRootView, 300, null);
        hideAuthTransitionOverlay();
        Runnable ready = onFirstScreenReady;
        onFirstScreenReady = null;
        if (ready != null) ready.run();
    }

    public static void ensureSplashVisible(Activity activity, ViewGroup root) {
        // show() replaces any overlay already there, so at most one splash is up.
        DaltaniaLoadingScreenView.show(activity, root, "", true, null);
    }

    /** Covers the app while the session changes, so no page of the old state flashes. */
    public static void showAuthTransitionOverlay() {
        if (authOverlay != null || sharedActivity == null || sharedRootView == null) return;
        FrameLayout cover = new FrameLayout(sharedActivity);
        cover.setBackgroundColor(DaltaniaLoadingScreenView.readSplashBgColor(sharedActivity));
        cover.setClickable(true);
        cover.setZ(9999f);
        ProgressBar spinner = new ProgressBar(sharedActivity);
        spinner.setIndeterminate(true);
        cover.addView(spinner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        sharedRootView.addView(cover, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        authOverlay = cover;
    }

    public static void hideAuthTransitionOverlay() {
        if (authOverlay == null) return;
        if (authOverlay.getParent() instanceof ViewGroup) ((ViewGroup) authOverlay.getParent()).removeView(authOverlay);
        authOverlay = null;
    }

    /** The home screen of an auth reload has painted. */
    public static void notifyMenuLoaded() {
        hideAuthTransitionOverlay();
    }

    /** Registers this install's push token with the site, with the site's session cookies. */
    public static void syncFcmToken(Activity activity) {
        if (activity == null || rootUrl.isEmpty()) return;
        String token = PushTokenSource.getToken(activity);
        String cookie = CookieManager.getInstance().getCookie(rootUrl);
        String url = DaltaniaRemoteConfigService.actionUrl(rootUrl, "app.register_device");
        new Thread(() -> {
            try {
                String body = "token=" + URLEncoder.encode(token, "UTF-8") + "&platform=android&app_id="
                        + URLEncoder.encode(appId, "UTF-8");
                DaltaniaRemoteConfigService.call(url, body, cookie);
            } catch (Exception e) {
                // The next start or login registers again.
                android.util.Log.w("DaltaniaApp", "Push token sync failed: " + e.getMessage());
            }
        }).start();
    }

    /** A notification's `url` opens as a deep-link root; before the tabs exist it waits for them. */
    public static void handleNotificationIntent(Intent intent, Activity activity) {
        String url = intent != null ? intent.getStringExtra("url") : null;
        if (url == null || url.isEmpty()) return;
        if (router != null && !router.tabScreens.isEmpty()) {
            activity.runOnUiThread(() -> router.handleUrlRouting(url, null, true));
        } else {
            pendingNotificationUrl = url;
        }
    }
}
