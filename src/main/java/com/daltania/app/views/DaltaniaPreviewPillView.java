/*
 * Builds a dark panel pinned to the end edge with a toggle row, a reload row and an exit row, and
 * reports reload and exit taps to a single listener. The toggle row flips the expanded flag, and
 * applyVisibility() then hides the other rows and animates the panel width between 150dp and 38dp.
 * No auto-collapse timer runs until the user has tapped a row; after that, expanding or reloading
 * restarts a 4-second timer that collapses the panel. startSpinning() and stopSpinning() swap the
 * reload row's glyph for a shared spinner and back.
 */
package com.daltania.app.views;

import android.animation.ValueAnimator;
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Preview pill pinned to the end edge: a dark pill with toggle, reload and exit
 * rows that collapses to a 38dp icon-only strip.
 *
 * Text glyphs (▶ ↻ ✕) are used as icons.
 */
public class DaltaniaPreviewPillView extends FrameLayout {

    public enum Action { RELOAD, EXIT }
    public interface OnActionListener { void onAction(Action action); }

    /**
     * Starts expanded; the constructor applies this state without animation.
     */
    private boolean expanded = true;
    /**
     * Gates scheduleAutoCollapse(), so the panel stays open on first display until something is
     * tapped.
     */
    private boolean hasInteracted = false;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable collapseWork;
    private OnActionListener listener;

    private final LinearLayout pillContainer;
    private final ActionRow toggleRow;
    private final ActionRow reloadRow;
    private final ActionRow exitRow;
    private final ProgressBar spinner;

    private final int collapsedWidthPx;
    private final int expandedWidthPx;

    public DaltaniaPreviewPillView(Context context) {
        super(context);
        collapsedWidthPx = dp(38);
        expandedWidthPx = dp(150);

        pillContainer = new LinearLayout(context);
        pillContainer.setOrientation(LinearLayout.VERTICAL);
        pillContainer.setBackground(makePillBackground());
        pillContainer.setPadding(dp(6), dp(8), dp(6), dp(8));
        pillContainer.setClipToOutline(true);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(expandedWidthPx, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        // FrameLayout vertical centring subtracts bottomMargin, so a negative value moves the
        // panel 60dp below the vertical centre.
        lp.bottomMargin = -dp(60);
        pillContainer.setLayoutParams(lp);
        addView(pillContainer);

        toggleRow = new ActionRow(context, "▶", "Hide");
        toggleRow.setOnClickListener(v -> toggle());
        pillContainer.addView(toggleRow);

        reloadRow = new ActionRow(context, "↻", "Reload config");
        // Reload counts as interaction and restarts the collapse countdown before notifying the
        // listener.
        reloadRow.setOnClickListener(v -> {
            hasInteracted = true;
            scheduleAutoCollapse();
            if (listener != null) listener.onAction(Action.RELOAD);
        });
        pillContainer.addView(reloadRow);

        exitRow = new ActionRow(context, "✕", "Exit");
        // Exit notifies the listener without scheduling a collapse.
        exitRow.setOnClickListener(v -> {
            hasInteracted = true;
            if (listener != null) listener.onAction(Action.EXIT);
        });
        pillContainer.addView(exitRow);

        // Created unattached; it is parented into the reload row only by startSpinning().
        spinner = new ProgressBar(context);
        spinner.setIndeterminate(true);
        spinner.setVisibility(GONE);

        // Syncs glyphs, row visibility and width with the initial expanded state before the first
        // layout.
        applyVisibility(false);
    }

    private GradientDrawable makePillBackground() {
        GradientDrawable d = new GradientDrawable();
        d.setColor(Color.argb(178, 0, 0, 0));
        float r = dp(14);
        // The radii are pairs for top-left, top-right, bottom-right and bottom-left, so only the
        // left corners are rounded.
        d.setCornerRadii(new float[]{ r, r, 0f, 0f, 0f, 0f, r, r });
        return d;
    }

    public void setOnAction(OnActionListener l) {
        this.listener = l;
    }

    private void toggle() {
        hasInteracted = true;
        expanded = !expanded;
        applyVisibility(true);
        // Collapsing schedules nothing. Any collapse already pending then finds expanded false and
        // returns.
        if (expanded) scheduleAutoCollapse();
    }

    private void applyVisibility(boolean animate) {
        toggleRow.setIcon(expanded ? "▶" : "◀");
        toggleRow.setLabel(expanded ? "Hide" : "Show");
        reloadRow.setVisibility(expanded ? VISIBLE : GONE);
        exitRow.setVisibility(expanded ? VISIBLE : GONE);

        // The glyph and label change at once, while the width animates. Collapsing goes from 150dp
        // to 38dp over 220ms.
        int targetWidth = expanded ? expandedWidthPx : collapsedWidthPx;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) pillContainer.getLayoutParams();
        if (!animate) {
            lp.width = targetWidth;
            pillContainer.setLayoutParams(lp);
            return;
        }
        // Starts from the current layout width, so a toggle during an animation continues from the
        // in-between size.
        ValueAnimator a = ValueAnimator.ofInt(lp.width, targetWidth);
        a.setDuration(220);
        a.addUpdateListener(anim -> {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) pillContainer.getLayoutParams();
            params.width = (int) anim.getAnimatedValue();
            pillContainer.setLayoutParams(params);
        });
        a.start();
    }

    private void scheduleAutoCollapse() {
        if (!hasInteracted) return;
        // Cancelling the earlier task makes each call restart the full 4-second window instead of
        // adding a second timer.
        if (collapseWork != null) handler.removeCallbacks(collapseWork);
        collapseWork = () -> {
            // The user may have collapsed the panel manually in the meantime.
            if (!expanded) return;
            expanded = false;
            applyVisibility(true);
        };
        handler.postDelayed(collapseWork, 4000);
    }

    public void startSpinning() {
        // Clears the glyph, then setSpinner() replaces the glyph view in the icon slot with the
        // spinner.
        reloadRow.setIcon("");
        spinner.setVisibility(VISIBLE);
        reloadRow.setSpinner(spinner);
    }

    public void stopSpinning() {
        spinner.setVisibility(GONE);
        // setSpinner(null) puts the glyph view back into the icon slot.
        reloadRow.setIcon("↻");
        reloadRow.setSpinner(null);
    }

    private int dp(int v) {
        // The pixel result is cast to int and so truncated; 38dp at density 2.625 is 99.75, giving
        // 99px.
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    // ─── Custom row component ───

    private static class ActionRow extends LinearLayout {
        private final TextView iconView;
        private final TextView labelView;
        /**
         * A fixed 22dp square slot that holds either the glyph view or the spinner.
         */
        private final FrameLayout iconHolder;

        ActionRow(Context ctx, String icon, String label) {
            super(ctx);
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            int pad = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 6, ctx.getResources().getDisplayMetrics());
            setPadding(pad, pad, pad, pad);
            setClickable(true);
            setFocusable(true);

            iconHolder = new FrameLayout(ctx);
            int iconSize = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 22, ctx.getResources().getDisplayMetrics());
            // Inside this LinearLayout subclass, LayoutParams means LinearLayout.LayoutParams.
            iconHolder.setLayoutParams(new LayoutParams(iconSize, iconSize));

            iconView = new TextView(ctx);
            iconView.setText(icon);
            iconView.setTextColor(Color.WHITE);
            iconView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            iconView.setTypeface(Typeface.DEFAULT_BOLD);
            iconView.setGravity(Gravity.CENTER);
            iconHolder.addView(iconView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            addView(iconHolder);

            labelView = new TextView(ctx);
            labelView.setText(label);
            labelView.setTextColor(Color.WHITE);
            labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            labelView.setTypeface(Typeface.DEFAULT_BOLD);
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.leftMargin = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 6, ctx.getResources().getDisplayMetrics());
            addView(labelView, lp);
        }

        void setIcon(String icon) {
            iconView.setText(icon);
            iconView.setVisibility(VISIBLE);
        }

        void setLabel(String label) {
            labelView.setText(label);
        }

        void setSpinner(ProgressBar s) {
            // Detaches whichever child is present, so the slot holds only one of the glyph or the
            // spinner.
            iconHolder.removeAllViews();
            if (s != null) {
                // A view can have only one parent, and addView throws if the spinner is still
                // attached elsewhere.
                if (s.getParent() != null) ((ViewGroup) s.getParent()).removeView(s);
                iconHolder.addView(s, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            } else {
                iconHolder.addView(iconView, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }
    }
}
