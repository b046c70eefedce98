/*
 * Builds a full-screen overlay holding a dimming scrim and a fixed-width panel with a WebView that
 * shows the menu page, and slides the panel in from the left or right edge. The panel's position
 * is its translationX: each open, close, drag and settle animation maps an open progress from 0 to
 * 1 onto that translation and onto the scrim alpha through the same formula. isOpen flips as soon
 * as an animation starts, and visibility drops to GONE only when a closing animation ends while
 * the menu is still closed. The WebView gets document-start scripts, per-page helper injection and
 * a JavaScript bridge whose messages are routed to the app's router, auth service and integration
 * bridge. Page loads are cached by URL, covered by a skeleton, and retried once after a main-frame
 * error.
 */
package com.daltania.app.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.daltania.app.controllers.DaltaniaAppController;
import com.daltania.app.services.DaltaniaConfigService;
import com.daltania.app.services.DaltaniaCssVariableResolver;
import com.daltania.app.services.DaltaniaFileChooserService;
import com.daltania.app.services.DaltaniaGeolocationService;
import com.daltania.app.services.DaltaniaHapticService;

import org.json.JSONObject;

/**
 * Side-menu drawer that overlays the main content.
 *
 * The drawer is a FrameLayout containing a WebView for the menu URL
 * taken from the menu config ("url").
 *
 * Supports two positions: left (default) and right.
 * An open drawer can be swiped closed from the panel or the scrim.
 */
public class DaltaniaSideMenuView extends FrameLayout {

    private final Activity activity;
    private final JSONObject menuConfig;
    /**
     * Layout code tests only for "right" and the scrim gesture code tests only for "left" when
     * picking a side.
     */
    private final String position; // "left" or "right"
    /**
     * Computed once by calcWidthPx. It is both the panel width and the distance the panel travels
     * between closed and open.
     */
    private final int widthPx;
    private final int animationMs;
    /**
     * Fixed at true here. It is only reported through isSwipeEnabled and does not gate the scrim
     * or panel gestures.
     */
    private final boolean swipeEnabled;
    /**
     * Scrim alpha when fully open, so the scrim's alpha always equals this value times the open
     * progress.
     */
    private final float scrimOpacity;

    /**
     * Full-size black layer behind the panel. A tap on it closes the menu, and a horizontal drag
     * on it drags the menu shut.
     */
    private final View scrim;
    private final FrameLayout drawerPanel;
    private final WebView webView;
    private boolean isOpen = false;

    // ── Load + skeleton state ───────────────────────────────────────────
    private String loadedUrl = null;
    /** The page now in the menu WebView, as its last onPageStarted gave it. */
    private volatile String pageUrl = null;
    /**
     * Limits the error reload to one per loadMenu call. loadMenu resets it, and the retry itself
     * calls loadUrl directly, so a failed retry is not retried again.
     */
    private boolean retriedAfterErrorThisLoad = false;
    private DaltaniaSkeletonView menuSkeleton;
    /** True once a menu page has finished loading (onPageFinished). */
    public boolean hasEverLoaded = false;
    /** Fired once on the first visible commit or finish of a menu page. Cleared after firing. */
    public Runnable onLoadFinishedOnce;

    /// Background color applied to the drawer panel when CSS variables change.
    private String cssVarBgHex = "#ffffff";
    /**
     * Registered with the CSS variable resolver in the constructor and removed in
     * onDetachedFromWindow. On each change it repaints the panel with cssVarBgHex, which holds the
     * config background colour and falls back to white if that colour does not parse.
     */
    private final Runnable cssVarListener = new Runnable() {
        @Override
        public void run() {
            if (DaltaniaSideMenuView.this.drawerPanel != null) {
                DaltaniaSideMenuView.this.drawerPanel.setBackgroundColor(
                        DaltaniaConfigService.parseColorSafe(DaltaniaSideMenuView.this.cssVarBgHex, "#ffffff"));
            }
        }
    };

    // ── Swipe tracking ──────────────────────────────────────────────────
    private boolean interactiveDragging = false;

    // ── Callbacks ───────────────────────────────────────────────────────
    public interface OnCloseListener { void onClose(); }
    /**
     * Receives URLs from user-tapped main-frame links and from navigate_link bridge messages, so
     * the host can open them outside the drawer.
     */
    public interface OnLinkTapListener { void onLinkTap(String url); }
    /**
     * Receives the open progress during scrim and panel drags, then 0 or 1 once a drag is
     * released.
     */
    public interface OnPanTranslationListener { void onProgress(float openProgress); }

    @Nullable private OnCloseListener onCloseListener;
    @Nullable private OnLinkTapListener onLinkTapListener;
    @Nullable private OnPanTranslationListener onPanTranslationListener;

    // ── Constructor ─────────────────────────────────────────────────────

    @SuppressLint("SetJavaScriptEnabled")
    public DaltaniaSideMenuView(Activity activity, JSONObject menuConfig) {
        super(activity);
        this.activity = activity;
        // A null config becomes an empty object, so every opt lookup below falls back to its
        // default: left side, 60% width, white background and no menu URL.
        this.menuConfig = menuConfig != null ? menuConfig : new JSONObject();
        this.position = this.menuConfig.optString("position", "left");
        this.widthPx = calcWidthPx();
        this.animationMs = 280;
        this.swipeEnabled = true;
        this.scrimOpacity = 0.5f;

        this.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Starts hidden. open and beginInteractiveOpen make it visible, and close,
        // commitInteractiveOpen and forceClose hide it again.
        this.setVisibility(View.GONE);

        // ── Scrim ───────────────────────────────────────────────────
        scrim = new View(activity);
        scrim.setBackgroundColor(Color.BLACK);
        scrim.setAlpha(0f);
        scrim.setOnTouchListener(new View.OnTouchListener() {
            // Per-gesture state captured on ACTION_DOWN. It is kept in this listener and not
            // shared with the panel's own drag tracking.
            float downX = 0, downY = 0;
            long downTime = 0;
            boolean dragging = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false while closed lets touches pass through, for example during a
                // closing animation.
                if (!isOpen) return false;
                int action = event.getActionMasked();
                int w = v.getWidth();
                // dir turns the finger's x movement into a distance toward closing: negative dx
                // closes a left drawer and positive dx closes a right one.
                int dir = "left".equals(position) ? -1 : 1;

                if (action == MotionEvent.ACTION_DOWN) {
                    downX = event.getX();
                    downY = event.getY();
                    downTime = event.getEventTime();
                    dragging = false;
                    return true;
                }

                if (action == MotionEvent.ACTION_MOVE) {
                    float dx = event.getX() - downX;
                    float dy = event.getY() - downY;
                    float dragPx = dir * dx;
                    // Drag distance is clamped to 0 to widthPx, so dragging the wrong way or past
                    // the panel width has no effect.
                    dragPx = Math.max(0, Math.min(widthPx, dragPx));

                    if (!dragging) {
                        // A drag starts only after more than 8 px toward closing with more
                        // horizontal than vertical movement. Until then moves are consumed, so a
                        // slightly shaky tap still counts as a tap on release.
                        if (dragPx > 8 && Math.abs(dx) > Math.abs(dy)) {
                            dragging = true;
                        } else {
                            return true;
                        }
                    }

                    // Progress drops linearly with the drag: with a 600 px panel, a 200 px drag
                    // gives 1 - 200/600 ≈ 0.67.
                    float p = widthPx > 0 ? (1f - dragPx / widthPx) : 0;
                    setInteractiveProgress(p);
                    if (onPanTranslationListener != null) onPanTranslationListener.onProgress(p);
                    return true;
                }

                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    if (!dragging) {
                        // A touch that never became a drag counts as a tap on the scrim and closes
                        // the menu with the normal animation.
                        close();
                        return true;
                    }
                    float dx = event.getX() - downX;
                    // This distance is not clamped to widthPx. It only feeds the one-third
                    // threshold below.
                    float dragPx = Math.max(0, dir * dx);
                    long dt = Math.max(1, event.getEventTime() - downTime);
                    // Velocity in px/s toward closing. For example, dx = -150 over 100 ms on a
                    // left drawer gives (-1.5)*1000*(-1) = 1500, which is above 800 and closes the
                    // menu even on a short drag.
                    float vel = (dx / dt) * 1000f * dir;
                    // Despite its name, settleOpen is true when the menu should close, which is
                    // why it is negated for commitInteractiveOpen and reported as progress 0.
                    boolean settleOpen = dragPx > widthPx / 3f || vel > 800f;
                    commitInteractiveOpen(!settleOpen);
                    if (onPanTranslationListener != null) onPanTranslationListener.onProgress(settleOpen ? 0 : 1);
                    dragging = false;
                    return true;
                }
                return false;
            }
        });
        this.addView(scrim, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // ── Drawer panel ────────────────────────────────────────────
        final boolean fromLeft = "left".equals(position);
        drawerPanel = new FrameLayout(activity) {
            private float dxStart = 0, dyStart = 0;
            private boolean dDecided = false, dIntercept = false, dDragging = false;
            // The platform touch slop is used here, unlike the fixed 8 px on the scrim. It makes
            // the panel wait before deciding whether a gesture belongs to the WebView or to the
            // drawer.
            private final float dSlop = ViewConfiguration.get(activity).getScaledTouchSlop();

            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                if (!isOpen) return false;
                int action = ev.getActionMasked();
                // Down events are never intercepted, so the WebView always sees the start of a
                // gesture and keeps normal taps and scrolling.
                if (action == MotionEvent.ACTION_DOWN) {
                    dxStart = ev.getRawX(); dyStart = ev.getRawY();
                    dDecided = false; dIntercept = false; dDragging = false;
                    return false;
                }
                if (action == MotionEvent.ACTION_MOVE && !dDecided) {
                    float dx = ev.getRawX() - dxStart;
                    float dy = ev.getRawY() - dyStart;
                    float adx = Math.abs(dx), ady = Math.abs(dy);
                    // The decision is made once per gesture, at the first move beyond the slop on
                    // either axis. Later moves keep the result until the next ACTION_DOWN.
                    if (adx > dSlop || ady > dSlop) {
                        dDecided = true;
                        // Intercepts only a mainly horizontal move toward the closed side.
                        // Vertical scrolls and swipes away from the edge stay with the page.
                        dIntercept = (fromLeft ? dx < 0 : dx > 0) && adx > ady;
                    }
                }
                return dIntercept;
            }

            @Override
            public void requestDisallowInterceptTouchEvent(boolean disallow) {}

            @Override
            public boolean onTouchEvent(MotionEvent ev) {
                // A gesture that was not intercepted gets the default FrameLayout handling.
                if (!dIntercept) return super.onTouchEvent(ev);
                int dir = fromLeft ? -1 : 1;
                int a = ev.getActionMasked();
                if (a == MotionEvent.ACTION_MOVE) {
                    float dx = ev.getRawX() - dxStart;
                    // Uses raw screen coordinates, so the drag distance is not affected by the
                    // panel's own translationX changing during the drag.
                    float drag = Math.max(0, Math.min(widthPx, dx * dir));
                    if (!dDragging && drag > 8) dDragging = true;
                    if (dDragging) {
                        float p = widthPx > 0 ? (1f - drag / widthPx) : 0;
                        DaltaniaSideMenuView.this.setInteractiveProgress(p);
                        if (onPanTranslationListener != null) onPanTranslationListener.onProgress(p);
                    }
                    return true;
                }
                if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL) {
                    if (dDragging) {
                        float drag = Math.max(0, (ev.getRawX() - dxStart) * dir);
                        // Unlike the scrim, release decides by distance only, with no velocity
                        // test. More than a third of widthPx closes, and anything less springs
                        // back open.
                        boolean settle = drag > widthPx / 3f;
                        DaltaniaSideMenuView.this.commitInteractiveOpen(!settle);
                        if (onPanTranslationListener != null) onPanTranslationListener.onProgress(settle ? 0 : 1);
                        dDragging = false;
                        dIntercept = false;
                    }
                    // An intercepted gesture released before it passed the 8 px drag threshold is
                    // consumed without changing the drawer state.
                    return true;
                }
                return true;
            }
        };

        String bgColor = this.menuConfig.optString("background_color", "#ffffff");
        drawerPanel.setBackgroundColor(DaltaniaConfigService.parseColorSafe(bgColor, "#ffffff"));
        DaltaniaCssVariableResolver.getInstance().addListener(cssVarListener);
        // Assigned after registration, so a resolver change that arrives before this line would
        // repaint with the white default.
        cssVarBgHex = bgColor;

        // ── Menu WebView ─────────────────────────────────────────────
        webView = new WebView(activity);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        String ua = DaltaniaAppController.userAgentSuffix;
        // A null or empty suffix from the app controller falls back to "Daltania". The suffix is
        // appended to the WebView's default agent, not used instead of it.
        if (ua == null || ua.isEmpty()) ua = "Daltania";
        settings.setUserAgentString(settings.getUserAgentString() + " " + ua);

        // Exposed to every page loaded in the menu WebView as window.DaltaniaNativeBridge. Its
        // methods run on the WebView's bridge thread, not the UI thread.
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void setStatusBar(String style) {
                com.daltania.app.controllers.DaltaniaStatusBarController.applyStyle(activity, style);
            }

            /** Receives messages from menu pages. Routes integration envelopes
             *  through the central bridge; hands `authReport` to DaltaniaAuthService
             *  and the menu navigation actions to the listener or router. Only pages
             *  of the app's own site reach the first two. */
            @JavascriptInterface
            public void postMessage(String jsonString) {
                // Empty payloads are dropped. Malformed JSON and any other exception are swallowed
                // by the catch at the end.
                if (jsonString == null || jsonString.isEmpty()) return;
                try {
                    org.json.JSONObject msg = new org.json.JSONObject(jsonString);
                    // Checked against the page URL seen at the last onPageStarted, not against the
                    // message contents.
                    boolean ownSite = com.daltania.app.controllers.DaltaniaBridgeController.isOwnSitePage(pageUrl);
                    // Integration envelope (method="ns.method") is dispatched
                    // before the type switch.
                    String method = msg.optString("method", "");
                    if (method.contains(".") && ownSite) {
                        org.json.JSONObject args = msg.optJSONObject("args");
                        // A dispatch that returns false falls through to the type switch, so one
                        // message can still be handled as a typed message.
                        if (com.daltania.app.controllers.DaltaniaIntegrationBridge.shared().dispatch(method, args)) return;
                    }
                    String type = msg.optString("type", "");
                    if ("authReport".equals(type)) {
                        // The status defaults to "0" when the message has none.
                        if (ownSite) com.daltania.app.services.DaltaniaAuthService.getInstance()
                                .handleAuthReport(msg.optString("status", "0"));
                    } else if ("navigate_link".equals(type)) {
                        String url = msg.optString("url", "");
                        if (!url.isEmpty() && onLinkTapListener != null) {
                            // Listener calls, router calls and bottom-nav updates are all posted
                            // to the UI thread, because this method runs on the bridge thread.
                            activity.runOnUiThread(() -> onLinkTapListener.onLinkTap(url));
                        }
                    } else if ("open_side_menu".equals(type)) {
                        // No-op: menu already open
                    } else if ("close_side_menu".equals(type)) {
                        if (DaltaniaAppController.router != null) {
                            activity.runOnUiThread(() -> DaltaniaAppController.router.closeSideMenu());
                        }
                    } else if ("indicators".equals(type)) {
                        // Forward indicator data to bottom nav via router
                        org.json.JSONObject data = msg.optJSONObject("data");
                        if (data != null && DaltaniaAppController.router != null) {
                            activity.runOnUiThread(() -> {
                                if (DaltaniaAppController.router.bottomNavView != null) {
                                    DaltaniaAppController.router.bottomNavView.updateIndicators(data);
                                }
                            });
                        }
                    }
                } catch (Exception ignored) {}
            }
        }, "DaltaniaNativeBridge");

        // Document-start scripts for the drawer menu WebView, so every menu
        // page is wired up before any page script runs.
        try {
            // The whole block is skipped where WebView lacks document-start script support, and
            // any exception while building or adding scripts is ignored.
            if (androidx.webkit.WebViewFeature.isFeatureSupported(androidx.webkit.WebViewFeature.DOCUMENT_START_SCRIPT)) {
                // Status bar height in density-independent units: for example, 72 px at density 3
                // gives 24.
                int statusBarPx = Math.round(com.daltania.app.controllers.DaltaniaStatusBarController.getStatusBarHeight(activity)
                        / activity.getResources().getDisplayMetrics().density);
                String css = com.daltania.app.controllers.DaltaniaAppController.cachedAppCss;
                java.util.Set<String> allowed = new java.util.HashSet<>();
                // The "*" rule applies these scripts to every origin loaded in the menu WebView.
                allowed.add("*");
                String[] docStartScripts = {
                    com.daltania.app.services.DaltaniaSlaveJSService.appCssJS(statusBarPx, css),
                    com.daltania.app.services.DaltaniaSlaveJSService.viewportLockJS(),
                    com.daltania.app.services.DaltaniaSlaveJSService.coreSlaveJS(com.daltania.app.controllers.DaltaniaAppController.appId),
                    com.daltania.app.services.DaltaniaSlaveJSService.pagePaintedJS(),
                    com.daltania.app.services.DaltaniaSlaveJSService.authOverlayJS(),
                    com.daltania.app.services.DaltaniaSlaveJSService.authNudgeJS(),
                    com.daltania.app.services.DaltaniaSlaveJSService.qrScannerInterceptJS(),
                    com.daltania.app.services.DaltaniaSlaveJSService.previewInterceptJS(),
                    com.daltania.app.services.DaltaniaSlaveJSService.scrollTrackerJS(),
                    com.daltania.app.services.DaltaniaSlaveJSService.notificationRealtimeJS(),
                    com.daltania.app.services.DaltaniaSlaveJSService.prefetchOnVisibleJS(),
                };
                for (String js : docStartScripts) {
                    // Null or empty scripts are skipped, so a generator that returns nothing adds
                    // no entry.
                    if (js != null && !js.isEmpty()) {
                        androidx.webkit.WebViewCompat.addDocumentStartJavaScript(webView, js, allowed);
                    }
                }
            }
        } catch (Exception ignored) {}

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                DaltaniaGeolocationService.handlePermissionRequest(activity, origin, callback);
            }
            @Override
            public boolean onShowFileChooser(WebView wv, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                return DaltaniaFileChooserService.getInstance().launch(filePathCallback, fileChooserParams);
            }
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                DaltaniaFileChooserService.getInstance().handleWebPermissionRequest(request);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Recorded before the injections so bridge messages from the new page are checked
                // against its own URL.
                pageUrl = url;
                int statusBarPx = Math.round(com.daltania.app.controllers.DaltaniaStatusBarController.getStatusBarHeight(activity)
                        / activity.getResources().getDisplayMetrics().density);
                String css = com.daltania.app.controllers.DaltaniaAppController.cachedAppCss;
                // Re-applies the app CSS on each page start, with an empty string when no CSS is
                // cached. This also covers devices where the document-start block above was
                // skipped.
                String js = com.daltania.app.services.DaltaniaSlaveJSService.appCssJS(statusBarPx, css != null ? css : "");
                view.evaluateJavascript(js, null);
                // Pre-inject the Daltania helper surface for menu pages.
                view.evaluateJavascript(
                    "window.Daltania = window.Daltania || {};"
                    + "window.Daltania.statusBarHeight = " + statusBarPx + ";"
                    + "window.Daltania.platform = 'android';"
                    + "window.Daltania.backButtonContext = 'menu';"
                    + "window.Daltania.screenEntryHref = " + org.json.JSONObject.quote(menuConfig.optString("url", "")) + ";"
                    + "window.Daltania.statusBar = window.Daltania.statusBar || {"
                    +   "  setStyle:function(s){try{window.DaltaniaNativeBridge.setStatusBar(s);}catch(e){}}"
                    + "};", null);
            }

            /** First paintable moment — fires the onLoadFinishedOnce callback
             *  if it has not been consumed yet. */
            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
                // The callback is read and cleared before it runs, so whichever of commit-visible
                // or finish comes first fires it and the other sees null.
                Runnable once = onLoadFinishedOnce;
                onLoadFinishedOnce = null;
                if (once != null) once.run();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs after every finished page, including pages reached by navigation inside the
                // menu.
                com.daltania.app.services.DaltaniaSlaveJSService.injectMenuHook(view, DaltaniaAppController.appId);
                // Drawer content is up. Drop its loading skeleton.
                hideMenuSkeleton();
                hasEverLoaded = true;
                Runnable once = onLoadFinishedOnce;
                onLoadFinishedOnce = null;
                if (once != null) once.run();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Only user-gesture main-frame navigations are diverted. Redirects, script
                // navigations and subframe loads stay in the menu WebView.
                if (request == null || !request.hasGesture() || !request.isForMainFrame()) return false;
                String url = request.getUrl() != null ? request.getUrl().toString() : null;
                if (url != null && onLinkTapListener != null) {
                    onLinkTapListener.onLinkTap(url);
                    // Returning true cancels the load in the menu WebView. With no listener, the
                    // link opens inside the drawer.
                    return true;
                }
                return false;
            }

            // If the menu document fails to load, reload it once.
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, android.webkit.WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Errors on subresources and iframes are ignored. Only a failed menu document
                // triggers the one retry.
                if (request == null || !request.isForMainFrame() || retriedAfterErrorThisLoad) return;
                retriedAfterErrorThisLoad = true;
                final String retryUrl = menuConfig.optString("url", "");
                if (retryUrl == null || retryUrl.isEmpty()) return;
                // The cache is cleared before the reload, and loadedUrl is reset so a later
                // loadMenu(false) loads the page again instead of treating it as already shown.
                view.clearCache(true);
                loadedUrl = null;
                // Posted so the reload runs after this error callback returns.
                view.post(() -> view.loadUrl(retryUrl));
            }
        });
        drawerPanel.addView(webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(widthPx, ViewGroup.LayoutParams.MATCH_PARENT);
        panelParams.gravity = "right".equals(position) ? Gravity.END : Gravity.START;
        this.addView(drawerPanel, panelParams);
        // Parks the panel one full width beyond its edge, which is progress 0 in
        // setInteractiveProgress.
        drawerPanel.setTranslationX("right".equals(position) ? widthPx : -widthPx);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        DaltaniaCssVariableResolver.getInstance().removeListener(cssVarListener);
    }

    private int calcWidthPx() {
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        // The width_percent default is 60, and the value is clamped to 30–100. For example, a 1080
        // px screen at 60% gives 648 px, and a value of 10 becomes 30%, giving 324 px.
        double widthPercent = DaltaniaConfigService.parseFloatSafe(menuConfig.opt("width_percent"), 60);
        if (widthPercent < 30) widthPercent = 30;
        if (widthPercent > 100) widthPercent = 100;
        return (int) (screenWidth * (widthPercent / 100.0));
    }

    public int getDrawerWidthPx() { return widthPx; }
    public String getPosition() { return position; }
    public int getAnimationMs() { return animationMs; }
    public boolean isSwipeEnabled() { return swipeEnabled; }

    public boolean isOpen() { return isOpen; }

    /** Reset to fully-closed state. Safe to call anytime. */
    public void forceClose() {
        isOpen = false;
        interactiveDragging = false;
        setInteractiveProgress(0);
        this.setVisibility(View.GONE);
        if (onCloseListener != null) onCloseListener.onClose();
    }

    public void setOnCloseListener(@Nullable OnCloseListener listener) { this.onCloseListener = listener; }
    public void setOnLinkTapListener(@Nullable OnLinkTapListener listener) { this.onLinkTapListener = listener; }
    public void setOnPanTranslationListener(@Nullable OnPanTranslationListener listener) { this.onPanTranslationListener = listener; }

    @NonNull
    public String getMenuUrl() {
        return menuConfig.optString("url", "");
    }

    public void loadMenu(boolean force) {
        String url = menuConfig.optString("url", "");
        if (url == null || url.isEmpty()) return;
        // Skip re-load if we're already showing this URL, unless forced.
        if (!force && loadedUrl != null && url.equals(loadedUrl)) return;
        retriedAfterErrorThisLoad = false;
        // Skeleton rides the drawer panel until the menu document loads.
        showMenuSkeleton();
        // loadedUrl is set as soon as the load is posted, not when it finishes, so a second call
        // in the same frame is skipped.
        webView.post(() -> webView.loadUrl(url));
        loadedUrl = url;
    }

    /**
     * Stops any in-flight load, clears the cached loadedUrl and the loaded flag,
     * and shows the skeleton so the next load starts clean.
     */
    public void resetForAuthChange() {
        // Clearing loadedUrl makes the next open or beginInteractiveOpen reload the menu even with
        // force false. The skeleton stays until that load finishes.
        webView.stopLoading();
        loadedUrl = null;
        hasEverLoaded = false;
        showMenuSkeleton();
    }

    private void showMenuSkeleton() {
        // One skeleton instance is created on first use and reused for every later show and hide.
        if (menuSkeleton == null) menuSkeleton = new DaltaniaSkeletonView();
        menuSkeleton.show(activity, drawerPanel);
    }

    private void hideMenuSkeleton() {
        if (menuSkeleton != null) menuSkeleton.hide(activity);
    }

    // ── Open / Close ─────────────────────────────────────────────────

    public void open() {
        // isOpen becomes true right after the animation starts, so repeated calls while it is
        // still running are ignored.
        if (isOpen) return;
        DaltaniaHapticService.tap(this);
        // Loads the menu only if it is not already loaded, so reopening keeps the page and its
        // scroll position.
        loadMenu(false);
        this.setVisibility(View.VISIBLE);
        android.animation.ValueAnimator anim = android.animation.ValueAnimator.ofFloat(0, 1)
                .setDuration(animationMs);
        anim.setInterpolator(new android.view.animation.DecelerateInterpolator());
        // Animates from fully off-screen (±widthPx) to 0, with the scrim alpha rising to
        // scrimOpacity. Starting from off-screen can make the panel jump if it was partly visible.
        float start = "right".equals(position) ? widthPx : -widthPx;
        anim.addUpdateListener(animation -> {
            float progress = (float) animation.getAnimatedValue();
            drawerPanel.setTranslationX(start * (1f - progress));
            scrim.setAlpha(scrimOpacity * progress);
        });
        anim.start();
        isOpen = true;
    }

    public void close() {
        // Closing starts from the fully open pose, not from the panel's current translation.
        if (!isOpen) return;
        DaltaniaHapticService.tap(this);
        android.animation.ValueAnimator anim = android.animation.ValueAnimator.ofFloat(1, 0)
                .setDuration(animationMs);
        anim.setInterpolator(new android.view.animation.DecelerateInterpolator());
        float end = "right".equals(position) ? widthPx : -widthPx;
        anim.addUpdateListener(animation -> {
            float progress = (float) animation.getAnimatedValue();
            drawerPanel.setTranslationX(end * (1f - progress));
            scrim.setAlpha(scrimOpacity * progress);
        });
        anim.addListener(new android.animation.AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(android.animation.Animator animation) {
                // A menu reopened while closing stays shown.
                if (!isOpen) DaltaniaSideMenuView.this.setVisibility(View.GONE);
            }
        });
        anim.start();
        isOpen = false;
        // onClose fires as the close animation starts, not when it ends.
        if (onCloseListener != null) onCloseListener.onClose();
    }

    // ── Swipe gesture ───────────────────────────────────────────────
    public boolean isInteractiveDragging() { return interactiveDragging; }

    /**
     * Begins a drag started outside this view. The caller drives it with setInteractiveProgress
     * and ends it with commitInteractiveOpen, and the view is made visible before any progress is
     * applied.
     */
    public void beginInteractiveOpen() {
        interactiveDragging = true;
        loadMenu(false);
        this.setVisibility(View.VISIBLE);
    }

    public void setInteractiveProgress(float openProgress) {
        // Progress is clamped to 0–1. For example, a left panel 600 px wide at 0.25 sits at -450
        // with scrim alpha 0.125.
        float clamped = Math.max(0f, Math.min(1f, openProgress));
        float target = "right".equals(position) ? widthPx : -widthPx;
        drawerPanel.setTranslationX(target * (1f - clamped));
        scrim.setAlpha(scrimOpacity * clamped);
    }

    public void commitInteractiveOpen(boolean settleOpen) {
        interactiveDragging = false;
        boolean wasOpen = isOpen;
        isOpen = settleOpen;
        // The haptic plays only when the open state actually changes, not when a drag springs back
        // to where it started.
        if (wasOpen != settleOpen) {
            DaltaniaHapticService.tap(this);
        }
        float current = drawerPanel.getTranslationX();
        float signed = "right".equals(position) ? widthPx : -widthPx;
        // Converts the current translation back to progress, so the settle animation continues
        // from where the finger left the panel. For example, a right panel 600 px wide at
        // translation 150 gives 1 - 150/600 = 0.75.
        float startProgress = 1f - Math.abs(current / signed);
        float endProgress = settleOpen ? 1 : 0;
        android.animation.ValueAnimator anim = android.animation.ValueAnimator.ofFloat(startProgress, endProgress)
                .setDuration(animationMs);
        anim.setInterpolator(new android.view.animation.DecelerateInterpolator());
        anim.addUpdateListener(animation -> {
            float progress = (float) animation.getAnimatedValue();
            setInteractiveProgress(progress);
        });
        anim.addListener(new android.animation.AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(android.animation.Animator animation) {
                if (!isOpen) DaltaniaSideMenuView.this.setVisibility(View.GONE);
            }
        });
        anim.start();
        // onClose fires whenever the drag settles closed, including a swipe-open that was
        // abandoned before the menu ever opened.
        if (!settleOpen && onCloseListener != null) onCloseListener.onClose();
    }
}
