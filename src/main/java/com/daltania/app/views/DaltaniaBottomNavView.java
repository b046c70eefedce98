/*
 * Builds a horizontal row of equal-width cells from the items array, each a FrameLayout with a
 * one-line label and a hidden red pill badge. A tapped cell gives a haptic tick, then reports its
 * index to the single listener. Colours come from the config's bottom_navigation object, falling
 * back to footer and then to fixed defaults. The constructor, setActiveTab and resetSlideState all
 * go through paint, which recolours the labels from activeIndex. updateIndicators touches only the
 * badges.
 */
package com.daltania.app.views;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daltania.app.services.DaltaniaConfigService;
import com.daltania.app.services.DaltaniaHapticService;

import org.json.JSONArray;
import org.json.JSONObject;

/** The tab bar: one labelled cell per nav item, the active one in the primary colour, with badges. */
public class DaltaniaBottomNavView extends LinearLayout {

    public interface OnTabTappedListener { void onTabTapped(int index); }

    public final int primaryColor;
    private final int inactiveColor;
    /**
     * Kept so updateIndicators can read each item's indicator key later; labels and badges are
     * indexed in step with it.
     */
    private final JSONArray items;
    private final TextView[] labels;
    private final TextView[] badges;
    /**
     * At -1 no tab is highlighted until setActiveTab is called, and paint leaves every label
     * inactive.
     */
    private int activeIndex = -1;
    private OnTabTappedListener listener;

    public DaltaniaBottomNavView(Activity activity, JSONObject config, JSONArray items) {
        super(activity);
        this.items = items;
        JSONObject nav = config.optJSONObject("bottom_navigation");
        if (nav == null) nav = config.optJSONObject("footer");
        if (nav == null) nav = new JSONObject();
        // Each colour passes the same default twice: once for a missing key, once as
        // parseColorSafe's second argument.
        primaryColor = DaltaniaConfigService.parseColorSafe(nav.optString("active_color", "#2563eb"), "#2563eb");
        inactiveColor = DaltaniaConfigService.parseColorSafe(nav.optString("inactive_color", "#6b7280"), "#6b7280");
        float density = activity.getResources().getDisplayMetrics().density;
        setOrientation(HORIZONTAL);
        setMinimumHeight((int) (56 * density));

        labels = new TextView[items.length()];
        badges = new TextView[items.length()];
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            FrameLayout cell = new FrameLayout(activity);
            TextView label = new TextView(activity);
            // A non-object item still gets a cell with an empty label, so cell indices stay
            // aligned with items.
            label.setText(item != null ? item.optString("label", "") : "");
            label.setTextSize(12);
            label.setGravity(Gravity.CENTER);
            label.setMaxLines(1);
            cell.addView(label, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            TextView badge = new TextView(activity);
            badge.setTextColor(Color.WHITE);
            badge.setTextSize(10);
            badge.setGravity(Gravity.CENTER);
            badge.setPadding((int) (5 * density), 0, (int) (5 * density), 0);
            GradientDrawable pill = new GradientDrawable();
            pill.setColor(0xFFDC2626);
            pill.setCornerRadius(9 * density);
            badge.setBackground(pill);
            badge.setVisibility(GONE);
            FrameLayout.LayoutParams badgeLp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, (int) (18 * density), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            badgeLp.topMargin = (int) (4 * density);
            // With CENTER_HORIZONTAL gravity, the left margin pushes the badge 24 dp right of
            // centre, over the upper right of the label.
            badgeLp.leftMargin = (int) (24 * density);
            cell.addView(badge, badgeLp);

            // Copied into a final local so each click lambda reports its own cell's index.
            final int index = i;
            cell.setOnClickListener(v -> {
                DaltaniaHapticService.tap(v);
                if (listener != null) listener.onTabTapped(index);
            });
            // Zero width with weight 1 makes the cells share the row equally: four items get a
            // quarter each, all 56 dp tall.
            addView(cell, new LayoutParams(0, (int) (56 * density), 1f));
            labels[i] = label;
            badges[i] = badge;
        }
        paint();
    }

    public void setOnTabTappedListener(OnTabTappedListener listener) {
        this.listener = listener;
    }

    /**
     * An index outside the items range highlights nothing.
     */
    public void setActiveTab(int index) {
        activeIndex = index;
        paint();
    }

    /** Puts the highlight back on the active tab. */
    public void resetSlideState() {
        paint();
    }

    /** Badge counts by each item's `indicator` key; zero hides the badge. */
    public void updateIndicators(JSONObject data) {
        for (int i = 0; i < badges.length; i++) {
            JSONObject item = items.optJSONObject(i);
            String key = item != null ? item.optString("indicator", "") : "";
            // An item with no indicator key, or whose key is absent from data, keeps its current
            // badge, so a partial update leaves the other badges as they were.
            if (key.isEmpty() || !data.has(key)) continue;
            int count = data.optInt(key, 0);
            // Counts above 99 read 99+: 150 shows 99+. A count of zero or below hides the pill.
            badges[i].setText(count > 99 ? "99+" : String.valueOf(count));
            badges[i].setVisibility(count > 0 ? VISIBLE : GONE);
        }
    }

    private void paint() {
        for (int i = 0; i < labels.length; i++) {
            boolean active = i == activeIndex;
            labels[i].setTextColor(active ? primaryColor : inactiveColor);
            labels[i].setTypeface(null, active ? Typeface.BOLD : Typeface.NORMAL);
        }
    }
}
