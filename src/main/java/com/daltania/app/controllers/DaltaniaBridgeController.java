/*
 * Receives JSON messages from one screen's page scripts and turns them into native actions.
 * postMessage parses each message on the JavaScript thread, drops empty or malformed ones, and
 * hands the rest to handle on the UI thread. There, a dotted `method` from an own-site page goes
 * to the integration bridge first. Anything not taken there is switched on its `type` to the
 * router, the screen, the caches, the auth service or other controllers. The router is read from
 * DaltaniaAppController on every message, so the one mounted most recently is always used.
 */
package com.daltania.app.controllers;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.daltania.app.services.DaltaniaAuthService;
import com.daltania.app.services.DaltaniaDownloadService;
import com.daltania.app.services.DaltaniaPrefetchCache;
import com.daltania.app.views.DaltaniaScreenView;

import org.json.JSONObject;

/**
 * The `DaltaniaNativeBridge` of a screen's WebView: the messages that the injected page scripts
 * post, run on the UI thread.
 */
public class DaltaniaBridgeController {

    /**
     * Used to hop onto the UI thread and as the context for the download, QR and preview flows.
     */
    private final Activity activity;
    /**
     * The screen whose WebView owns this bridge; inline links, first paint and pull-to-refresh act
     * on it.
     */
    private final DaltaniaScreenView screenView;

    public DaltaniaBridgeController(Activity activity, DaltaniaScreenView screenView) {
        this.activity = activity;
        this.screenView = screenView;
    }

    /** Escapes a value for a single- or double-quoted JavaScript string literal. */
    public static String escapeJS(String value) {
        // Null becomes "" so callers that splice the result into script text never write the word
        // null.
        if (value == null) return "";
        // Backslash goes first, or the backslashes added by later replaces would be doubled again;
        // e.g. `a'b` becomes `a\'b`. U+2028 and U+2029 are escaped because they end a line inside
        // older JavaScript string literals, and `</` becomes `<\/` so a value cannot close an
        // inline script tag.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r").replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029").replace("</", "<\\/");
    }

    /**
     * Whether a page URL is on the app's own site. Only such pages reach integration handlers
     * and the login state, in screens and in the side menu.
     */
    public static boolean isOwnSitePage(String pageUrl) {
        DaltaniaRoutingController router = DaltaniaAppController.router;
        // Before any router is mounted this is false, so no page counts as own-site at that point.
        return pageUrl != null && router != null && !router.isExternalUrl(pageUrl);
    }

    /** Called on the WebView's JavaScript thread. */
    @JavascriptInterface
    public void postMessage(String json) {
        if (json == null || json.isEmpty()) return;
        final JSONObject msg;
        try {
            msg = new JSONObject(json);
        } catch (Exception e) {
            // Malformed JSON is dropped without a reply to the page.
            return;
        }
        // Only parsing happens on the JavaScript thread; the router and views are touched only
        // inside handle, on the UI thread.
        activity.runOnUiThread(() -> handle(msg));
    }

    private void handle(JSONObject msg) {
        DaltaniaRoutingController router = DaltaniaAppController.router;
        // Own-site is judged by the WebView's URL when the message is handled, not when it was
        // posted.
        boolean ownSite = isOwnSitePage(screenView.webView != null ? screenView.webView.getUrl() : null);
        // Integration envelopes go to their registered handler first, as in the side menu.
        String method = msg.optString("method", "");
        // Dispatch happens only for a dotted method from an own-site page, and only a true result
        // stops here. E.g. "pay.start" from an external page skips dispatch and is then handled by
        // its `type`.
        if (method.contains(".") && ownSite && DaltaniaIntegrationBridge.shared().dispatch(method, msg.optJSONObject("args"))) return;
        // A missing url reads as "", which the link, inline-link and download cases treat as
        // nothing to do.
        String url = msg.optString("url", "");
        switch (msg.optString("type", "")) {
            case "navigate_link":
                if (router == null || url.isEmpty()) return;
                String state = msg.optString("prefetchState", "");
                // Stored before routing, so the router already holds this URL's state when it
                // handles the link.
                if (!state.isEmpty()) router.prefetchStateForUrl.put(url, state);
                if (msg.optBoolean("skipPrefetchPoll", false)) router.skipPollUrls.add(url);
                // Passes the sending screen as the source of the navigation.
                router.handleUrlRouting(url, screenView);
                break;
            case "navigate_inline_link":
                // Loads in this same screen without the router, so it works even before a router
                // exists.
                if (!url.isEmpty()) screenView.loadUrl(url);
                break;
            case "open_side_menu":
                if (router != null) router.openSideMenu();
                break;
            case "close_side_menu":
                if (router != null) router.closeSideMenu();
                break;
            case "pop_standalone":
                if (router != null) router.popStandaloneScreen();
                break;
            case "download_file":
                if (!url.isEmpty()) DaltaniaDownloadService.confirmAndDownload(activity, url, msg.optString("filename", ""));
                break;
            case "prefetch_store":
                // A message without `html` passes null to the cache.
                DaltaniaPrefetchCache.getInstance().store(url, msg.optString("html", null));
                break;
            case "prefetch_aborted":
                DaltaniaPrefetchCache.getInstance().markAborted(url);
                break;
            case "daltania_page_painted":
                screenView.onFirstPaint();
                break;
            case "auth_overlay_show":
                DaltaniaAppController.showAuthTransitionOverlay();
                break;
            case "auth_overlay_hide":
                DaltaniaAppController.hideAuthTransitionOverlay();
                break;
            case "authReport":
                // A missing status reads as "0", which the auth service treats as logged out;
                // pages off the site cannot change the login state.
                if (ownSite) DaltaniaAuthService.getInstance().handleAuthReport(msg.optString("status", "0"));
                break;
            case "open_qr_scanner":
                DaltaniaQrLoginController.open(activity);
                break;
            case "open_preview":
                DaltaniaPreviewController.open(msg.optString("app_id", ""), msg.optString("site_url", ""),
                        msg.optString("token", ""));
                break;
            case "swipe_refresh.set":
                // A message without `enabled` turns pull-to-refresh on.
                screenView.setPullToRefreshEnabled(msg.optBoolean("enabled", true));
                break;
            case "indicators":
                JSONObject data = msg.optJSONObject("data");
                // Ignored unless the data object is present and a bottom nav exists.
                if (data != null && router != null && router.bottomNavView != null) router.bottomNavView.updateIndicators(data);
                break;
            // Unknown types are ignored.
            default:
                break;
        }
    }
}
