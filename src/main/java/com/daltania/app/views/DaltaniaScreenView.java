/*
 * A Fragment per screen that builds a WebView with the native bridge, document-start scripts and
 * clients, optionally inside a SwipeRefreshLayout. It reports progress, routing and paints to the
 * app router and controller. A load or skeleton asked for before the view exists is remembered and
 * replayed from onViewCreated. onFirstPaint can run more than once per load, since both commit and
 * finish call it, so its one-shot work sits in onFirstPaintOnce, cleared before it runs. Screens
 * marked offline retry a failed main-frame load once from the cache.
 */
package com.daltania.app.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.daltania.app.controllers.DaltaniaAppController;
import com.daltania.app.controllers.DaltaniaBridgeController;
import com.daltania.app.controllers.DaltaniaStatusBarController;
import com.daltania.app.models.DaltaniaI18n;
import com.daltania.app.models.DaltaniaScreenNode;
import com.daltania.app.services.DaltaniaFileChooserService;
import com.daltania.app.services.DaltaniaGeolocationService;
import com.daltania.app.services.DaltaniaSlaveJSService;

import java.util.Collections;

/**
 * One screen (a tab or a subscreen): a WebView of a site page, wired to the native app through
 * the injected page scripts and `DaltaniaNativeBridge`.
 */
public class DaltaniaScreenView extends Fragment {

    /**
     * Null before onCreateView and after onDestroyView, so callers must check it.
     */
    public WebView webView;
    /** A load was asked for (it may still wait for the view). */
    public boolean hasLoadedUrl = false;
    /**
     * Set on every onPageFinished; reset only by setNode when a detached view is re-added.
     */
    public boolean hasCompletedFirstLoad = false;
    /** Run once on the next first paint, then cleared. */
    public Runnable onFirstPaintOnce;
    public boolean swipeBackEnabled = false;

    private DaltaniaScreenNode node;
    private FrameLayout rootLayout;
    private SwipeRefreshLayout refreshLayout;
    private ProgressBar pillSpinner;
    private final DaltaniaSkeletonView skeleton = new DaltaniaSkeletonView();
    /**
     * Remembers a showSkeleton call made before rootLayout existed; onViewCreated replays it.
     */
    private boolean skeletonWanted = false;
    /**
     * A load deferred until the WebView exists. pendingFresh keeps its cache choice, and only the
     * latest deferred load is kept.
     */
    private String pendingUrl;
    private boolean pendingFresh;
    /**
     * Reset by each load call, so an offline screen gets at most one cached retry per load.
     */
    private boolean offlineRetried = false;

    public void setNode(DaltaniaScreenNode node) {
        this.node = node;
        // A tab fragment reused by a new bootstrap lost its view to teardownAppLayout: it joins
        // the new tab container and loads its new screen afresh.
        View v = getView();
        // Only a view with no parent is re-added; a view still attached stays where it is.
        if (v != null && v.getParent() == null && DaltaniaAppController.router != null
                && DaltaniaAppController.router.fragmentContainer != null) {
            DaltaniaAppController.router.fragmentContainer.addView(v);
            v.setBackgroundColor(node.model.backgroundColor);
            // Both flags are cleared so this screen reads as not yet loaded.
            hasLoadedUrl = false;
            hasCompletedFirstLoad = false;
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity activity = requireActivity();
        rootLayout = new FrameLayout(activity);
        webView = new WebView(activity);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Appends the app's suffix to the default agent string, so every request from this WebView
        // carries it.
        settings.setUserAgentString(settings.getUserAgentString() + " " + DaltaniaAppController.userAgentSuffix);
        // Exposes a bridge bound to this fragment as the DaltaniaNativeBridge object the page
        // scripts call.
        webView.addJavascriptInterface(new DaltaniaBridgeController(activity, this), "DaltaniaNativeBridge");
        // Registered before any loadUrl, so the document-start scripts apply from the first page.
        addDocumentStartScripts(activity);
        webView.setWebViewClient(new ScreenClient(activity));
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                if (DaltaniaAppController.router != null) {
                    // Passes this fragment so the router knows which screen the progress belongs
                    // to.
                    DaltaniaAppController.router.updateInlineProgress(progress, DaltaniaScreenView.this);
                }
            }
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                DaltaniaGeolocationService.handlePermissionRequest(activity, origin, callback);
            }
            @Override
            public boolean onShowFileChooser(WebView wv, ValueCallback<Uri[]> filePathCallback, FileChooserParams params) {
                // When there is no live host, callback or params, launch returns false and the
                // request goes to the WebView's default handling.
                return DaltaniaFileChooserService.getInstance().launch(filePathCallback, params);
            }
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                DaltaniaFileChooserService.getInstance().handleWebPermissionRequest(request);
            }
        });

        FrameLayout.LayoutParams fill = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The WebView is wrapped only when the screen model asks for pull to refresh. Otherwise
        // refreshLayout stays null, which later null checks depend on.
        if (node != null && node.model.pullToRefresh) {
            refreshLayout = new SwipeRefreshLayout(activity);
            refreshLayout.addView(webView);
            // A pull reloads the current page; onPageFinished stops the refresh indicator.
            refreshLayout.setOnRefreshListener(() -> webView.reload());
            rootLayout.addView(refreshLayout, fill);
        } else {
            rootLayout.addView(webView, fill);
        }
        if (node != null) {
            // Both layers take the screen's colour, so the WebView's default white does not show
            // before the page paints.
            rootLayout.setBackgroundColor(node.model.backgroundColor);
            webView.setBackgroundColor(node.model.backgroundColor);
        }
        return rootLayout;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Replays a skeleton or load that was asked for while there was no view.
        if (skeletonWanted) showSkeleton();
        if (pendingUrl != null) {
            String url = pendingUrl;
            // pendingUrl is cleared first; load then finds webView set and loads directly.
            pendingUrl = null;
            load(url, pendingFresh);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The WebView goes with the view, and a later onCreateView builds a new one.
        if (webView != null) webView.destroy();
        webView = null;
        rootLayout = null;
        refreshLayout = null;
        pillSpinner = null;
    }

    /**
     * The screens' own bundle: scripts with a run-once guard. The unguarded ones (viewport
     * lock, link intercept, scroll and prefetch) come with injectMasterHook when the page
     * finishes, so none is wired twice.
     */
    private void addDocumentStartScripts(Activity activity) {
        try {
            // Without document-start support nothing is registered here.
            if (!androidx.webkit.WebViewFeature.isFeatureSupported(androidx.webkit.WebViewFeature.DOCUMENT_START_SCRIPT)) return;
            String[] scripts = {
                DaltaniaSlaveJSService.appCssJS(statusBarDp(activity), DaltaniaAppController.cachedAppCss),
                DaltaniaSlaveJSService.coreSlaveJS(DaltaniaAppController.appId),
                DaltaniaSlaveJSService.pagePaintedJS(),
                DaltaniaSlaveJSService.authOverlayJS(),
                DaltaniaSlaveJSService.authNudgeJS(),
                DaltaniaSlaveJSService.qrScannerInterceptJS(),
                DaltaniaSlaveJSService.previewInterceptJS(),
                DaltaniaSlaveJSService.notificationRealtimeJS(),
            };
            for (String js : scripts) {
                // The * rule runs each script at document start on every origin.
                androidx.webkit.WebViewCompat.addDocumentStartJavaScript(webView, js, Collections.singleton("*"));
            }
        } catch (Exception ignored) {
            // WebViews without the feature get the hooks from injectMasterHook only.
        }
    }

    private static int statusBarDp(Activity activity) {
        // Converts the status bar height from pixels to dp: 63 px at density 2.625 gives 24.
        return Math.round(DaltaniaStatusBarController.getStatusBarHeight(activity)
                / activity.getResources().getDisplayMetrics().density);
    }

    public void loadUrl(String url) {
        load(url, false);
    }

    /** Skips the HTTP cache for this load, so the page reflects the current session. */
    public void forceFreshLoadUrl(String url) {
        load(url, true);
    }

    private void load(String url, boolean fresh) {
        // A null or empty URL is ignored without marking the screen loaded.
        if (url == null || url.isEmpty()) return;
        hasLoadedUrl = true;
        // Before onCreateView the load is parked, and a later call overwrites an earlier one.
        if (webView == null) {
            pendingUrl = url;
            pendingFresh = fresh;
            return;
        }
        offlineRetried = false;
        // A fresh load bypasses the HTTP cache; onPageFinished sets the mode back to default.
        webView.getSettings().setCacheMode(fresh ? WebSettings.LOAD_NO_CACHE : WebSettings.LOAD_DEFAULT);
        webView.loadUrl(url);
    }

    public void showSkeleton() {
        skeletonWanted = true;
        // Without a root layout only the request is stored, and onViewCreated shows it.
        if (rootLayout != null) skeleton.show(getActivity(), rootLayout);
    }

    public void hideSkeleton() {
        skeletonWanted = false;
        skeleton.hide(getActivity());
    }

    /** A small spinner at the top while a re-tap reload runs; it goes when the page finishes. */
    public void showPillSpinner() {
        if (rootLayout == null) return;
        // Created once per view and reused; onDestroyView drops it along with the layout.
        if (pillSpinner == null) {
            pillSpinner = new ProgressBar(rootLayout.getContext());
            pillSpinner.setIndeterminate(true);
            int size = (int) (36 * rootLayout.getResources().getDisplayMetrics().density);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            // Placed below the status bar plus half its own size: a 24 dp bar at density 2 gives
            // 48 + 36 = 84 px.
            lp.topMargin = DaltaniaStatusBarController.getStatusBarHeight(requireActivity()) + size / 2;
            rootLayout.addView(pillSpinner, lp);
        }
        pillSpinner.setVisibility(View.VISIBLE);
        // Raised above the WebView or refresh layout added earlier.
        pillSpinner.bringToFront();
    }

    public void setPullToRefreshEnabled(boolean enabled) {
        // Has no effect on screens built without pull to refresh.
        if (refreshLayout != null) refreshLayout.setEnabled(enabled);
    }

    /** The page's first paint (reported by the page, or its commit or finish). */
    public void onFirstPaint() {
        hideSkeleton();
        // Cleared before running, so the second paint report in the same load, from commit then
        // finish, does not run it again.
        Runnable once = onFirstPaintOnce;
        onFirstPaintOnce = null;
        if (once != null) once.run();
        // The controller is told on every paint report, not just the first.
        DaltaniaAppController.notifyFirstScreenReady();
    }

    private class ScreenClient extends WebViewClient {
        private final Activity activity;

        ScreenClient(Activity activity) { this.activity = activity; }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The app CSS is also evaluated at each page start, not only from the document-start
            // bundle.
            view.evaluateJavascript(DaltaniaSlaveJSService.appCssJS(statusBarDp(activity), DaltaniaAppController.cachedAppCss), null);
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            super.onPageCommitVisible(view, url);
            onFirstPaint();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            hasCompletedFirstLoad = true;
            // Resetting after each finish limits a fresh or cache-first mode to a single load.
            view.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            // Runs after every finish, reloads included, so each new document gets the unguarded
            // hooks.
            DaltaniaSlaveJSService.injectMasterHook(view, DaltaniaAppController.appId);
            if (refreshLayout != null) {
                refreshLayout.setRefreshing(false);
                // Only screens with pull to refresh get the nested scroll guard.
                view.evaluateJavascript(DaltaniaSlaveJSService.nestedScrollGuardJS(), null);
            }
            if (pillSpinner != null) pillSpinner.setVisibility(View.GONE);
            onFirstPaint();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Only user-initiated main-frame navigations reach the router; redirects, script
            // navigations and subframes load in place.
            if (request == null || !request.hasGesture() || !request.isForMainFrame()) return false;
            if (DaltaniaAppController.router == null || request.getUrl() == null) return false;
            // The router's answer decides: true stops this WebView from loading the URL.
            return DaltaniaAppController.router.handleUrlRouting(request.getUrl().toString(), DaltaniaScreenView.this);
        }

        /** Offline screens fall back to the cached copy once, with a note that it is offline. */
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Subresource errors, a second failure, a missing node or a screen not marked offline
            // all leave the error as it is.
            if (request == null || !request.isForMainFrame() || offlineRetried || node == null || !node.model.offline) return;
            offlineRetried = true;
            // Cache first, network only if nothing is cached; onPageFinished restores the default
            // mode.
            view.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            view.loadUrl(request.getUrl().toString());
            // The offline note is skipped when there is no shared root view to show it on.
            if (DaltaniaAppController.getSharedRootView() != null) {
                DaltaniaOfflineToastView.show(DaltaniaAppController.getSharedRootView(), DaltaniaI18n.get("OFFLINE_MODE"),
                        DaltaniaStatusBarController.getStatusBarHeight(activity));
            }
        }
    }
}
