/*
 * Builds a full-size column of rounded grey bars once, then reuses it, laying it over a parent
 * until it is hidden. show creates the view on its first call. If the view sits in another parent,
 * show moves it into the given one with MATCH_PARENT frame params; if it already sits there, show
 * only raises it. hide posts the removal to the UI thread, so it may be called from any thread.
 * The built view is kept for the next show.
 */
package com.daltania.app.views;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/** A plain grey placeholder of text lines, laid over content until its page paints. */
public class DaltaniaSkeletonView {

    /**
     * Created on the first show and kept after hide, so one view instance moves between parents.
     */
    private View placeholder;

    public void show(Activity activity, ViewGroup parent) {
        if (activity == null || parent == null) return;
        if (placeholder == null) placeholder = build(activity);
        if (placeholder.getParent() == parent) {
            placeholder.bringToFront();
            return;
        }
        // A view can have only one parent, and addView would throw while it is still attached
        // elsewhere.
        if (placeholder.getParent() instanceof ViewGroup) ((ViewGroup) placeholder.getParent()).removeView(placeholder);
        parent.addView(placeholder, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void hide(Activity activity) {
        View v = placeholder;
        if (v == null || activity == null) return;
        activity.runOnUiThread(() -> {
            if (v.getParent() instanceof ViewGroup) ((ViewGroup) v.getParent()).removeView(v);
        });
    }

    private static View build(Activity activity) {
        float density = activity.getResources().getDisplayMetrics().density;
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setBackgroundColor(0xFFF9FAFB);
        int pad = (int) (20 * density);
        // The top padding is three times the sides: 20 dp left, right and bottom, and 60 dp on
        // top.
        column.setPadding(pad, pad * 3, pad, pad);
        // Line widths vary so the block reads as text that is on its way.
        float[] widths = { 0.6f, 1f, 0.9f, 1f, 0.75f };
        for (float w : widths) {
            GradientDrawable bar = new GradientDrawable();
            bar.setColor(0xFFE5E7EB);
            bar.setCornerRadius(6 * density);
            View line = new View(activity);
            line.setBackground(bar);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    (int) (activity.getResources().getDisplayMetrics().widthPixels * w) - 2 * pad, (int) (14 * density));
            lp.bottomMargin = (int) (14 * density);
            column.addView(line, lp);
        }
        // Swallows touches so the half-loaded page beneath cannot be tapped.
        column.setClickable(true);
        return column;
    }
}
