package com.daltania.app.controllers;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.daltania.app.models.DaltaniaScreenModel;
import com.daltania.app.models.DaltaniaScreenNode;
import com.daltania.app.services.DaltaniaAdsService;
import com.daltania.app.services.DaltaniaConfigService;
import com.daltania.app.services.DaltaniaDownloadService;
import com.daltania.app.services.DaltaniaHapticService;
import com.daltania.app.services.DaltaniaPrefetchCache;
import com.daltania.app.views.DaltaniaBottomNavView;
import com.daltania.app.views.DaltaniaInAppBrowserView;
import com.daltania.app.views.DaltaniaScreenView;
import com.daltania.app.views.DaltaniaSideMenuView;
import com.daltania.app.views.DaltaniaSwipeInterceptLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * DaltaniaRoutingController — Multi-Root Navigation Engine.
 *
 * Architecture:
 *   - Tab screens: persistent Fragments held in FragmentManager, toggled via show/hide
 *   - Standalone screens: multiple stacked Fragments in standalone_container
 *   - Side menu: managed as a full-screen overlay
 *   - Bottom nav: managed as a sibling to the content container
 */
public class DaltaniaRoutingController {

    public Activity activity;

    // Container views
    public FrameLayout globalRootFrame;
    public FrameLayout appContainer;        // Tab content container
    public FrameLayout standaloneContainer; // Standalone screen overlay
    public FrameLayout fragmentContainer;   // FragmentManager attaches tab ScreenViews here
    public int fragmentContainerId;         // Stable view ID for FragmentManager
    public int standaloneContainerId;
    public LinearLayout navContainer;
    public DaltaniaBottomNavView bottomNavView;
    public DaltaniaSideMenuView sideMenuView;
    public View standaloneBackdrop;

    // Data models
    public List<DaltaniaScreenNode> tabScreens = new ArrayList<>();
    public boolean bottomNavEnabled = true;
    public boolean bottomNavShowOnSubscreen = false;
    public JSONArray bottomNavItems;

    /** Thin WebView load-progress bar anchored just above the bottom nav. */
    public ProgressBar inlineProgressBar;

    // Standalone screen stack (slide transitions)
    public Map<String, DaltaniaScreenNode> standaloneScreenPool = new HashMap<>();
    /**
     * The last element is the top-most subscreen. Every gesture, pop and progress check reads it
     * from the end.
     */
    public List<DaltaniaScreenNode> activeScreenStack = new ArrayList<>();

    /**
     * URLs whose HTML should be loaded directly from DaltaniaPrefetchCache on the
     * next standalone push. Consumed (and removed) by pushStandaloneScreen so a
     * stale entry never short-circuits a future navigation.
     */
    public Set<String> skipPollUrls = Collections.synchronizedSet(new HashSet<>());

    // Per-URL prefetch state hints used by pushStandaloneScreen to decide how
    // long to poll the prefetch cache when peek misses:
    //   "completed"          = ~120ms grace
    //   "inflight"/"queued"  = 1.5s grace
    //   anything else        = no grace
    public Map<String, String> prefetchStateForUrl =
            Collections.synchronizedMap(new HashMap<String, String>());

    // Tab state
    public DaltaniaScreenNode activeTabNode;
    /**
     * -1 means no tab has been shown yet.
     */
    public int activeTabIndex = -1;

    // Root state (for root stacks — preserves standalone stacks per tab)
    public String currentRootId = "tab_0";
    /**
     * Holds saved subscreen stacks per root id. It is only filled when the nav is shown on
     * subscreens.
     */
    private final Map<String, List<DaltaniaScreenNode>> rootSubscreenStacks = new HashMap<>();

    // In-app browser overlay
    private DaltaniaInAppBrowserView inAppBrowser;

    public DaltaniaRoutingController(Activity activity) {
        this.activity = activity;
    }

    /**
     * Tear down the entire app layout so bootstrap() can rebuild from scratch.
     */
    public void teardownAppLayout() {
        // Remove tab screen views from their parents
        for (DaltaniaScreenNode node : tabScreens) {
            if (node.view != null && node.view.getView() != null) {
                View v = node.view.getView();
                if (v.getParent() instanceof ViewGroup) {
                    ((ViewGroup) v.getParent()).removeView(v);
                }
            }
        }
        // Tab fragments themselves stay registered in the FragmentManager under "tab_i".
        // generateTabScreens reuses them on the next bootstrap.
        tabScreens.clear();

        // Remove standalone screen views
        for (DaltaniaScreenNode node : activeScreenStack) {
            if (node.view != null && node.view.getView() != null) {
                View v = node.view.getView();
                if (v.getParent() instanceof ViewGroup) {
                    ((ViewGroup) v.getParent()).removeView(v);
                }
            }
        }
        activeScreenStack.clear();
        standaloneScreenPool.clear();

        // Remove bottom nav
        if (bottomNavView != null && bottomNavView.getParent() instanceof ViewGroup) {
            ((ViewGroup) bottomNavView.getParent()).removeView(bottomNavView);
        }
        bottomNavView = null;

        // Remove side menu
        if (sideMenuView != null && sideMenuView.getParent() instanceof ViewGroup) {
            ((ViewGroup) sideMenuView.getParent()).removeView(sideMenuView);
        }
        sideMenuView = null;

        // Remove standalone backdrop
        if (standaloneBackdrop != null && standaloneBackdrop.getParent() instanceof ViewGroup) {
            ((ViewGroup) standaloneBackdrop.getParent()).removeView(standaloneBackdrop);
        }
        standaloneBackdrop = null;

        // Remove tab fragment container
        if (fragmentContainer != null && fragmentContainer.getParent() instanceof ViewGroup) {
            ((ViewGroup) fragmentContainer.getParent()).removeView(fragmentContainer);
        }
        fragmentContainer = null;

        // Remove inline progress bar (root-level child of appContainer)
        if (inlineProgressBar != null && inlineProgressBar.getParent() instanceof ViewGroup) {
            ((ViewGroup) inlineProgressBar.getParent()).removeView(inlineProgressBar);
        }
        inlineProgressBar = null;

        // Remove the app container from the root frame
        if (appContainer != null && appContainer.getParent() instanceof ViewGroup) {
            ((ViewGroup) appContainer.getParent()).removeView(appContainer);
        }
        appContainer = null;

        // Reset state
        currentRootId = "";
    }

    /**
     * Bootstrap the entire app layout structure.
     * Called when dashboard config is loaded.
     */
    public void bootstrap(ViewGroup rootContainer, JSONObject config) {
        // Only a FrameLayout root is supported. Anything else leaves the layout unbuilt.
        if (!(rootContainer instanceof FrameLayout)) return;

        // Use DaltaniaSwipeInterceptLayout for edge swipe gestures
        globalRootFrame = new DaltaniaSwipeInterceptLayout(activity);
        // The root is the intercept layout so the side menu can attach its edge-swipe handler to
        // it later.
        rootContainer.addView(globalRootFrame, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        appContainer = new FrameLayout(activity);
        globalRootFrame.addView(appContainer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Stable-ID container for tab screen Fragments.
        // Tab Fragments are attached here once and toggled via show/hide.
        fragmentContainer = new FrameLayout(activity);
        fragmentContainerId = View.generateViewId();
        fragmentContainer.setId(fragmentContainerId);

        navContainer = new LinearLayout(activity);
        navContainer.setOrientation(LinearLayout.VERTICAL);

        // "bottom_navigation" takes precedence over "footer". With neither key present, every
        // setting falls back to its default.
        JSONObject footerConfig = config.has("bottom_navigation")
                ? config.optJSONObject("bottom_navigation")
                : (config.has("footer") ? config.optJSONObject("footer") : new JSONObject());
        JSONArray footerItems = footerConfig.optJSONArray("items");
        if (footerItems == null) footerItems = new JSONArray();

        // The bottom nav is also treated as disabled when it has no items.
        bottomNavEnabled = DaltaniaConfigService.parseBool(footerConfig, "enabled", true) && footerItems.length() > 0;

        // Apply bottom nav background color to the container.
        int navBgColor = DaltaniaConfigService.parseColorSafe(
                footerConfig.optString("background_color", "#ffffff"),
                "#ffffff");
        navContainer.setBackgroundColor(navBgColor);

        // ── Shadow above bottom nav ────────────────
        if (bottomNavEnabled) {
            float shadowOpacity = 0.1f;
            if (footerConfig.has("shadow_opacity")) {
                try { shadowOpacity = Float.parseFloat(String.valueOf(footerConfig.opt("shadow_opacity"))); } catch (Exception ignored) {}
            }
            if (shadowOpacity > 0) {
            float shadowRadius = 4f;
            if (footerConfig.has("shadow_radius")) {
                try { shadowRadius = Float.parseFloat(String.valueOf(footerConfig.opt("shadow_radius"))); } catch (Exception ignored) {}
            }
            if (shadowRadius > 0) {
                View shadowView = new View(activity);
                int shadowColor = DaltaniaConfigService.parseColorSafe(
                        footerConfig.optString("shadow_color", "#000000"), "#000000");
                // The gradient height is twice the configured shadow radius.
                GradientDrawable shadowGrad = new GradientDrawable(
                        GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[]{ Color.TRANSPARENT,
                                   Color.argb((int)(shadowOpacity * 255),
                                           Color.red(shadowColor), Color.green(shadowColor), Color.blue(shadowColor))
                        });
                shadowView.setBackground(shadowGrad);
                // The gradient is twice the configured radius tall. For example, radius 4 at
                // density 2.75 gives 22px. Opacity 0.1 gives an alpha of 25 at the shaded end.
                int shadowHeightPx = (int)(shadowRadius * 2 * activity.getResources().getDisplayMetrics().density);
                LinearLayout.LayoutParams shadowLp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, shadowHeightPx);
                navContainer.addView(shadowView, shadowLp);
            }
            }
        }

        // ── Top border on bottom nav ──────────────
        float borderTopSize = 0;
        if (footerConfig.has("border_top_size")) {
            try { borderTopSize = Float.parseFloat(String.valueOf(footerConfig.opt("border_top_size"))); } catch (Exception ignored) {}
        }
        if (borderTopSize > 0 && bottomNavEnabled) {
            View borderView = new View(activity);
            borderView.setBackgroundColor(DaltaniaConfigService.parseColorSafe(
                    footerConfig.optString("border_top_color", "#E5E7EB"), "#E5E7EB"));
            // The border size is in dp, so 1 at density 3 gives 3px. It sits between the shadow
            // and the nav in the vertical container.
            int borderHeightPx = (int)(borderTopSize * activity.getResources().getDisplayMetrics().density);
            navContainer.addView(borderView, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, borderHeightPx));
        }

        this.bottomNavItems = footerItems;

        if (bottomNavEnabled) {
            bottomNavView = new DaltaniaBottomNavView(activity, config, footerItems);
            bottomNavView.setOnTabTappedListener(tabIndex -> {
                // Detect menu_toggle items dynamically
                JSONObject item = bottomNavItems != null ? bottomNavItems.optJSONObject(tabIndex) : null;
                // Nav items of type "menu_toggle" open the side menu instead of switching tabs.
                // They still have a tab index, because indices follow the items array.
                if (item != null && "menu_toggle".equals(item.optString("type"))) {
                    openSideMenu();
                    return;
                }
                navigateToTab(tabIndex, null);
            });
            navContainer.addView(bottomNavView, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        } else {
            bottomNavView = null;
            navContainer.setVisibility(View.GONE);
        }

        // Standalone container for slide-based subscreens
        standaloneContainer = new DaltaniaSwipeInterceptLayout(activity);
        standaloneContainerId = View.generateViewId();
        standaloneContainer.setId(standaloneContainerId);
        standaloneContainer.setBackgroundColor(Color.TRANSPARENT);
        standaloneContainer.setVisibility(View.GONE);

        // ── Bottom nav visibility on subscreens ─────────────────
        bottomNavShowOnSubscreen = DaltaniaConfigService.parseBool(footerConfig, "show_on_subscreen", false);

        // Add tab fragment container and, unless it should show on subscreens, the bottom nav.
        FrameLayout.LayoutParams tabContentLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        appContainer.addView(fragmentContainer, tabContentLayoutParams);

        FrameLayout.LayoutParams navLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        navLayoutParams.gravity = Gravity.BOTTOM;
        // FrameLayout draws later children on top. Added here, before the backdrop and standalone
        // container, the nav is covered by subscreens. With show_on_subscreen it is added after
        // them further down instead.
        if (!bottomNavShowOnSubscreen) {
            // Default: bottom nav is a sibling (not subscreen-aware)
            appContainer.addView(navContainer, navLayoutParams);
        }

        // If bottom nav is disabled, tab content extends to the bottom edge.
        if (!bottomNavEnabled) {
            tabContentLayoutParams.bottomMargin = 0;
            fragmentContainer.setLayoutParams(tabContentLayoutParams);
        }

        // Keep tab content above bottom nav for all routes.
        // Uses visible height of the nav container (shadow + nav + border).
        navContainer.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // The visible height excludes any part of the nav pushed off-screen by a downward
            // translation. Example: a 180px container translated 60px down leaves a 120px margin.
            // A hidden nav gives 0, so content reaches the bottom.
            int visibleBottomPx = Math.max(0, (bottom - top) - (int) v.getTranslationY());
            int nextContentBottomMargin = v.getVisibility() == View.VISIBLE ? visibleBottomPx : 0;
            if (fragmentContainer != null && fragmentContainer.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) fragmentContainer.getLayoutParams();
                // setLayoutParams requests a new layout. It is only called when the margin
                // actually changes, so repeated layout passes do not keep requesting layouts.
                if (params.bottomMargin != nextContentBottomMargin) {
                    params.bottomMargin = nextContentBottomMargin;
                    fragmentContainer.setLayoutParams(params);
                }
            }
        });

        // Standalone backdrop (behind standalone container, above app container)
        standaloneBackdrop = new View(activity);
        standaloneBackdrop.setBackgroundColor(Color.BLACK);
        // The backdrop starts invisible. Pushes fade it to 0.25 and pops fade it back.
        standaloneBackdrop.setAlpha(0f);
        appContainer.addView(standaloneBackdrop, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        FrameLayout.LayoutParams standaloneLP = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        appContainer.addView(standaloneContainer, standaloneLP);

        // When showOnSubscreen is enabled, the nav is added after the standalone
        // container so it draws on top of subscreens.
        if (bottomNavShowOnSubscreen) {
            // Added last of the three, so it draws above subscreens. The listener below then keeps
            // subscreens ending at the nav's top edge.
            appContainer.addView(navContainer, navLayoutParams); // nav stays accessible

            // Keep the standalone container's bottom margin in sync with the visible nav height.
            navContainer.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                int visibleH = bottom - top - (int) v.getTranslationY();
                int clampedH = Math.max(0, visibleH);
                int nextMargin = v.getVisibility() == View.VISIBLE ? clampedH : 0;
                if (standaloneContainer != null && standaloneContainer.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                    FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) standaloneContainer.getLayoutParams();
                    if (p.bottomMargin != nextMargin) {
                        p.bottomMargin = nextMargin;
                        standaloneContainer.setLayoutParams(p);
                    }
                }
            });
        }

        // ── Inline progress bar ─────────────────────────────────
        // Thin bar for WebView load progress, anchored just above the bottom nav.
        inlineProgressBar = new ProgressBar(activity, null,
                android.R.attr.progressBarStyleHorizontal);
        inlineProgressBar.setMax(100);
        inlineProgressBar.setProgress(0);
        inlineProgressBar.setIndeterminate(false);
        // The bar takes the nav's primary color. Without a nav it uses a fixed blue.
        int navPrimary = bottomNavView != null ? bottomNavView.primaryColor : Color.parseColor("#2563eb");
        inlineProgressBar.setProgressTintList(ColorStateList.valueOf(navPrimary));
        inlineProgressBar.setProgressBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
        // A transparent background tint hides the empty track; only the filled portion renders.
        inlineProgressBar.setAlpha(0f);
        inlineProgressBar.setVisibility(View.GONE);
        // At least 2px tall. For example, density 1 gives 1.5, which truncates to 1 and is raised
        // to 2, while density 3 gives 4px.
        int barHeightPx = Math.max(2, (int)(1.5f * activity.getResources().getDisplayMetrics().density));
        FrameLayout.LayoutParams barLP = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, barHeightPx);
        // The bar starts at the very bottom. The listener below lifts it above the nav by the
        // nav's visible height on each nav layout.
        barLP.gravity = Gravity.BOTTOM;
        // Its bottom margin is kept in sync with the nav by the layout-change listener below.
        appContainer.addView(inlineProgressBar, barLP);

        // Reposition the progress bar when the nav's height or visibility changes,
        // and hide it while the nav is hidden.
        navContainer.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (inlineProgressBar == null) return;
            int visibleH = Math.max(0, (bottom - top) - (int) v.getTranslationY());
            boolean hidden = v.getVisibility() != View.VISIBLE;
            int nextMargin = hidden ? 0 : visibleH;
            if (inlineProgressBar.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) inlineProgressBar.getLayoutParams();
                if (p.bottomMargin != nextMargin) {
                    p.bottomMargin = nextMargin;
                    inlineProgressBar.setLayoutParams(p);
                }
                // Hiding the nav also resets the bar, so a half-finished load does not reappear
                // when the nav comes back.
                if (hidden && inlineProgressBar.getVisibility() != View.GONE) {
                    inlineProgressBar.animate().cancel();
                    inlineProgressBar.setAlpha(0f);
                    inlineProgressBar.setProgress(0);
                    inlineProgressBar.setVisibility(View.GONE);
                }
            }
        });

        // Edge-swipe band for dragging back a standalone screen.
        ((DaltaniaSwipeInterceptLayout) standaloneContainer).setEdgeFraction(0.10f);
        ((DaltaniaSwipeInterceptLayout) standaloneContainer).setSwipeListener(event -> {
            // The handler drives the top subscreen while the finger moves from the edge. Nothing
            // happens when no subscreen is open or its view has not been created.
            if (activeScreenStack.isEmpty()) return false;
            DaltaniaScreenNode topNode = activeScreenStack.get(activeScreenStack.size() - 1);
            View view = topNode.view.getView();
            if (view == null) return false;
            float screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_MOVE: {
                    float dx = event.getX();
                    dx = Math.max(0, Math.min(dx, screenWidth));
                    view.setTranslationX(dx);
                    // Example: width 1080 and finger at 540 give progress 0.5. The screen beneath
                    // sits at -162, halfway back from its parked -324, and the backdrop alpha is
                    // 0.125.
                    float progress = Math.min(1, dx / screenWidth);
                    // Animate the screen BELOW (push pattern)
                    DaltaniaScreenNode belowNode = activeScreenStack.size() >= 2
                        ? activeScreenStack.get(activeScreenStack.size() - 2) : activeTabNode;
                    View belowView = belowNode != null ? belowNode.view.getView() : null;
                    if (belowView != null) belowView.setTranslationX(-screenWidth * 0.3f * (1 - progress));
                    if (standaloneBackdrop != null) standaloneBackdrop.setAlpha(0.25f * (1 - progress));
                    return true;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    float dx = event.getX();
                    // Closes when released past 35% of the width, 378px on a 1080px screen.
                    // Otherwise everything springs back to the pushed state: top at 0, screen
                    // beneath at -30% and backdrop at 0.25.
                    boolean shouldClose = dx > screenWidth * 0.35f;
                    DaltaniaScreenNode belowNode = activeScreenStack.size() >= 2
                        ? activeScreenStack.get(activeScreenStack.size() - 2) : activeTabNode;
                    View belowView = belowNode != null ? belowNode.view.getView() : null;
                    if (shouldClose) {
                        // popStandaloneScreen(true) skips its own slide because this animation has
                        // already moved the screen off.
                        view.animate().translationX(screenWidth).setDuration(200).withEndAction(
                                () -> popStandaloneScreen(true)).start();
                        if (belowView != null) belowView.animate().translationX(0).setDuration(200).start();
                        if (standaloneBackdrop != null) standaloneBackdrop.animate().alpha(0).setDuration(200).start();
                    } else {
                        view.animate().translationX(0).setDuration(150).start();
                        if (belowView != null) belowView.animate().translationX(-screenWidth * 0.3f).setDuration(150).start();
                        if (standaloneBackdrop != null) standaloneBackdrop.animate().alpha(0.25f).setDuration(150).start();
                    }
                    return true;
                }
            }
            return false;
        });

        // Side menu — parse config from dashboard, add to appContainer's parent
        JSONObject sideMenuConfig = config.optJSONObject("side_menu");
        if (sideMenuConfig != null && DaltaniaConfigService.parseBool(sideMenuConfig, "enabled", false)) {
            // Find menu screen URL from app_screens (has role: "menu")
            JSONArray appScreens = config.optJSONArray("app_screens");
            // The side menu is built only when some app_screens entry has role "menu" and a
            // non-empty URL. Being enabled in the config alone is not enough.
            String menuUrl = "";
            if (appScreens != null) {
                for (int i = 0; i < appScreens.length(); i++) {
                    JSONObject screen = appScreens.optJSONObject(i);
                    if (screen != null && "menu".equals(screen.optString("role"))) {
                        menuUrl = screen.optString("url", "");
                        break;
                    }
                }
            }
            if (!menuUrl.isEmpty()) {
                // Inject menu URL into the side_menu config object
                try { sideMenuConfig.put("url", menuUrl); } catch (Exception ignored) {}

                sideMenuView = new DaltaniaSideMenuView(activity, sideMenuConfig);
                // The content is moved back on close, in step with the drawer's own timing.
                sideMenuView.setOnCloseListener(() -> animateAppContent(0, sideMenuView.getAnimationMs()));
                sideMenuView.setOnLinkTapListener(url -> {
                    if (sideMenuView != null && sideMenuView.isOpen()) sideMenuView.close();
                    // Post deep link routing so it runs after the drawer close starts.
                    activity.runOnUiThread(() -> handleUrlRouting(url, null, true));
                });
                sideMenuView.setOnPanTranslationListener(progress -> {
                    if (sideMenuView == null || appContainer == null) return;
                    float drawerW = sideMenuView.getDrawerWidthPx();
                    // A right-side drawer pushes the content left, so its translation is negative.
                    float direction = "right".equals(sideMenuView.getPosition()) ? -1f : 1f;
                    appContainer.setTranslationX(direction * drawerW * progress);
                });
                globalRootFrame.addView(sideMenuView, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));

                // Start loading the menu content immediately (before first open)
                // so it's ready when the user swipes/taps the hamburger
                sideMenuView.loadMenu(false);

                // Setup edge-swipe gesture
                setupSideMenuSwipe();
            }
        }

        // Generate tab screens from nav items (persistent WebViews)
        generateTabScreens(config, footerItems);
    }

    // Tab Navigation

    /**
     * Create persistent ScreenViews for each tab from nav items config.
     * Each tab gets its own fragment held in a persistent FragmentManager container.
     */
    private void generateTabScreens(JSONObject config, JSONArray navItems) {
        // Tab fragments need the support FragmentManager. With any other activity type no tabs are
        // created, and every tab method returns early because tabScreens is empty.
        if (!(activity instanceof AppCompatActivity)) return;
        AppCompatActivity act = (AppCompatActivity) activity;
        FragmentManager fm = act.getSupportFragmentManager();
        FragmentTransaction tx = fm.beginTransaction();

        JSONArray rawScreens = config.optJSONArray("app_screens");
        if (rawScreens == null) rawScreens = new JSONArray();

        for (int i = 0; i < navItems.length(); i++) {
            JSONObject item = navItems.optJSONObject(i);
            // Resolve screen via screen_id → app_screens lookup.
            // Fall back to the item itself when no matching screen is found.
            JSONObject screenConfig = item;
            // A "screen" item is resolved through app_screens by matching screen_id to _id. When
            // nothing matches, the nav item's own fields are used.
            if ("screen".equals(item.optString("type")) && item.has("screen_id")) {
                String sid = item.optString("screen_id");
                for (int s = 0; s < rawScreens.length(); s++) {
                    JSONObject sc = rawScreens.optJSONObject(s);
                    if (sc != null && sid.equals(sc.optString("_id"))) {
                        screenConfig = sc;
                        break;
                    }
                }
            }
            // The resolved screen's url wins. The nav item's url is only the fallback.
            String url = screenConfig.optString("url", item.optString("url", ""));

            // ── Tab screen ──
            DaltaniaScreenModel model = new DaltaniaScreenModel(
                    screenConfig.optString("_id", screenConfig.optString("id", "view_" + i)),
                    url,
                    true,
                    DaltaniaConfigService.parseBool(screenConfig, "reload_on_click", false),
                    DaltaniaConfigService.parseBool(screenConfig, "always_reload", false),
                    screenConfig.optString("screen_type", "new_screen"),
                    DaltaniaConfigService.isScreenPullToRefresh(screenConfig, config),
                    true,
                    DaltaniaConfigService.getScreenBackgroundColor(screenConfig, config),
                    "home".equals(screenConfig.optString("role", "")),
                    DaltaniaConfigService.parseBool(screenConfig, "preload", false),
                    DaltaniaConfigService.parseBool(screenConfig, "offline", true)
            );

            DaltaniaScreenController controller = new DaltaniaScreenController();

            // Check if Fragment already exists (re-bootstrap)
            Fragment existing = fm.findFragmentByTag("tab_" + i);
            // A fragment already registered under "tab_i" from an earlier bootstrap is reused and
            // given a new node instead of being added twice. teardownAppLayout leaves tab
            // fragments in the FragmentManager.
            DaltaniaScreenView screenView;
            boolean needsAdd;
            if (existing == null) {
                screenView = new DaltaniaScreenView();
                needsAdd = true;
            } else {
                screenView = (DaltaniaScreenView) existing;
                needsAdd = false;
            }

            model.isRoot = true;
            model.rootId = "tab_" + i;
            DaltaniaScreenNode node = new DaltaniaScreenNode(model, screenView, controller);
            // Root tab screens do NOT have system back swipe;
            // only pushed standalone screens do.
            screenView.swipeBackEnabled = false;
            // Set node on Fragment before it is attached
            screenView.setNode(node);
            tabScreens.add(node);

            if (needsAdd) {
                tx.add(fragmentContainerId, screenView, "tab_" + i);
            }
            // Every tab is hidden in this transaction to prevent stacking. The default tab is then
            // shown by navigateToTab.
            tx.hide(screenView);
        }
        tx.commitAllowingStateLoss();

        // Activate the configured bottom-nav default tab.
        if (!tabScreens.isEmpty()) {
            // The default index comes from the global config, not the config passed to bootstrap.
            // An out-of-range value makes navigateToTab return without showing any tab.
            int defaultIndex = DaltaniaConfigService.parseDefaultBottomNavIndex(
                    DaltaniaAppController.globalConfig != null ? DaltaniaAppController.globalConfig : new JSONObject());
            navigateToTab(defaultIndex, null);

            // Preload eligible background tabs, staggered by 300 ms each.
            // While the first screen is still loading, this is deferred until it is ready.
            Runnable runPreloadQueue = () -> {
                android.os.Handler h = new android.os.Handler(android.os.Looper.getMainLooper());
                int delayMs = 0;
                for (int i = 0; i < tabScreens.size(); i++) {
                    if (i == defaultIndex) continue;
                    DaltaniaScreenNode node = tabScreens.get(i);
                    if (!node.model.preload) continue;
                    if (node.view.hasLoadedUrl) continue; // Already loaded
                    // Delays count only the tabs actually scheduled, not their index. For example,
                    // if only tabs 1 and 3 qualify, they load at 0 and 300 ms.
                    h.postDelayed(() -> {
                        node.view.loadUrl(node.model.url);
                    }, delayMs * 300L);
                    delayMs++;
                }
            };

            // While the first screen is still loading, the preload queue is stored for the app
            // controller to run once it is ready. Otherwise it starts immediately.
            if (DaltaniaAppController.isFirstScreenLoading) {
                // Start the background tabs only after the first screen is ready.
                DaltaniaAppController.onFirstScreenReady = runPreloadQueue;
            } else {
                runPreloadQueue.run();
            }
        }
    }

    /**
     * Switch to a specific tab by index, optionally loading a target URL in it.
     */
    public void navigateToTab(int index, String targetUrl) {
        if (index < 0 || index >= tabScreens.size()) return;

        DaltaniaScreenNode newNode = tabScreens.get(index);
        int oldIndex = activeTabIndex;
        boolean tabChanged = (index != oldIndex);
        // With activeTabIndex at -1 before the first switch, any index counts as forward. oldView
        // is null in that case, so no slide runs. A higher index slides in from the right, a lower
        // one from the left.
        boolean goingForward = index > oldIndex;

        // Sync visual toggle state with the active tab
        if (bottomNavView != null) {
            bottomNavView.setActiveTab(index);
            if (tabChanged) bottomNavView.resetSlideState();
        }

        // When nav is on subscreen: capture a snapshot of the current content for smooth transition
        ImageView captureSnapshot = null;
        // Only when subscreens stay above the nav and are visible. The standalone container is
        // reused for the incoming root, so its current pixels are copied into an ImageView that
        // can slide out while the container slides in. The size guard avoids a zero-sized bitmap
        // before first layout.
        if (tabChanged && bottomNavShowOnSubscreen && !activeScreenStack.isEmpty() &&
            standaloneContainer != null && standaloneContainer.getVisibility() == View.VISIBLE &&
            standaloneContainer.getWidth() > 0 && standaloneContainer.getHeight() > 0 &&
            standaloneContainer.getParent() instanceof ViewGroup) {
            try {
                android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(
                    standaloneContainer.getWidth(), standaloneContainer.getHeight(),
                    android.graphics.Bitmap.Config.ARGB_8888);
                android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
                standaloneContainer.draw(canvas);
                
                ViewGroup parent = (ViewGroup) standaloneContainer.getParent();
                ImageView snapshotView = new ImageView(activity);
                snapshotView.setImageBitmap(bitmap);
                FrameLayout.LayoutParams snapshotLp = new FrameLayout.LayoutParams(
                    standaloneContainer.getWidth(), standaloneContainer.getHeight());
                parent.addView(snapshotView, snapshotLp);
                snapshotView.setX(standaloneContainer.getX());
                snapshotView.setY(standaloneContainer.getY());
                // The snapshot is added as the last child and would draw over the nav. Raising the
                // nav keeps it on top during the slide.
                if (navContainer != null) navContainer.bringToFront();
                captureSnapshot = snapshotView;
            } catch (Exception e) {
                // If bitmap creation or drawing throws, the tab switch continues without a
                // snapshot.
                captureSnapshot = null;
            }
        }

        if (activity instanceof AppCompatActivity) {
            FragmentManager fm = ((AppCompatActivity) activity).getSupportFragmentManager();
            FragmentTransaction tx = fm.beginTransaction();
            DaltaniaScreenView oldView = (activeTabIndex >= 0 && activeTabIndex < tabScreens.size() && tabChanged)
                    ? tabScreens.get(activeTabIndex).view : null;

            // Pre-position the new tab off-screen BEFORE making it visible
            if (tabChanged && oldView != null) {
                int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
                View newContent = newNode.view.getView();
                if (newContent != null) {
                    // Placed off-screen before the show transaction so the new tab never draws for
                    // a frame at translation 0 over the old one.
                    newContent.setTranslationX(goingForward ? screenWidth : -screenWidth);
                }
            }

            tx.show(newNode.view);
            tx.commitAllowingStateLoss();

            // Run smooth slide animation on next frame
            if (tabChanged && oldView != null) {
                final ImageView finalCaptureSnapshot = captureSnapshot;
                // Posted so the show transaction has executed and both fragment views exist. The
                // old tab is only hidden once the slide ends, so both are visible while they move.
                new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                    View incomingContent = newNode.view.getView();
                    View outgoingContent = oldView.getView();
                    if (incomingContent != null && outgoingContent != null) {
                        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
                        // Ensure incoming starts exactly off-screen
                        incomingContent.setTranslationX(goingForward ? screenWidth : -screenWidth);
                        outgoingContent.setTranslationX(0);
                        
                        // Animate incoming tab in and outgoing tab out
                        ObjectAnimator inAnim = ObjectAnimator.ofFloat(incomingContent, "translationX",
                                goingForward ? screenWidth : -screenWidth, 0);
                        ObjectAnimator outAnim = ObjectAnimator.ofFloat(outgoingContent, "translationX",
                                0, goingForward ? -screenWidth : screenWidth);
                        AnimatorSet set = new AnimatorSet();
                        set.playTogether(inAnim, outAnim);
                        set.setDuration(250);
                        set.setInterpolator(new DecelerateInterpolator());
                        set.addListener(new android.animation.AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(android.animation.Animator animation) {
                                // The end callback can arrive after the activity is gone, and a
                                // transaction on a destroyed host is skipped.
                                if (!activity.isDestroyed()) {
                                    FragmentTransaction hideTx = fm.beginTransaction();
                                    hideTx.hide(oldView);
                                    hideTx.commitAllowingStateLoss();
                                }
                            }
                        });
                        set.start();

                        // Animate and clean up capture snapshot
                        if (finalCaptureSnapshot != null) {
                            ObjectAnimator snapAnim = ObjectAnimator.ofFloat(finalCaptureSnapshot, "translationX",
                                    0, goingForward ? -screenWidth : screenWidth);
                            snapAnim.setDuration(250);
                            snapAnim.setInterpolator(new DecelerateInterpolator());
                            snapAnim.addListener(new android.animation.AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(android.animation.Animator animation) {
                                    if (finalCaptureSnapshot.getParent() instanceof ViewGroup) {
                                        ((ViewGroup) finalCaptureSnapshot.getParent()).removeView(finalCaptureSnapshot);
                                    }
                                    if (navContainer != null) navContainer.bringToFront();
                                }
                            });
                            snapAnim.start();
                        }

                        // If on subscreen, slide the standalone container in together
                        if (bottomNavShowOnSubscreen && !activeScreenStack.isEmpty() && standaloneContainer != null) {
                            standaloneContainer.setTranslationX(goingForward ? screenWidth : -screenWidth);
                            ObjectAnimator ctAnim = ObjectAnimator.ofFloat(standaloneContainer, "translationX",
                                    goingForward ? screenWidth : -screenWidth, 0);
                            ctAnim.setDuration(250);
                            ctAnim.setInterpolator(new DecelerateInterpolator());
                            ctAnim.start();
                        }
                    } else {
                        // Either view is missing, so there is nothing to animate. The old tab is
                        // hidden at once and the snapshot discarded.
                        FragmentTransaction hideTx = fm.beginTransaction();
                        hideTx.hide(oldView);
                        hideTx.commitAllowingStateLoss();
                        if (finalCaptureSnapshot != null && finalCaptureSnapshot.getParent() instanceof ViewGroup) {
                            ((ViewGroup) finalCaptureSnapshot.getParent()).removeView(finalCaptureSnapshot);
                        }
                    }
                });
            }
        }

        // JS callbacks
        if (tabChanged) {
            // The activation event only goes to tabs that already loaded a page. A first visit's
            // page is loading now and gets no event.
            if (newNode.view.hasLoadedUrl && newNode.view.webView != null) {
                newNode.view.webView.evaluateJavascript(
                    "window.dispatchEvent(new CustomEvent('daltania:screen_activated'));", null);
            }

            String urlToLoad = targetUrl != null ? targetUrl : newNode.model.url;
            if (urlToLoad != null && !urlToLoad.isEmpty()) {
                // Loads when an explicit target is given, when the tab always reloads, or on its
                // first visit. Otherwise the tab keeps its existing page.
                if (targetUrl != null || newNode.model.alwaysReload || !newNode.view.hasLoadedUrl) {
                    newNode.view.showSkeleton();
                    // First visit (no prior load): use a no-cache forced load.
                    if (!newNode.view.hasLoadedUrl) {
                        // First visits use a no-cache forced load. Returning to a tab with an
                        // explicit target uses a normal load.
                        newNode.view.forceFreshLoadUrl(urlToLoad);
                    } else {
                        newNode.view.loadUrl(urlToLoad);
                    }
                }
            } else {
                // Orphaned tab (empty URL, no targetUrl)
                android.util.Log.w("DaltaniaRouter", "navigateToTab: empty URL for tab=" + index + " (orphaned screen_id reference)");
                newNode.view.hideSkeleton();
            }
        } else {
            // Already on this tab (double-tap / reload toggle)
            if (newNode.model.reloadOnClick) {
                DaltaniaHapticService.tap(newNode.view.getView());
                // A second tap on the active tab with subscreens open pops back to the tab's root.
                // Only with no subscreens does it reload the page.
                if (!activeScreenStack.isEmpty()) {
                    // Pop subscreens and return to root
                    popToRoot();
                } else {
                    // Already at root — reload the page
                    newNode.view.showPillSpinner();
                    newNode.view.loadUrl(newNode.model.url);
                }
            }
        }

        // Update state
        int previousTabIndex = activeTabIndex;
        activeTabIndex = index;
        activeTabNode = newNode;

        // Per-tab standalone stack bookkeeping and WebView pause/resume.
        if (previousTabIndex != index) {
            // activeTabIndex and activeTabNode are updated before this call.
            // switchToRootPreserving therefore offsets the new tab's view, not the old one. The
            // posted slide animation also runs after this, so it sees the incoming root's stack in
            // activeScreenStack.
            switchToRoot("tab_" + index);

            if (previousTabIndex >= 0 && previousTabIndex < tabScreens.size()) {
                DaltaniaScreenNode prevTab = tabScreens.get(previousTabIndex);
                if (prevTab.view.webView != null) {
                    // Only the previous tab's WebView is paused. Pause errors are ignored so a
                    // switch never fails on them.
                    try { prevTab.view.webView.onPause(); } catch (Exception ignored) {}
                }
            }
            if (newNode.view.webView != null) {
                try { newNode.view.webView.onResume(); } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Forces a fully fresh state after an auth change. Standalone screens are
     * discarded, the default tab is shown and reloaded with a fresh (no-cache)
     * request, and the remaining screens reload in the background afterwards.
     */
    public void forceReloadAllScreensForAuthChange() {
        if (!(activity instanceof AppCompatActivity)) return;

        // 1. Clear the shared WebView cache
        try {
            // WebView.clearCache(true) clears the cache shared by every WebView in the app, so a
            // throwaway instance is enough to clear it for all tabs.
            android.webkit.WebView tempWv = new android.webkit.WebView(activity);
            tempWv.clearCache(true);
            tempWv.destroy();
        } catch (Exception ignored) {}

        // 2. Remove standalone screen fragments from FragmentManager.
        FragmentManager fm = ((AppCompatActivity) activity).getSupportFragmentManager();
        FragmentTransaction tx = fm.beginTransaction();
        for (DaltaniaScreenNode node : activeScreenStack) {
            if (node.view != null && node.view.isAdded()) {
                tx.remove(node.view);
            }
        }
        // Pooled screens are stopped and removed too, not only those in the active stack, so no
        // configured subscreen keeps content from the previous auth state.
        for (DaltaniaScreenNode node : standaloneScreenPool.values()) {
            if (node.view == null) continue;
            if (node.view.webView != null) {
                try { node.view.webView.stopLoading(); } catch (Exception ignored) {}
            }
            if (node.view.isAdded()) tx.remove(node.view);
        }
        // Stacks that other roots keep go too, so switching to such a tab restores nothing from the
        // previous auth state.
        for (List<DaltaniaScreenNode> saved : rootSubscreenStacks.values()) {
            for (DaltaniaScreenNode node : saved) {
                if (node.view != null && node.view.isAdded()) tx.remove(node.view);
            }
        }
        tx.commitAllowingStateLoss();
        activeScreenStack.clear();
        standaloneScreenPool.clear();
        rootSubscreenStacks.clear();

        // 3. Clear transient UI state
        currentRootId = "tab_" + Math.max(0, activeTabIndex);
        if (standaloneContainer != null) standaloneContainer.setVisibility(View.GONE);
        if (standaloneBackdrop != null) standaloneBackdrop.setAlpha(0f);
        if (navContainer != null && bottomNavEnabled) navContainer.setVisibility(View.VISIBLE);
        if (appContainer != null) appContainer.setTranslationX(0);
        if (sideMenuView != null) sideMenuView.forceClose();

        // Reset translations on all tab views
        for (DaltaniaScreenNode tabNode : tabScreens) {
            View v = tabNode.view.getView();
            if (v != null) v.setTranslationX(0);
        }

        // 4. Stop pending WebView loads BEFORE resetting flags
        for (DaltaniaScreenNode tabNode : tabScreens) {
            if (tabNode.view != null && tabNode.view.webView != null) {
                tabNode.view.webView.stopLoading();
            }
        }

        // 5. Reset the "already loaded" flags on all non-default tabs and show a skeleton.
        for (int i = 0; i < tabScreens.size(); i++) {
            DaltaniaScreenNode tabNode = tabScreens.get(i);
            // The default tab is skipped here and is reset and reloaded separately in step 8.
            if (tabNode.view != null && !tabNode.model.isDefault) {
                tabNode.view.showSkeleton();
                tabNode.view.hasLoadedUrl = false;
                tabNode.view.hasCompletedFirstLoad = false;
            }
        }
        
        // Falls back to tab 0 when no tab has the home role.
        int defaultIndex = 0;
        for (int i = 0; i < tabScreens.size(); i++) {
            if (tabScreens.get(i).model.isDefault) { defaultIndex = i; break; }
        }
        // Only reachable when there are no tabs, because defaultIndex stays 0. Returning avoids
        // indexing into an empty list.
        if (defaultIndex >= tabScreens.size()) return;
        
        // 6. If we aren't currently on the default tab, switch to it.
        if (activeTabIndex != defaultIndex) {
            // Switches directly without the slide animation or switchToRoot. That is why
            // currentRootId is set by hand in step 7.
            FragmentTransaction tabTx = fm.beginTransaction();
            if (activeTabIndex >= 0 && activeTabIndex < tabScreens.size()) {
                tabTx.hide(tabScreens.get(activeTabIndex).view);
            }
            tabTx.show(tabScreens.get(defaultIndex).view);
            tabTx.commitAllowingStateLoss();
            
            activeTabIndex = defaultIndex;
            activeTabNode = tabScreens.get(defaultIndex);
            if (bottomNavView != null) bottomNavView.setActiveTab(defaultIndex);
            View v = tabScreens.get(defaultIndex).view.getView();
            if (v != null) v.setTranslationX(0);
        }
        
        // 7. The default tab becomes the current root
        currentRootId = "tab_" + defaultIndex;
        
        // 8. Kick the default tab reload. menuLoaded is notified on its first paint.
        DaltaniaScreenNode homeNode = tabScreens.get(defaultIndex);
        homeNode.view.hasLoadedUrl = false;
        homeNode.view.hasCompletedFirstLoad = false;
        homeNode.view.showSkeleton();

        // Whichever comes first, the first paint or the 15 s timeout, sends the menu notification
        // and starts the background reload. The one-element array lets both lambdas share and flip
        // the flag, and the other path then does nothing.
        boolean[] fired = {false};
        final int targetDefaultIndex = defaultIndex;
        Runnable notifyAndKickOff = () -> {
            if (fired[0]) return;
            fired[0] = true;
            DaltaniaAppController.notifyMenuLoaded();
            // Reload the remaining screens in the background
            kickBackgroundPreload(targetDefaultIndex);
        };
        
        // 15-second ceiling so the loader never stays up if the first paint stalls.
        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
            if (!fired[0]) {
                fired[0] = true;
                DaltaniaAppController.notifyMenuLoaded();
                kickBackgroundPreload(targetDefaultIndex);
            }
        }, 15000);
        
        // Hook onto first paint
        homeNode.view.onFirstPaintOnce = notifyAndKickOff;

        // A forced fresh load, not a cached one, so the default tab reflects the new auth state.
        homeNode.view.forceFreshLoadUrl(homeNode.model.url);

        // 9. Reset the side menu so it fetches the fresh menu for the new auth state.
        if (sideMenuView != null && sideMenuView.getMenuUrl() != null && !sideMenuView.getMenuUrl().trim().isEmpty()) {
            // Only when a side menu with a non-blank URL exists. Its state is reset before a
            // forced reload of the menu.
            sideMenuView.resetForAuthChange();
            sideMenuView.loadMenu(true);
        }
    }

    /**
     * Force-reloads every tab except the given one, then every pooled standalone
     * screen, staggered by 300 ms each.
     *
     * @param exceptIndex tab to skip (already loading in the foreground).
     */
    private void kickBackgroundPreload(int exceptIndex) {
        // One shared counter staggers tabs first, then pooled screens. Example: four tabs with
        // index 0 skipped and two pooled screens run at 0, 300 and 600 ms, then 900 and 1200 ms.
        // When called after an auth reset the pool was cleared beforehand, so only screens pushed
        // since then are reloaded.
        android.os.Handler h = new android.os.Handler(android.os.Looper.getMainLooper());
        int delayMs = 0;
        for (int i = 0; i < tabScreens.size(); i++) {
            if (i == exceptIndex) continue;
            DaltaniaScreenNode node = tabScreens.get(i);
            h.postDelayed(() -> {
                node.view.forceFreshLoadUrl(node.model.url);
            }, delayMs * 300L);
            delayMs++;
        }
        for (DaltaniaScreenNode node : standaloneScreenPool.values()) {
            if (node.model == null) continue;
            h.postDelayed(() -> {
                node.view.forceFreshLoadUrl(node.model.url);
            }, delayMs * 300L);
            delayMs++;
        }
    }

    /**
     * Switch the active root. Preserves the outgoing stack when the bottom nav is
     * shown on subscreens; otherwise hides (or removes, if ephemeral) every standalone screen.
     */
    public void switchToRoot(String newRootId) {
        // Switching to the current root is a no-op. teardownAppLayout sets currentRootId to an
        // empty string so the first tab switch after a rebuild is never skipped.
        if (newRootId == null || newRootId.equals(currentRootId)) return;

        if (bottomNavShowOnSubscreen) {
            // Preserve the existing standalone stacks for this root, show new root's stack
            switchToRootPreserving(newRootId);
            return;
        }

        // Default: single-screen behavior — hide every standalone screen
        if (activity instanceof AppCompatActivity) {
            FragmentManager fm = ((AppCompatActivity) activity).getSupportFragmentManager();
            FragmentTransaction tx = fm.beginTransaction();
            // Ephemeral screens are destroyed entirely — they were one-off pushes
            // from a link and should not survive the root switch.
            // Configured screens are kept (hidden) in the FragmentManager.
            for (DaltaniaScreenNode node : activeScreenStack) {
                // Without show_on_subscreen the outgoing stack is not saved. Ephemeral screens are
                // destroyed, and configured ones stay hidden in the FragmentManager and the pool
                // so a later push can show them again.
                if (node.model != null && node.model.isEphemeral) {
                    tx.remove(node.view);
                } else {
                    tx.hide(node.view);
                    // Translation is reset so a screen shown again later does not keep the -30%
                    // offset it had while covered.
                    View v = node.view.getView();
                    if (v != null) v.setTranslationX(0);
                }
            }
            tx.commitAllowingStateLoss();
        }
        activeScreenStack.clear();

        if (standaloneContainer != null) standaloneContainer.setVisibility(View.GONE);
        if (standaloneBackdrop != null) standaloneBackdrop.setAlpha(0f);

        if (activeTabNode != null) {
            View tabView = activeTabNode.view.getView();
            if (tabView != null) tabView.setTranslationX(0);
        }

        currentRootId = newRootId;
    }

    /**
     * Switch root but PRESERVE standalone stacks for each root (for bottomNavigationOnSubscreen).
     */
    private void switchToRootPreserving(String newRootId) {
        if (!(activity instanceof AppCompatActivity)) {
            currentRootId = newRootId;
            return;
        }
        FragmentManager fm = ((AppCompatActivity) activity).getSupportFragmentManager();
        FragmentTransaction tx = fm.beginTransaction();

        // 1. Save CURRENT root's stack & hide them
        List<DaltaniaScreenNode> savedStack = new ArrayList<>();
        for (DaltaniaScreenNode node : activeScreenStack) {
            tx.hide(node.view);
            View v = node.view.getView();
            if (v != null) v.setTranslationX(0);
            savedStack.add(node);
        }
        // Leaving a root with no subscreens drops its entry, so returning to it later finds
        // nothing to restore.
        if (savedStack.isEmpty()) {
            rootSubscreenStacks.remove(currentRootId);
        } else {
            rootSubscreenStacks.put(currentRootId, savedStack);
        }
        activeScreenStack.clear();

        // 2. Load NEW root's stack & show them
        List<DaltaniaScreenNode> incomingStack = rootSubscreenStacks.remove(newRootId);
        if (incomingStack != null && !incomingStack.isEmpty()) {
            for (DaltaniaScreenNode node : incomingStack) {
                if (node.view.isAdded()) {
                    tx.show(node.view);
                } else {
                    // Re-add if it is no longer attached
                    String displayTag = "standalone_" + (node.model != null ? node.model.id : "");
                    // A saved fragment that was detached from the FragmentManager is attached
                    // again so the restored stack can be shown.
                    tx.add(standaloneContainerId, node.view, displayTag);
                }
                activeScreenStack.add(node);
            }
        }

        tx.commitAllowingStateLoss();

        // 3. Manage standalone container visibility & transforms
        if (standaloneContainer != null) {
            standaloneContainer.setVisibility(activeScreenStack.isEmpty() ? View.GONE : View.VISIBLE);
        }
        if (standaloneBackdrop != null) {
            // Recreates the state a push leaves behind: backdrop at 0.25 and the tab parked at
            // -30% of the width, -324 on a 1080px screen. Restored subscreens then look stacked
            // without animating.
            standaloneBackdrop.setAlpha(activeScreenStack.isEmpty() ? 0f : 0.25f);
        }

        // Apply proper offset to ACTIVE TAB root depending if we landed on a subscreen or raw tab
        if (activeTabNode != null) {
            View tabView = activeTabNode.view.getView();
            if (tabView != null) {
                if (activeScreenStack.isEmpty()) {
                    tabView.setTranslationX(0);
                } else {
                    int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
                    tabView.setTranslationX(-screenWidth * 0.3f);
                }
            }
        }
        currentRootId = newRootId;
    }

    // Inline progress bar

    /**
     * Update the inline progress bar in response to a WebView progress event.
     *  - hidden when progress == 0; visible for 1..98
     *  - snap to 100 then fade out on completion (99..100)
     *  - only the currently-presented screen owns the bar; covered WebViews
     *    that reload in the background do not animate the live UI.
     */
    public void updateInlineProgress(int value, DaltaniaScreenView source) {
        if (inlineProgressBar == null || source == null) return;

        // Determine which screen view is currently top-most (so a covered root
        // and its cached subscreens never make the visible surface progress).
        DaltaniaScreenView current;
        if (!activeScreenStack.isEmpty()) {
            current = activeScreenStack.get(activeScreenStack.size() - 1).view;
        } else if (activeTabNode != null) {
            current = activeTabNode.view;
        } else {
            return;
        }
        // Progress from any WebView that is not the top-most screen is ignored. Covered tabs and
        // hidden subscreens reloading in the background never move the visible bar.
        if (current != source) return;
        if (navContainer != null && navContainer.getVisibility() != View.VISIBLE) {
            inlineProgressBar.animate().cancel();
            inlineProgressBar.setAlpha(0f);
            inlineProgressBar.setProgress(0);
            inlineProgressBar.setVisibility(View.GONE);
            return;
        }
        // Keep it above any newly-attached tab/subscreen WebView.
        inlineProgressBar.bringToFront();

        if (value >= 99) {
            inlineProgressBar.setProgress(100);
            // At 99 or more the bar jumps to full and fades out over 250 ms after a 150 ms delay,
            // about 400 ms in total.
            inlineProgressBar.animate().alpha(0f).setStartDelay(150).setDuration(250)
                    .withEndAction(() -> {
                        // A fade that is cancelled does not run this action. The alpha check also
                        // leaves alone a bar that was made fully visible again by a newer load
                        // while fading.
                        if (inlineProgressBar == null || inlineProgressBar.getAlpha() != 0f) return;
                        inlineProgressBar.setProgress(0);
                        inlineProgressBar.setVisibility(View.GONE);
                    })
                    .start();
            return;
        }
        if (value > 0) {
            if (inlineProgressBar.getVisibility() != View.VISIBLE) {
                inlineProgressBar.setVisibility(View.VISIBLE);
            }
            if (inlineProgressBar.getAlpha() < 1f) {
                inlineProgressBar.animate().cancel();
                inlineProgressBar.setAlpha(1f);
            }
            inlineProgressBar.setProgress(value);
            return;
        }
        // Progress of 0 or below hides and resets the bar immediately.
        inlineProgressBar.animate().cancel();
        inlineProgressBar.setAlpha(0f);
        inlineProgressBar.setProgress(0);
        inlineProgressBar.setVisibility(View.GONE);
    }

    /**
     * Clear standalone stack for the current root.
     * Removes all standalone screens of the active stack and clears the list.
     */
    public void resetCurrentRoot() {
        // Removes every screen of the current stack, configured ones included, and drops the
        // root's saved stack. Pooled nodes remain and can be added again by a later push.
        if (!(activity instanceof AppCompatActivity)) return;
        rootSubscreenStacks.remove(currentRootId);
        FragmentManager fm = ((AppCompatActivity) activity).getSupportFragmentManager();
        FragmentTransaction tx = fm.beginTransaction();
        
        for (DaltaniaScreenNode node : activeScreenStack) {
            tx.remove(node.view);
        }
        
        tx.commitAllowingStateLoss();
        activeScreenStack.clear();

        if (standaloneContainer != null) standaloneContainer.setVisibility(View.GONE);
        if (standaloneBackdrop != null) standaloneBackdrop.setAlpha(0f);
        if (activeTabNode != null) {
            View tabView = activeTabNode.view.getView();
            if (tabView != null) tabView.setTranslationX(0);
        }
    }

    // ── Standalone / Subscreen ──

    public void pushStandaloneScreen(String url, JSONObject appScreenConfig) {
        pushStandaloneScreen(url, appScreenConfig, false);
    }

    public void pushStandaloneScreen(String url, JSONObject appScreenConfig, boolean isDeepLinkRoot) {
        if (!(activity instanceof AppCompatActivity)) return;
        // Deep-link roots skip the interstitial, so only in-app subscreen navigation can trigger
        // it.
        if (!isDeepLinkRoot) DaltaniaAdsService.getInstance().maybeShowInterstitial();

        // An empty id marks the screen as ephemeral. It gets a random id, is never put in
        // standaloneScreenPool, and every push therefore builds a new fragment that is removed,
        // not hidden, when it leaves.
        String id = appScreenConfig.optString("_id", appScreenConfig.optString("id", ""));
        boolean isEphemeral = id.isEmpty();
        if (isEphemeral) id = "ephemeral_" + UUID.randomUUID().toString();

        String targetRootId;
        if (isDeepLinkRoot) {
            targetRootId = (isEphemeral ? "ephroot_" : "configured_") + id;
            // Switching roots first moves the current stack away, so the new screen is the first
            // entry of a fresh stack. The target root id is built from the id after any random
            // ephemeral id has been assigned.
            switchToRoot(targetRootId);
        } else {
            targetRootId = currentRootId; // Normal subscreen navigation
        }

        DaltaniaScreenNode node;
        // Configured screens are reused from the pool by id, with the same fragment and WebView.
        // Only the URL is refreshed.
        if (isEphemeral || !standaloneScreenPool.containsKey(id)) {
            JSONObject globalConfig = DaltaniaAppController.globalConfig != null ? DaltaniaAppController.globalConfig : new JSONObject();
            
            DaltaniaScreenModel model = new DaltaniaScreenModel(
                id, url, false,
                DaltaniaConfigService.parseBool(appScreenConfig, "reload_on_click", true), // ← default true for standalone
                DaltaniaConfigService.parseBool(appScreenConfig, "always_reload", false),
                "standalone",
                DaltaniaConfigService.isScreenPullToRefresh(appScreenConfig, globalConfig),
                false,
                DaltaniaConfigService.getScreenBackgroundColor(appScreenConfig, globalConfig),
                false, false, // isRootScreen, preload
                DaltaniaConfigService.parseBool(appScreenConfig, "offline", true)
            );
            
            model.isEphemeral = isEphemeral;
            DaltaniaScreenController controller = new DaltaniaScreenController();
            DaltaniaScreenView view = new DaltaniaScreenView();
            view.swipeBackEnabled = true;  // Standalone screens support full-screen swipe-back pop
            node = new DaltaniaScreenNode(model, view, controller);
            view.setNode(node);
            if (!isEphemeral) standaloneScreenPool.put(id, node);
        } else {
            node = standaloneScreenPool.get(id);
            node.model.url = url; // update URL in case it changed
        }

        // Assign root
        node.model.isRoot = isDeepLinkRoot;
        node.model.rootId = targetRootId;

        // Show standalone container
        standaloneContainer.setVisibility(View.VISIBLE);

        // ── For bottomNavShowOnSubscreen: ensure nav receives touches (not blocked by container) ──
        if (bottomNavShowOnSubscreen && navContainer != null) {
            if (standaloneContainer.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams scLP = (FrameLayout.LayoutParams) standaloneContainer.getLayoutParams();
                // Set bottom margin to nav height so nav is NOT under the container
                int navH = navContainer.getHeight();
                // The layout listener only fires when the nav itself relays out. Setting the
                // margin here stops the container from covering the nav on the first push. It is
                // skipped while the nav has not been measured, when its height is still 0.
                if (navH > 0 && scLP.bottomMargin != navH) {
                    scLP.bottomMargin = navH;
                    standaloneContainer.setLayoutParams(scLP);
                }
            }
        }

        // Restore the selected-tab highlight while a subscreen is open.
        if (bottomNavView != null) {
            bottomNavView.resetSlideState();
        }

        FragmentManager fm = ((AppCompatActivity) activity).getSupportFragmentManager();
        FragmentTransaction tx = fm.beginTransaction();
        String fragTag = "standalone_" + id;
        // The tag is stable per id. A hidden configured screen is shown again rather than added a
        // second time. After resetCurrentRoot removes it, or when a rebuild made a new fragment for
        // the id, this node's own fragment is not added, so it is added.
        if (!node.view.isAdded()) {
            tx.add(standaloneContainerId, node.view, fragTag);
        } else {
            tx.show(node.view);
        }
        tx.commitAllowingStateLoss();

        // Run the slide animation after the fragment is attached
        DaltaniaScreenNode finalNode = node;
        // The commit above runs asynchronously, so the fragment's view may not exist yet. Posting
        // defers the slide until after the transaction has run, and a view that is still null
        // skips the animation.
        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
            View fragView = finalNode.view.getView();
            if (fragView == null) return;
            float screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
            float elevation = 8 * activity.getResources().getDisplayMetrics().density;
            fragView.setElevation(elevation);
            fragView.setTranslationX(screenWidth); // Start off-screen right
            ObjectAnimator anim = ObjectAnimator.ofFloat(fragView, "translationX", screenWidth, 0);
            anim.setDuration(300);
            anim.setInterpolator(new DecelerateInterpolator());
            anim.start();

            // Animate the screen BELOW (push pattern)
            View belowView = activeScreenStack.size() >= 2
                    ? activeScreenStack.get(activeScreenStack.size() - 2).view.getView()
                    : (activeTabNode != null ? activeTabNode.view.getView() : null);
            // By the time this posted block runs, the node has already been appended to
            // activeScreenStack further down. That makes index size-2 the screen just beneath it,
            // or the active tab when this is the only subscreen. Example: width 1080 slides the
            // screen beneath to -324.
            if (belowView != null) {
                ObjectAnimator belowAnim = ObjectAnimator.ofFloat(belowView, "translationX", 0, -screenWidth * 0.3f);
                belowAnim.setDuration(300);
                belowAnim.setInterpolator(new DecelerateInterpolator());
                belowAnim.start();
            }
            // Animate backdrop in
            if (standaloneBackdrop != null) {
                ObjectAnimator backdropAnim = ObjectAnimator.ofFloat(standaloneBackdrop, "alpha", standaloneBackdrop.getAlpha(), 0.25f);
                backdropAnim.setDuration(300);
                backdropAnim.start();
            }
        });

        // Re-pushing a screen already in the stack moves it to the top. The screens that were
        // above it stay in the list beneath it.
        if (!activeScreenStack.contains(node)) {
            activeScreenStack.add(node);
        } else {
            // Re-arranging stack to top if it was already somewhere in the stack
            activeScreenStack.remove(node);
            activeScreenStack.add(node);
        }

        // A pooled screen that already loaded keeps its content unless alwaysReload is set. An
        // ephemeral screen is always new, so it always loads.
        if (node.model.alwaysReload || !node.view.hasLoadedUrl) {
            // ── Prefetch-aware first-load gate ──────
            // Look up the prefetch state recorded when the prefetch was
            // launched. Grace window:
            //   completed         → 120ms
            //   inflight / queued → 1500ms
            //   none              → 0ms (load directly)
            // If the cache shows up inside the window, its HTML is loaded
            // directly (loadDataWithBaseURL); otherwise the URL is loaded
            // normally.
            String state = prefetchStateForUrl.remove(url);
            // Both hint maps are read-once per URL: the state is removed here even when the load
            // is served directly, so a stale hint never affects a later push.
            if (state == null) state = "none";
            // Consume any skipPoll marker unconditionally — it should never
            // carry over into a future navigation for the same URL.
            boolean markedSkip = skipPollUrls.remove(url);
            // The skip marker is consumed whether or not cached HTML is found. A later push of the
            // same URL then goes through the normal grace-window logic.
            if (markedSkip) {
                String html = DaltaniaPrefetchCache.getInstance().peek(url);
                if (html != null && node.view.webView != null) {
                    node.view.hasLoadedUrl = true;
                    // The URL is used as both base URL and history URL, so relative links resolve
                    // and history shows the real URL. hasLoadedUrl is set here because this path
                    // bypasses view.loadUrl; a later re-push will not reload unless alwaysReload
                    // is set.
                    node.view.webView.loadDataWithBaseURL(url, html, "text/html", "UTF-8", url);
                } else {
                    node.view.loadUrl(url);
                }
                return;
            }
            // deadlineMs is a duration here and becomes an absolute uptime below. Example:
            // "completed" gives polls at roughly 0, 40, 80 and 120 ms before falling back to a
            // network load. "inflight" allows about 38 polls.
            long deadlineMs = "completed".equals(state) ? 120
                            : ("inflight".equals(state) || "queued".equals(state)) ? 1500
                            : 0L;
            if (deadlineMs == 0L) {
                // No grace window: use the cache if it is already there, else load directly.
                String html = DaltaniaPrefetchCache.getInstance().peek(url);
                if (html != null && node.view.webView != null) {
                    node.view.hasLoadedUrl = true;
                    node.view.webView.loadDataWithBaseURL(url, html, "text/html", "UTF-8", url);
                } else {
                    node.view.loadUrl(url);
                }
                return;
            }
            // The uptime clock is used so wall-clock changes cannot stretch or cut the window.
            tryPrefetchCache(node, url, SystemClock.uptimeMillis() + deadlineMs);
        }
    }

    /**
     * Polls the prefetch cache every 40 ms on the main thread until HTML appears, the prefetch
     * reports an abort, or the absolute uptime deadline passes. Each exit does exactly one load.
     * If the cache hits but the WebView is still null, polling continues until the deadline and
     * then loads the URL normally.
     */
    private void tryPrefetchCache(final DaltaniaScreenNode targetNode, final String url, final long deadlineMs) {
        if (targetNode == null || targetNode.view == null) return;
        String html = DaltaniaPrefetchCache.getInstance().peek(url);
        if (html != null && targetNode.view.webView != null) {
            targetNode.view.hasLoadedUrl = true;
            targetNode.view.webView.loadDataWithBaseURL(url, html, "text/html", "UTF-8", url);
            return;
        }
        // ── Early-abort short-circuit ──────────────────────────────
        // If the prefetch for this URL was recently aborted, stop polling
        // and load the URL directly.
        if (DaltaniaPrefetchCache.getInstance().wasRecentlyAborted(url)) {
            targetNode.view.loadUrl(url);
            return;
        }
        if (SystemClock.uptimeMillis() >= deadlineMs) {
            targetNode.view.loadUrl(url);
            return;
        }
        android.os.Handler h = new android.os.Handler(android.os.Looper.getMainLooper());
        Runnable retry = new Runnable() {
            @Override public void run() {
                tryPrefetchCache(targetNode, url, deadlineMs);
            }
        };
        // Each retry re-enters this method with the same absolute deadline, so the total wait is
        // bounded by the window chosen in pushStandaloneScreen.
        h.postDelayed(retry, 40);
    }

    public void popStandaloneScreen() {
        popStandaloneScreen(false);
    }

    public void popStandaloneScreen(boolean quickDismiss) {
        if (activeScreenStack.isEmpty()) return;
        if (!(activity instanceof AppCompatActivity)) return;

        // Removed from the list before any animation starts, so a swipe, a second pop or a loop
        // calling pop always sees the new top. The loop in handleUrlRouting relies on this to
        // terminate.
        DaltaniaScreenNode node = activeScreenStack.remove(activeScreenStack.size() - 1);

        // Update rootId to the newly exposed underlying screen or reset to the current root
        if (!activeScreenStack.isEmpty()) {
            DaltaniaScreenNode newTop = activeScreenStack.get(activeScreenStack.size() - 1);
            // Restores the root id of the newly exposed screen. With nothing left it returns to
            // the active tab's root id.
            currentRootId = newTop.model != null ? newTop.model.rootId : "tab_" + activeTabIndex;
        } else {
            currentRootId = "tab_" + activeTabIndex;
        }

        View fragView = node.view.getView();

        Runnable finishPop = () -> {
            if (!(activity instanceof AppCompatActivity)) return;
            FragmentManager fm = ((AppCompatActivity) activity).getSupportFragmentManager();
            // Ephemeral screens are destroyed outright (remove).
            // Configured screens are kept in the FragmentManager
            // (hide) so they can be revealed again from the menu.
            if (node.model != null && node.model.isEphemeral) {
                fm.beginTransaction().remove(node.view).commitAllowingStateLoss();
            } else {
                // Hide via FragmentManager
                fm.beginTransaction().hide(node.view).commitAllowingStateLoss();
            }
            // Check if standalone stack is empty — hide container
            onStandalonePopped();
        };

        // quickDismiss is used after the swipe gesture has already slid the screen off. A second
        // slide would restart from 0 and flash the screen back.
        if (quickDismiss || fragView == null) {
            finishPop.run();
            return;
        }

        // Slide off to right
        ObjectAnimator anim = ObjectAnimator.ofFloat(fragView, "translationX", 0,
                activity.getResources().getDisplayMetrics().widthPixels);
        anim.setDuration(300);
        anim.addListener(new android.animation.AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(android.animation.Animator animation) {
                finishPop.run();
            }
        });
        anim.start();

        // Reveal the screen BELOW (push pattern: from left)
        View belowView = !activeScreenStack.isEmpty()
                ? activeScreenStack.get(activeScreenStack.size() - 1).view.getView()
                : (activeTabNode != null ? activeTabNode.view.getView() : null);
        if (belowView != null) {
            // Starts from the current offset, which may be mid-swipe, rather than from the -30%
            // parked position.
            ObjectAnimator belowAnim = ObjectAnimator.ofFloat(belowView, "translationX", belowView.getTranslationX(), 0);
            belowAnim.setDuration(300);
            belowAnim.setInterpolator(new DecelerateInterpolator());
            belowAnim.start();
        }
        // Fade backdrop out (only if stack will be empty after pop)
        if (standaloneBackdrop != null && activeScreenStack.isEmpty()) {
            // The backdrop only fades when this pop empties the stack. Otherwise the screen
            // beneath is itself a subscreen and keeps the dimmed backdrop.
            ObjectAnimator backdropAnim = ObjectAnimator.ofFloat(standaloneBackdrop, "alpha", standaloneBackdrop.getAlpha(), 0f);
            backdropAnim.setDuration(300);
            backdropAnim.start();
        }
    }

    public void popToRoot() {
        if (activeScreenStack.isEmpty()) return;
        if (!(activity instanceof AppCompatActivity)) return;
        FragmentManager fm = ((AppCompatActivity) activity).getSupportFragmentManager();
        // Only the top screen is animated off. Every screen beneath it is removed or hidden
        // immediately in one transaction, because the slide hides them anyway.
        DaltaniaScreenNode node = activeScreenStack.remove(activeScreenStack.size() - 1);

        // Pop all stacked screens at once
        if (!activeScreenStack.isEmpty()) {
            FragmentTransaction tx = fm.beginTransaction();
            for (DaltaniaScreenNode s : activeScreenStack) {
                // Ephemeral subscreens are discarded, permanent ones hidden
                if (s.model != null && s.model.isEphemeral) {
                    tx.remove(s.view);
                } else {
                    tx.hide(s.view);
                }
            }
            tx.commitAllowingStateLoss();
            activeScreenStack.clear();
        }

        // Root ID resets to tab root fallback
        currentRootId = "tab_" + activeTabIndex;

        // Destroy ephemeral screens so their WebViews don't linger in the
        // FragmentManager. Permanent (configured) subscreens are hidden.
        boolean wasEphemeral = node.model != null && node.model.isEphemeral;
        Runnable cleanup = () -> {
            FragmentTransaction tx = fm.beginTransaction();
            if (wasEphemeral) {
                tx.remove(node.view);
            } else {
                tx.hide(node.view);
            }
            tx.commitAllowingStateLoss();
            onStandalonePopped();
        };

        // Animate to right
        View fragView = node.view.getView();
        if (fragView == null) {
            cleanup.run();
            return;
        }
        float screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        // Animates from the current translation, so popToRoot during a partial swipe continues
        // from where the finger left it.
        ObjectAnimator anim = ObjectAnimator.ofFloat(fragView, "translationX", fragView.getTranslationX(), screenWidth);
        anim.setDuration(300);
        anim.addListener(new android.animation.AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(android.animation.Animator animation) {
                cleanup.run();
            }
        });
        anim.start();
        // Reveal the active tab (push pattern: from left)
        if (activeTabNode != null) {
            View tabView = activeTabNode.view.getView();
            if (tabView != null) {
                ObjectAnimator tabAnim = ObjectAnimator.ofFloat(tabView, "translationX", tabView.getTranslationX(), 0);
                tabAnim.setDuration(300);
                tabAnim.setInterpolator(new DecelerateInterpolator());
                tabAnim.start();
            }
        }
        // Fade backdrop out
        if (standaloneBackdrop != null) {
            ObjectAnimator backdropAnim = ObjectAnimator.ofFloat(standaloneBackdrop, "alpha", standaloneBackdrop.getAlpha(), 0f);
            backdropAnim.setDuration(300);
            backdropAnim.start();
        }
    }

    /**
     * Runs after each pop's fragment transaction. It only restores the root state once the last
     * subscreen is gone, and does nothing while subscreens remain.
     */
    private void onStandalonePopped() {
        if (activeScreenStack.isEmpty()) {
            standaloneContainer.setVisibility(View.GONE);
            // Clear backdrop
            if (standaloneBackdrop != null) standaloneBackdrop.setAlpha(0f);
            // Restore bottom navigation (show it again)
            if (navContainer != null && bottomNavEnabled) {
                navContainer.setVisibility(View.VISIBLE);
            }
            // Restore active tab highlight after all screens popped
            if (bottomNavView != null) bottomNavView.resetSlideState();
            if (activeTabNode != null) {
                View tabView = activeTabNode.view.getView();
                if (tabView != null) tabView.setTranslationX(0);
            }
        }
    }

    // URL Helpers
    public boolean isDownloadableFileUrl(String url) {
        if (url == null || url.isEmpty()) return false;
        String path;
        try {
            // Only the path is examined, so query strings do not affect the result. For example,
            // "/docs/report.PDF?x=1" yields "pdf".
            path = Uri.parse(url).getPath();
        } catch (Exception e) {
            return false;
        }
        if (path == null || path.isEmpty()) return false;
        int lastDot = path.lastIndexOf('.');
        int lastSlash = path.lastIndexOf('/');
        // A dot before the last slash belongs to a directory name. For example, "/v1.2/report" has
        // no extension and returns false.
        if (lastDot <= lastSlash) return false;
        // Locale.US keeps the lower-casing independent of the device locale.
        String ext = path.substring(lastDot + 1).toLowerCase(java.util.Locale.US);
        switch (ext) {
            case "pdf":
            case "doc": case "docx": case "xls": case "xlsx":
            case "ppt": case "pptx": case "csv": case "rtf":
            case "odt": case "ods": case "odp":
            case "zip": case "rar": case "7z": case "tar": case "gz": case "bz2":
            case "png": case "jpg": case "jpeg": case "gif": case "webp":
            case "svg": case "heic": case "heif": case "bmp": case "tiff":
            case "mp3": case "wav": case "m4a": case "aac":
            case "ogg": case "wma": case "flac":
            case "mp4": case "mov": case "avi": case "m4v": case "webm": case "mkv":
            case "ogv":
            case "apk":
            case "exe": case "dmg": case "iso":
            case "msi": case "deb": case "rpm":
                return true;
            default:
                return false;
        }
    }

    public boolean isExternalUrl(String url) {
        if (url == null) return false;
        // Scheme checks are case-sensitive. A URL whose scheme is not in lower case falls through
        // to the final external case.
        if (url.startsWith("mailto:") || url.startsWith("tel:") || url.startsWith("sms:")) {
            return true;
        }
        if (url.startsWith("http://") || url.startsWith("https://")) {
            // Without tabs there is no app host to compare against, so http(s) URLs are treated as
            // internal.
            if (tabScreens == null || tabScreens.isEmpty()) return false;
            try {
                Uri parsed = Uri.parse(url);
                String targetHost = parsed.getHost();
                // The first tab's URL host defines the app's own domain.
                Uri appUri = Uri.parse(tabScreens.get(0).model.url);
                String appHost = appUri.getHost();
                if (targetHost == null || appHost == null) return false;
                targetHost = targetHost.toLowerCase();
                appHost = appHost.toLowerCase();
                // External unless target host matches or is subdomain of app host (or vice versa)
                if (!isSameOrSubdomain(targetHost, appHost) && !isSameOrSubdomain(appHost, targetHost)) return true;
            } catch (Exception ignored) {}
            // A missing host or a parse failure counts as internal.
            return false;
        }
        // Non-http final case (e.g. intent://, app://) -> external
        return true;
    }

    private static boolean isSameOrSubdomain(String host, String parent) {
        if (host.isEmpty() || parent.isEmpty()) return false;
        // The leading dot means that for parent a.b only a.b itself or hosts ending in ".a.b"
        // match, so xa.b does not.
        return host.equals(parent) || host.endsWith("." + parent);
    }

    public void openInAppBrowser(String url) {
        if (activity == null || activity.isDestroyed()) return;

        // Single-instance: reuse an existing browser instead of opening a new one
        if (inAppBrowser != null) {
            // Only one browser overlay exists at a time. A second link reloads and raises it
            // instead of stacking another.
            inAppBrowser.loadUrl(url);
            inAppBrowser.setVisibility(View.VISIBLE);
            inAppBrowser.bringToFront();
            return;
        }

        DaltaniaInAppBrowserView browser = new DaltaniaInAppBrowserView(activity);
        browser.setOnClose(() -> {
            if (inAppBrowser != null) {
                // Slides down by the screen height over 250 ms, then destroys the view and clears
                // the field so the next link builds a new browser.
                ObjectAnimator anim = ObjectAnimator.ofFloat(inAppBrowser, "translationY", 0,
                        activity.getResources().getDisplayMetrics().heightPixels);
                anim.setDuration(250);
                anim.addListener(new android.animation.AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(android.animation.Animator animation) {
                        if (inAppBrowser != null) {
                            inAppBrowser.destroy();
                            ((ViewGroup) inAppBrowser.getParent()).removeView(inAppBrowser);
                            inAppBrowser = null;
                        }
                    }
                });
                anim.start();
            }
        });

        // Falls back to the activity's content view when the layout has not been bootstrapped.
        ViewGroup parent = globalRootFrame != null ? globalRootFrame : activity.findViewById(android.R.id.content);
        parent.addView(browser, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Slide up animation
        float screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
        // Positioned off-screen before the first draw so the overlay never flashes in place before
        // sliding up.
        browser.setTranslationY(screenHeight);
        ObjectAnimator anim = ObjectAnimator.ofFloat(browser, "translationY", screenHeight, 0);
        anim.setDuration(300);
        anim.start();

        browser.loadUrl(url);
        inAppBrowser = browser;
    }

    /** 2-param overload — delegates to the 3-param version with isDeepLinkRoot = false. */
    public boolean handleUrlRouting(String url, DaltaniaScreenView sourceView) {
        return handleUrlRouting(url, sourceView, false);
    }

    /**
     * Route a URL:
     * 1. Downloadable file → download confirmation
     * 2. External URL → in-app browser (http/https) or system handler (other schemes)
     * 3. Matches a tab URL → switch to that tab
     * 4. Matches a configured screen → push it as a standalone subscreen
     * 5. Otherwise → push an unconfigured standalone subscreen
     */
    public boolean handleUrlRouting(String url, DaltaniaScreenView sourceView, boolean isDeepLinkRoot) {
        // Returns false only when there are no tabs yet or the URL is null, leaving the URL to the
        // caller. Every other URL is consumed.
        if (tabScreens == null || tabScreens.isEmpty() || url == null) return false;

        // Layer 1: Downloadable files
        if (isDownloadableFileUrl(url)) {
            // The download confirmation is posted to the UI thread, and routing reports the URL as
            // handled at once.
            activity.runOnUiThread(() -> DaltaniaDownloadService.confirmAndDownload(activity, url, ""));
            return true;
        }

        // Layer 2: External URLs
        if (isExternalUrl(url)) {
            // Regular http(s) external domains open in the in-app overlay;
            // other schemes (mailto:/tel:/sms: etc.) open externally.
            if (url.startsWith("http://") || url.startsWith("https://")) {
                activity.runOnUiThread(() -> openInAppBrowser(url));
            } else {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // Non-http schemes such as mailto:, tel: and sms: go to the system. When no
                    // app can handle one, the failure is only logged.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                } catch (Exception e) {
                    android.util.Log.w("DaltaniaRouter", "Failed to open URL: " + e.getMessage());
                }
            }
            return true;
        }

        // Strip off query params and hash fragments for clean comparison
        String baseUrlToMatch = url.split("\\?")[0].split("#")[0].replaceAll("/$", "");

        // Layer 3: Check if it matches a tab URL.
        int tabMatch = -1;
        // Matching ignores query, fragment and one trailing slash. For example, "/shop/?a=1#top"
        // and "/shop" compare equal.
        for (int i = 0; i < tabScreens.size(); i++) {
            String tabUrl = tabScreens.get(i).model.url;
            String tabBaseUrl = tabUrl.split("\\?")[0].split("#")[0].replaceAll("/$", "");
            if (tabBaseUrl.equals(baseUrlToMatch)) {
                tabMatch = i;
                break;
            }
        }

        // Tab match → clear the standalone stack and switch to that tab
        if (tabMatch != -1) {
            boolean hadStandaloneSubscreens = activeScreenStack != null && !activeScreenStack.isEmpty();

            // Pass `url` as the target only if it differs from the tab's base URL.
            String originalTabUrl = tabScreens.get(tabMatch).model.url;
            String tabBaseUrl = originalTabUrl.split("\\?")[0].split("#")[0].replaceAll("/$", "");
            // The target is null when the URL equals the tab URL apart from a trailing slash, so
            // the tab is shown as is. A URL carrying a query or fragment is still passed and
            // loaded into the tab.
            String targetUrl = url.replaceAll("/$", "");
            String urlToLoad = targetUrl.equals(tabBaseUrl) ? null : url;
            
            // Pop everything so standalone screens vanish
            while (activeScreenStack != null && !activeScreenStack.isEmpty()) {
                // Each animated pop removes its screen from the list synchronously, so this loop
                // empties the stack at once while the slide-outs run together.
                popStandaloneScreen();
            }

            // Navigate if the tab changes, or if subscreens were open on the same tab.
            if (tabMatch != activeTabIndex || hadStandaloneSubscreens) {
                // Tapping a link to the tab that is already showing, with no subscreens open, does
                // nothing but still counts as handled.
                navigateToTab(tabMatch, urlToLoad);
            }
            return true;
        }

        // Layer 4: NOT a tab. Search the configured screens list to match the URL base.
        JSONArray appScreens = DaltaniaAppController.globalConfig != null
                ? DaltaniaAppController.globalConfig.optJSONArray("screens")
                : null;

        // Configured screens are looked up under "screens" in the global config, and the first
        // base-URL match is pushed.
        if (appScreens != null) {
            for (int i = 0; i < appScreens.length(); i++) {
                JSONObject appScreenConfig = appScreens.optJSONObject(i);
                if (appScreenConfig == null) continue;

                String screenUrl = appScreenConfig.optString("url", "");
                String screenBaseUrl = screenUrl.split("\\?")[0].split("#")[0].replaceAll("/$", "");

                // Matches a configured URL: push it
                if (screenBaseUrl.equals(baseUrlToMatch)) {
                    pushStandaloneScreen(url, appScreenConfig, isDeepLinkRoot);
                    return true;
                }
            }
        }

        // Layer 5: Not a tab, not a configured screen — push an unconfigured standalone subscreen
        pushStandaloneScreen(url, new JSONObject(), isDeepLinkRoot);
        return true;
    }

    // ── Side Menu ──

    public void openSideMenu() {
        if (sideMenuView == null || sideMenuView.isOpen()) return;
        // Push content container
        float distance = "right".equals(sideMenuView.getPosition())
                ? -sideMenuView.getDrawerWidthPx()
                : sideMenuView.getDrawerWidthPx();
        // Content moves by the drawer width, to the left for a right-side drawer. It moves back
        // through the close listener set in bootstrap.
        animateAppContent(distance, sideMenuView.getAnimationMs());
        sideMenuView.open();
    }

    public void closeSideMenu() {
        if (sideMenuView == null || !sideMenuView.isOpen()) return;
        sideMenuView.close();
    }

    private void animateAppContent(float translationX, int duration) {
        if (appContainer != null) {
            // Animates from the current translation, so a drag already in progress continues from
            // where it is.
            ObjectAnimator anim = ObjectAnimator.ofFloat(appContainer, "translationX", translationX).setDuration(duration);
            anim.setInterpolator(new DecelerateInterpolator());
            anim.start();
        }
    }

    /**
     * Set up edge-swipe gesture on the global root frame for opening the side menu.
     */
    private void setupSideMenuSwipe() {
        // The root frame's edge swipe is only wired when the menu allows swiping and the root
        // frame is the intercept layout created in bootstrap.
        if (sideMenuView == null || !sideMenuView.isSwipeEnabled()) return;
        // Only attach if we're using the DaltaniaSwipeInterceptLayout
        if (!(globalRootFrame instanceof DaltaniaSwipeInterceptLayout)) return;

        boolean isLeft = "left".equals(sideMenuView.getPosition());
        DaltaniaSwipeInterceptLayout swipeLayout = (DaltaniaSwipeInterceptLayout) globalRootFrame;

        // Tighter edge band for menu drag so it doesn't fight webview scrolling.
        swipeLayout.setEdgeFraction(0.05f);
        swipeLayout.setEdgeSide(!isLeft);
        // Only intercept while no standalone screen is open.
        swipeLayout.setInterceptGuard(() -> activeScreenStack.isEmpty());
        swipeLayout.setSwipeListener(event -> {
            if (sideMenuView == null || sideMenuView.isOpen()) return false;
            int drawerW = sideMenuView.getDrawerWidthPx();

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_MOVE: {
                    float distFromEdge = isLeft
                            ? Math.max(0, event.getX())
                            : Math.max(0, globalRootFrame.getWidth() - event.getX());
                    // Measured from the drawer's own edge and capped at the drawer width, so
                    // content follows the finger 1:1 but never beyond the open position.
                    float progress = Math.min(distFromEdge, drawerW);

                    // Begin the interactive drag if needed, then update progress
                    if (!sideMenuView.isInteractiveDragging()) {
                        sideMenuView.beginInteractiveOpen();
                    }
                    sideMenuView.setInteractiveProgress(drawerW > 0 ? progress / drawerW : 0f);

                    // Sync underlying native content layout
                    if (appContainer != null) {
                        float direction = isLeft ? 1f : -1f;
                        appContainer.setTranslationX(direction * progress);
                    }
                    return true;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    float distFromEdge = isLeft
                            ? Math.max(0, event.getX())
                            : Math.max(0, globalRootFrame.getWidth() - event.getX());
                    float progress = Math.min(distFromEdge, drawerW);
                    // Opens when released past 40% of the drawer width. For example, with an 840px
                    // drawer a release at 400px (0.48) opens it.
                    boolean shouldOpen = (drawerW > 0 ? progress / drawerW : 0f) > 0.4f;

                    // FINISH the interactive drag, committing to open/closed
                    sideMenuView.commitInteractiveOpen(shouldOpen);

                    // Settle appContainer to destination
                    if (appContainer != null) {
                        float direction = isLeft ? 1f : -1f;
                        // Content settles at the full drawer width when opening and at 0
                        // otherwise, timed like the drawer's own animation.
                        float target = shouldOpen ? direction * drawerW : 0;
                        ObjectAnimator.ofFloat(appContainer, "translationX", target)
                                .setDuration(sideMenuView.getAnimationMs()).start();
                    }
                    return true;
                }
            }
            return false;
        });
    }
}
