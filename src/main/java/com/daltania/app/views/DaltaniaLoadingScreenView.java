package com.daltania.app.views;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.daltania.app.models.DaltaniaI18n;
import com.daltania.app.services.DaltaniaConfigService;
import com.daltania.app.services.DaltaniaRemoteConfigService;

import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Programmatic full-screen loading overlay shown on top of an activity's content.
 *
 * Tagged so {@link #hide(android.view.ViewGroup)} can find and remove an
 * existing overlay before re-showing one.
 */
public class DaltaniaLoadingScreenView {

    /**
     * Tag that hide() and the fade helpers use to find the overlay, so each container holds at
     * most one overlay created by show().
     */
    private static final String LOADING_VIEW_TAG  = "DALTANIA_LOADING_VIEW";
    /**
     * Null means "not read yet". An empty string means it was read and there is nothing to show.
     */
    private static String cachedFooterText = null;
    private static final String FOOTER_TEXT_KEY   = "daltania.splash_footer_text";
    private static final String PREF_NAME         = "DaltaniaPrefs";
    /**
     * Filled on the first read of the config asset. It is bypassed while overrideBgHex is set.
     */
    private static Integer cachedSplashBgColor = null;

    /** Screen-level bg override. */
    public static String overrideBgHex = null;
    /** Logo URL override. */
    public static String overrideLogoURL = null;
    /** Cached Bitmap for overrideLogoURL — invalidated when URL changes. */
    private static Bitmap overrideLogoCache = null;
    private static String overrideLogoLastURL = null;

    /** Set overrides for screen-level bg and logo. Pass null to clear. */
    public static void setOverrides(String bgHex, String logoURL) {
        // Empty strings become null, so later code only ever tests for null.
        overrideBgHex = (bgHex != null && !bgHex.isEmpty()) ? bgHex : null;
        overrideLogoURL = (logoURL != null && !logoURL.isEmpty()) ? logoURL : null;
        // Invalidate cached logo when URL changes
        if (!( overrideLogoLastURL == null ? overrideLogoURL == null
                : overrideLogoLastURL.equals(overrideLogoURL) )) {
            // The bitmap is dropped only when the URL actually differs from the last one. Passing
            // the same URL again keeps the fetched logo.
            overrideLogoCache = null;
            overrideLogoLastURL = overrideLogoURL;
        }
    }

    /** Clear all screen-level overrides. */
    public static void clearOverrides() {
        overrideBgHex = null;
        overrideLogoURL = null;
        overrideLogoCache = null;
        overrideLogoLastURL = null;
    }

    /**
     * Set footer text shown at the bottom of the loading screen
     * and persist it to SharedPreferences.
     */
    public static void setFooterText(android.content.Context context, String text) {
        // Null is stored as "" so the memory value counts as loaded and resolveFooterText never
        // falls back to stale prefs.
        cachedFooterText = (text != null) ? text : "";
        if (context != null) {
            // apply() writes asynchronously. The in-memory value is what this process reads from
            // now on.
            context.getSharedPreferences(PREF_NAME, android.content.Context.MODE_PRIVATE)
                .edit()
                .putString(FOOTER_TEXT_KEY, cachedFooterText)
                .apply();
        }
    }

    /** Read cached footer text from memory → SharedPreferences → empty. */
    private static String resolveFooterText(android.content.Context context) {
        if (cachedFooterText != null) return cachedFooterText;
        if (context != null) {
            // After this assignment the cache is non-null, so prefs are read at most once per
            // process, and only when a context was given.
            cachedFooterText = context.getSharedPreferences(PREF_NAME, android.content.Context.MODE_PRIVATE)
                .getString(FOOTER_TEXT_KEY, "");
        }
        return (cachedFooterText != null) ? cachedFooterText : "";
    }

    /**
     * Show the loading overlay with an optional progress bar + status text on a solid
     * splash-coloured background. Icon comes from the app's launcher icon
     * (or from {@link #overrideLogoURL} when set).
     *
     * @param activity         the activity to attach the overlay to
     * @param container        the parent {@link ViewGroup} to attach to (typically the activity's content view)
     * @param statusText       status text shown below the progress bar/icon
     * @param showProgress     when true, show an animated progress bar; when false, show a “Try Again” button
     * @param onRetry          optional callback fired when the retry button is tapped (only used when !showProgress)
     */
    public static void show(Activity activity, ViewGroup container, String statusText,
                             boolean showProgress, Runnable onRetry) {
        // A destroyed activity or missing container adds nothing and leaves any existing overlay
        // in place.
        if (activity == null || activity.isDestroyed() || container == null) return;

        // Removing the previous overlay first keeps repeated show() calls from stacking overlays.
        hide(container);

        int bgColor = readSplashBgColor(activity);
        FrameLayout root = new FrameLayout(activity);
        root.setTag(LOADING_VIEW_TAG);
        root.setBackgroundColor(bgColor);
        root.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // A high Z keeps the overlay drawn above sibling content that has a lower Z or elevation.
        root.setZ(9999f);

        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams columnParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        columnParams.gravity = Gravity.CENTER;
        column.setLayoutParams(columnParams);
        root.addView(column);

        // Children are added in display order: icon, 32dp gap, progress track, status text, retry
        // button.
        column.addView(buildIconView(activity));

        // 32dp gap between icon and progress/status
        View gap = new View(activity);
        gap.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(activity, 32)));
        column.addView(gap);

        if (showProgress) {
            // Indeterminate progress bar — centered horizontally
            int trackColor = DaltaniaConfigService.adaptiveTrackColor(bgColor);
            int pillColor = DaltaniaConfigService.adaptivePillColor(bgColor);

            int trackWidth = dpToPx(activity, 100);
            int trackHeight = dpToPx(activity, 6);

            FrameLayout track = new FrameLayout(activity);
            LinearLayout.LayoutParams trackParams =
                new LinearLayout.LayoutParams(trackWidth, trackHeight);
            trackParams.gravity = Gravity.CENTER_HORIZONTAL;
            track.setLayoutParams(trackParams);

            GradientDrawable trackDrawable = new GradientDrawable();
            trackDrawable.setColor(trackColor);
            trackDrawable.setCornerRadius(dpToPx(activity, 3));
            track.setBackground(trackDrawable);
            // Clipping to the rounded track keeps the square-ended pill inside the track's 3dp
            // corners.
            track.setClipToOutline(true);

            int pillWidth = dpToPx(activity, 30);
            View pill = new View(activity);
            FrameLayout.LayoutParams pillParams =
                new FrameLayout.LayoutParams(pillWidth, FrameLayout.LayoutParams.MATCH_PARENT);
            pillParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            pill.setLayoutParams(pillParams);

            GradientDrawable pillDrawable = new GradientDrawable();
            pillDrawable.setColor(pillColor);
            pillDrawable.setCornerRadius(dpToPx(activity, 3));
            pill.setBackground(pillDrawable);

            track.addView(pill);
            column.addView(track);

            // Loop animation: slide pill back and forth across the track
            ObjectAnimator anim = ObjectAnimator.ofFloat(pill, "translationX",
                0, trackWidth - pillWidth);
            // The pill travels trackWidth - pillWidth (70dp), so its right edge stops at the track
            // end. With REVERSE each pass takes 750ms, so a full back-and-forth takes 1.5s.
            anim.setDuration(750);
            anim.setRepeatMode(ValueAnimator.REVERSE);
            anim.setRepeatCount(ValueAnimator.INFINITE);
            anim.setInterpolator(new AccelerateDecelerateInterpolator());
            anim.start();
        }

        // Null, empty or whitespace-only status text adds no label.
        if (statusText != null && !statusText.trim().isEmpty()) {
            int color = adaptiveTextColor(bgColor);
            TextView label = new TextView(activity);
            label.setText(statusText);
            label.setTextColor(color);
            label.setTextSize(16);
            label.setTypeface(null, Typeface.BOLD);
            label.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            labelParams.topMargin = dpToPx(activity, 16);
            labelParams.gravity = Gravity.CENTER_HORIZONTAL;
            label.setLayoutParams(labelParams);
            column.addView(label);
        }

        // The retry button appears only in the no-progress state. With a null onRetry the tap does
        // nothing.
        if (!showProgress) {
            Button tryAgain = new Button(activity);
            tryAgain.setText(DaltaniaI18n.get("TRY_AGAIN"));
            tryAgain.setBackgroundColor(DaltaniaConfigService.adaptivePillColor(bgColor));
            tryAgain.setTextColor(Color.WHITE);
            tryAgain.setPadding(dpToPx(activity, 24), dpToPx(activity, 10),
                dpToPx(activity, 24), dpToPx(activity, 10));
            LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            btnParams.topMargin = dpToPx(activity, 16);
            btnParams.gravity = Gravity.CENTER_HORIZONTAL;
            tryAgain.setLayoutParams(btnParams);
            tryAgain.setOnClickListener(v -> {
                if (onRetry != null) onRetry.run();
            });
            column.addView(tryAgain);
        }

        // Footer text at the bottom
        String footer = resolveFooterText(activity).trim();
        if (!footer.isEmpty()) {
            // Keeps the RGB of the adaptive text colour and replaces the alpha with 0xB2 (178/255,
            // about 70%). For example 0xFF374151 becomes 0xB2374151.
            int footerColor = (adaptiveTextColor(bgColor) & 0x00FFFFFF) | 0xB2000000;
            TextView footerView = new TextView(activity);
            footerView.setText(footer);
            footerView.setTextColor(footerColor);
            footerView.setTextSize(12);
            footerView.setGravity(Gravity.CENTER);
            footerView.setMaxLines(1);
            footerView.setEllipsize(TextUtils.TruncateAt.END);
            // Added to root rather than the centred column, so it stays pinned to the bottom
            // whatever the column holds.
            FrameLayout.LayoutParams footerParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            footerParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            footerParams.bottomMargin = dpToPx(activity, 24);
            footerParams.leftMargin = dpToPx(activity, 24);
            footerParams.rightMargin = dpToPx(activity, 24);
            footerView.setLayoutParams(footerParams);
            root.addView(footerView);
        }

        // Attached only after the whole tree is built.
        container.addView(root);
    }

    /** Remove the loading overlay from the given container if present. */
    public static void hide(ViewGroup container) {
        if (container == null) return;
        // findViewWithTag also matches descendants. removeView here relies on the overlay being a
        // direct child, as show() adds it.
        View existing = container.findViewWithTag(LOADING_VIEW_TAG);
        if (existing != null) container.removeView(existing);
    }

    // ─── Fade-in ───

    /**
     * Show the loading screen with a progress bar and fade it in.
     */
    public static void showWithFadeIn(Activity activity, ViewGroup container, long fadeDurationMs) {
        // Empty status text, so only the icon and progress bar are shown.
        show(activity, container, "", true, null);
        if (container == null) return;
        View view = container.findViewWithTag(LOADING_VIEW_TAG);
        if (view != null) {
            // Alpha is zeroed in the same main-thread pass as the attach, before the first draw,
            // so the overlay never flashes at full opacity.
            view.setAlpha(0f);
            view.animate()
                .alpha(1f)
                .setDuration(fadeDurationMs)
                .setInterpolator(new DecelerateInterpolator())
                .start();
        }
    }

    // ─── Fade-out dismissal ───

    /**
     * Fade out and dismiss the loading overlay. If no overlay exists, onEnd fires immediately.
     * @param container the parent ViewGroup
     * @param durationMs animation duration in ms
     * @param onEnd callback fired after the view is removed (or immediately if no overlay)
     */
    public static void fadeOutAndHide(ViewGroup container, long durationMs, Runnable onEnd) {
        // With a null container, onEnd is never called.
        if (container == null) return;
        View view = container.findViewWithTag(LOADING_VIEW_TAG);
        if (view != null) {
            view.animate()
                .alpha(0f)
                .setDuration(durationMs)
                .setInterpolator(new AccelerateInterpolator())
                .withEndAction(() -> {
                    // The parent is checked at the end because the overlay may already have been
                    // detached, for example by hide() or a new show().
                    if (view.getParent() instanceof ViewGroup) {
                        ((ViewGroup) view.getParent()).removeView(view);
                    }
                    if (onEnd != null) onEnd.run();
                })
                .start();
        } else {
            if (onEnd != null) onEnd.run();
        }
    }

    // ─── Helpers ───

    public static int readSplashBgColor(Activity activity) {
        // Screen-level override takes priority
        if (overrideBgHex != null) return DaltaniaConfigService.parseColorSafe(overrideBgHex, "#ffffff");
        // The cached value includes the white default used when the asset is missing or malformed,
        // so the asset is read at most once.
        if (cachedSplashBgColor != null) return cachedSplashBgColor;
        int color = Color.WHITE;
        try {
            String raw = DaltaniaRemoteConfigService.loadJSONFromAsset(activity, "capacitor.config.json");
            org.json.JSONObject json = new org.json.JSONObject(raw);
            org.json.JSONObject plugins = json.optJSONObject("plugins");
            if (plugins != null) {
                org.json.JSONObject splash = plugins.optJSONObject("SplashScreen");
                if (splash != null) {
                    String hex = splash.optString("backgroundColor", "");
                    if (!hex.isEmpty()) color = DaltaniaConfigService.parseColorSafe(hex, "#ffffff");
                }
            }
        } catch (Exception ignored) {}
        // Any parse or read failure leaves the colour at white.
        cachedSplashBgColor = color;
        return color;
    }

    /**
     * A 120dp icon: the override logo when set, otherwise the launcher icon. Both get 28dp rounded
     * corners.
     */
    private static ImageView buildIconView(Activity activity) {
        ImageView icon = new ImageView(activity);
        int sizePx = dpToPx(activity, 120);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(sizePx, sizePx);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        icon.setLayoutParams(lp);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // Try the override logo URL first, fall back to launcher icon
        if (overrideLogoURL != null) {
            // If we already fetched this logo, use the cached bitmap
            if (overrideLogoCache != null) {
                icon.setImageBitmap(overrideLogoCache);
            } else {
                // Fetch logo in background thread, populate when ready
                final String logoUrl = overrideLogoURL;
                // The network fetch runs off the main thread. The ImageView is returned empty and
                // filled in later on the UI thread.
                new Thread(() -> {
                    try {
                        java.net.URL url = new java.net.URL(logoUrl);
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        // Connect and read each time out after 8s, and a failure leaves the icon
                        // blank.
                        conn.setConnectTimeout(8000);
                        conn.setReadTimeout(8000);
                        Bitmap bitmap;
                        try (InputStream is = conn.getInputStream()) {
                            bitmap = BitmapFactory.decodeStream(is);
                        }
                        if (bitmap != null) {
                            // Later show() calls with the same URL reuse this bitmap without
                            // another fetch. A logo that setOverrides has since replaced is not
                            // cached.
                            if (logoUrl.equals(overrideLogoLastURL)) overrideLogoCache = bitmap;
                            activity.runOnUiThread(() -> icon.setImageBitmap(bitmap));
                        }
                    } catch (Exception ignored) {}
                }).start();
            }
            // Round corners (28dp radius)
            icon.setClipToOutline(true);
            icon.setOutlineProvider(new android.view.ViewOutlineProvider() {
                @Override
                public void getOutline(View view, android.graphics.Outline outline) {
                    // The radius is computed from the view's current size at outline time, so it
                    // follows layout changes.
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), dpToPx(activity, 28));
                }
            });
            return icon;
        }

        // The package manager icon comes first, with the ic_launcher mipmap as a fallback. If both
        // fail, the ImageView stays empty and unrounded.
        Drawable drawableIcon = null;
        try {
            drawableIcon = activity.getPackageManager()
                .getApplicationIcon(activity.getPackageName());
        } catch (Exception ignored) {}
        if (drawableIcon == null) {
            int resId = activity.getResources().getIdentifier(
                "ic_launcher", "mipmap", activity.getPackageName());
            if (resId != 0) {
                try { drawableIcon = ContextCompat.getDrawable(activity, resId); } catch (Exception ignored) {}
            }
        }
        if (drawableIcon != null) {
            icon.setImageDrawable(drawableIcon);
            // Round corners (28dp radius)
            icon.setClipToOutline(true);
            icon.setOutlineProvider(new android.view.ViewOutlineProvider() {
                @Override
                public void getOutline(View view, android.graphics.Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), dpToPx(activity, 28));
                }
            });
        }
        return icon;
    }

    private static int adaptiveTextColor(int bgColor) {
        // Weighted luminance from 0 to 1 on the raw 0–255 channels. White gives 1.0, so dark text
        // #374151. Black gives 0, so light #F9FAFB. Pure green gives 0.7152, so dark text.
        return DaltaniaConfigService.isLight(bgColor) ? Color.parseColor("#374151") : Color.parseColor("#F9FAFB");
    }

    private static int dpToPx(Activity activity, int dp) {
        float density = activity.getResources().getDisplayMetrics().density;
        // Rounded, not truncated. For example 32dp at density 2.625 gives 84px.
        return Math.round(dp * density);
    }
}
