package com.daltania.stubs;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * STAND-IN for an ad network's SDK, which no registry here serves and which needs the network's
 * servers. It shows a plain full-screen "Ad" that a tap closes, and counts what it showed by kind.
 */
public final class AdDisplay {

    public static final String APP_OPEN = "app_open";
    public static final String INTERSTITIAL = "interstitial";

    private static final Map<String, Integer> SHOWN = new HashMap<>();

    private AdDisplay() {}

    public static void show(Activity activity, String kind) {
        TextView ad = new TextView(activity);
        ad.setText("Ad");
        ad.setTextSize(32);
        ad.setTextColor(Color.WHITE);
        ad.setGravity(Gravity.CENTER);
        ad.setBackgroundColor(0xEE111827);
        ad.setZ(20000f);
        ad.setOnClickListener(v -> ((ViewGroup) v.getParent()).removeView(v));
        ((ViewGroup) activity.getWindow().getDecorView()).addView(ad, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        synchronized (SHOWN) { SHOWN.merge(kind, 1, Integer::sum); }
    }

    /** How many ads of this kind were shown in this process. */
    public static int shownCount(String kind) {
        synchronized (SHOWN) { return SHOWN.getOrDefault(kind, 0); }
    }
}
