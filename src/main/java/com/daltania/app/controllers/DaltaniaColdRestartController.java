package com.daltania.app.controllers;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.webkit.WebView;

import com.daltania.app.services.DaltaniaPrefetchCache;

/**
 * Shared cold-restart sequence for auth transitions: covers the screen with the
 * transition overlay, syncs the FCM token, clears prefetched responses, optionally
 * wipes cookies and web storage, then tears down the router and runs the caller's
 * rebuild on the main looper.
 *
 *  - `perform(activity, rootView, rebuild)` — restart without wiping web data; also
 *    runs while preview mode is active.
 *  - `perform(activity, rootView, clearWebData, rebuild)` — caller controls whether
 *    cookies + caches get wiped; skipped while preview mode is active.
 */
public final class DaltaniaColdRestartController {

    public interface Rebuild { void run(); }

    public static boolean isOverlayPending = false;

    private DaltaniaColdRestartController() {}

    /** Cold restart without a web-data wipe. Work runs on the main looper — directly if
     *  already there, otherwise posted to it. */
    public static void perform(Activity activity, ViewGroup rootView, Rebuild rebuild) {
        // Passes dismissPreviewMode = true, so this overload still runs while preview mode is
        // active.
        perform(activity, rootView, false, true, rebuild);
    }

    /** Cold restart with explicit cookie + cache wipe control. */
    public static void perform(Activity activity, ViewGroup rootView, boolean clearWebData,
                                Rebuild rebuild) {
        // Passes dismissPreviewMode = false, so this overload does nothing while preview mode is
        // active.
        perform(activity, rootView, clearWebData, false, rebuild);
    }

    public static void perform(Activity activity, ViewGroup rootView,
                                boolean clearWebData, boolean dismissPreviewMode, Rebuild rebuild) {
        // In preview mode the restart is skipped unless the caller explicitly allows it.
        if (DaltaniaAppController.isPreviewMode && !dismissPreviewMode) return;
        // A null or destroyed Activity is rejected up front because the work later creates a
        // WebView from it.
        if (activity == null || activity.isDestroyed()) return;
        if (rebuild == null) return;
        Runnable work = () -> {

            // 1. Cover the visible webview before any teardown.
            DaltaniaAppController.showAuthTransitionOverlay();

            // 2. Sync the FCM token before the rebuild.
            DaltaniaAppController.syncFcmToken(activity);

            // 2b. Drop prefetched responses; the rebuild fetches fresh ones.
            DaltaniaPrefetchCache.getInstance().clear();

            // 3. Optional cookie + web storage + cache wipe.
            if (clearWebData) {
                CookieManager cm = CookieManager.getInstance();
                // Cookie removal runs asynchronously. flush() pushes the current cookie store to
                // persistent storage.
                cm.removeAllCookies(null);
                cm.flush();
                try { WebStorage.getInstance().deleteAllData(); }
                catch (Exception ignored) {}
                try {
                    // clearCache is an instance method, but the WebView cache is per application.
                    // A throwaway WebView therefore clears the cache for every WebView and is then
                    // destroyed.
                    WebView tmp = new WebView(activity);
                    tmp.clearCache(true);
                    tmp.destroy();
                } catch (Exception ignored) {}
            }

            // 4. Defer the rebuild one main-looper turn, tearing down the current router first.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (DaltaniaAppController.router != null) {
                    DaltaniaAppController.router.teardownAppLayout();
                }
                // The router is nulled so the rebuild cannot reuse the torn-down layout.
                DaltaniaAppController.router = null;
                // 5. Caller's rebuild.
                rebuild.run();
            });
        };
        // When already on the main looper, the work runs synchronously and only the rebuild is
        // deferred.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            work.run();
        } else {
            new Handler(Looper.getMainLooper()).post(work);
        }
    }
}
