/*
 * Shows one transient dark toast near the top of a container, dismissing any toast still tracked
 * from an earlier call first. Each call builds a new TextView, slides and fades it in from 40dp
 * above its resting spot, then posts a main-thread task that slides it back up and removes it 2.5
 * seconds later. A static weak reference is the only state shared between calls.
 */
package com.daltania.app.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * Small ephemeral toast pinned below the notch/status bar.
 *
 * Displays for ~2.5s then slides up + fades out.
 */
public final class DaltaniaOfflineToastView {

    private static final long DISMISS_MS = 2500L;
    private static final long ANIM_MS    = 250L;
    /**
     * Weak, so this static field does not keep a removed toast or its context alive.
     */
    private static WeakReference<View> currentRef = null;

    public static void show(ViewGroup container, String text, int safeAreaTopPadding) {
        if (container == null) return;
        // Drops the previous toast at once, without animation, so toasts never stack.
        dismissCurrent();

        Context ctx = container.getContext();
        TextView toast = new TextView(ctx);
        toast.setText(text);
        toast.setTextColor(Color.WHITE);
        toast.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        toast.setTypeface(null, Typeface.NORMAL);
        toast.setGravity(Gravity.CENTER);
        int hPad = dp(ctx, 16);
        int vPad = dp(ctx, 8);
        toast.setPadding(hPad, vPad, hPad, vPad);

        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(ctx, 14));
        bg.setColor(Color.argb(235, 25, 25, 25));
        toast.setBackground(bg);
        toast.setElevation(dp(ctx, 6));

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // The margin is at least 24dp even when the reported inset is smaller. At density 2 with
        // an inset of 0px: max(0, 48) + 16 = 64px.
        lp.topMargin = Math.max(safeAreaTopPadding, dp(ctx, 24)) + dp(ctx, 8);
        toast.setLayoutParams(lp);
        toast.setAlpha(0f);
        toast.setTranslationY(-dp(ctx, 40));

        container.addView(toast);
        toast.animate().alpha(1f).translationY(0f).setDuration(ANIM_MS).start();
        currentRef = new WeakReference<>(toast);

        // The view is captured directly, so the timer still runs even if currentRef has been
        // replaced.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // A newer show() may already have removed this toast through dismissCurrent; skipping
            // then avoids animating a detached view.
            if (toast.getParent() == null) return;
            toast.animate()
                    .alpha(0f)
                    .translationY(-dp(ctx, 40))
                    .setDuration(ANIM_MS)
                    .withEndAction(() -> {
                        // The parent is read again at the end, because the toast may have been
                        // removed during the 250ms fade.
                        ViewGroup parent = (ViewGroup) toast.getParent();
                        if (parent != null) parent.removeView(toast);
                    })
                    .start();
        }, DISMISS_MS);
    }

    private static void dismissCurrent() {
        if (currentRef != null) {
            View existing = currentRef.get();
            if (existing != null) {
                ViewGroup parent = (ViewGroup) existing.getParent();
                if (parent != null) parent.removeView(existing);
                // Cleared only when the referent still exists; a timer-removed toast leaves a
                // stale reference, and the parent check above handles it.
                currentRef = null;
            }
        }
    }

    private static int dp(Context ctx, int value) {
        float density = ctx.getResources().getDisplayMetrics().density;
        // Truncates rather than rounds: 6dp at density 2.75 gives 16px, not 17.
        return (int) (value * density);
    }
}
