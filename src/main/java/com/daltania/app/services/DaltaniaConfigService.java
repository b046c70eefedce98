package com.daltania.app.services;

import android.graphics.Color;

import org.json.JSONObject;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lenient readers for the dashboard config: values arrive as booleans, numbers or strings,
 * depending on how the site saved them.
 */
public final class DaltaniaConfigService {

    private static final Pattern RGB = Pattern.compile(
            "rgba?\\(\\s*([\\d.]+)\\s*,\\s*([\\d.]+)\\s*,\\s*([\\d.]+)\\s*(?:,\\s*([\\d.]+)\\s*)?\\)");

    private DaltaniaConfigService() {}

    /** true/false, 1/0 and "true"/"1"/"yes"/"on" (or their opposites); anything else is def. */
    public static boolean parseBool(JSONObject obj, String key, boolean def) {
        if (obj == null || !obj.has(key) || obj.isNull(key)) return def;
        Object v = obj.opt(key);
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof Number) return ((Number) v).doubleValue() != 0;
        String s = String.valueOf(v).trim().toLowerCase(Locale.US);
        if (s.equals("true") || s.equals("1") || s.equals("yes") || s.equals("on")) return true;
        if (s.equals("false") || s.equals("0") || s.equals("no") || s.equals("off")) return false;
        return def;
    }

    /**
     * #rgb, #rrggbb, #aarrggbb, colour names, rgb()/rgba() with alpha 0..1, and var(--x) through
     * the app CSS. Anything that does not parse gives the fallback.
     */
    public static int parseColorSafe(String value, String fallbackHex) {
        int fallback;
        try { fallback = Color.parseColor(fallbackHex); } catch (Exception e) { fallback = Color.WHITE; }
        if (value == null) return fallback;
        String s = value.trim();
        if (s.startsWith("var(")) {
            String resolved = DaltaniaCssVariableResolver.getInstance().resolve(s);
            // A variable that resolves to another var() is not followed, so no cycle can loop.
            if (resolved == null || resolved.trim().startsWith("var(")) return fallback;
            s = resolved.trim();
        }
        if (s.isEmpty()) return fallback;
        try {
            if (s.matches("#[0-9a-fA-F]{3}")) {
                s = "#" + s.charAt(1) + s.charAt(1) + s.charAt(2) + s.charAt(2) + s.charAt(3) + s.charAt(3);
            }
            Matcher m = RGB.matcher(s.toLowerCase(Locale.US));
            if (m.matches()) {
                int alpha = m.group(4) == null ? 255 : Math.round(Float.parseFloat(m.group(4)) * 255);
                return Color.argb(clamp(alpha), clamp(Math.round(Float.parseFloat(m.group(1)))),
                        clamp(Math.round(Float.parseFloat(m.group(2)))), clamp(Math.round(Float.parseFloat(m.group(3)))));
            }
            return Color.parseColor(s);
        } catch (Exception e) {
            return fallback;
        }
    }

    private static int clamp(int channel) {
        return Math.max(0, Math.min(255, channel));
    }

    /** A number or numeric string (a trailing "%" or "px" allowed); anything else is def. */
    public static float parseFloatSafe(Object value, float def) {
        if (value instanceof Number) return ((Number) value).floatValue();
        if (value == null || value == JSONObject.NULL) return def;
        try {
            return Float.parseFloat(String.valueOf(value).trim().replaceAll("(%|px)$", ""));
        } catch (Exception e) {
            return def;
        }
    }

    /** The nav's configured default tab; the router ignores an index out of range. */
    public static int parseDefaultBottomNavIndex(JSONObject config) {
        JSONObject nav = config.optJSONObject("bottom_navigation");
        if (nav == null) nav = config.optJSONObject("footer");
        if (nav == null) return 0;
        return (int) parseFloatSafe(nav.opt("default_index"), 0);
    }

    /** The screen's own setting wins over the app-wide one. */
    public static boolean isScreenPullToRefresh(JSONObject screen, JSONObject config) {
        return parseBool(screen, "pull_to_refresh", parseBool(config, "pull_to_refresh", false));
    }

    /** The screen's own background colour, else the app's, else white. */
    public static int getScreenBackgroundColor(JSONObject screen, JSONObject config) {
        String appBg = config != null ? config.optString("background_color", "#ffffff") : "#ffffff";
        return parseColorSafe(screen != null ? screen.optString("background_color", appBg) : appBg, "#ffffff");
    }

    /** The loading track: a faint tint that shows on the splash colour. */
    public static int adaptiveTrackColor(int bgColor) {
        return isLight(bgColor) ? 0x1F000000 : 0x40FFFFFF;
    }

    /** The moving pill and the retry button: stands out from the splash and keeps white text readable. */
    public static int adaptivePillColor(int bgColor) {
        return isLight(bgColor) ? 0xFF374151 : 0xFF6B7280;
    }

    /** Weighted luminance above one half: such a colour takes dark text and tints. */
    public static boolean isLight(int color) {
        double lum = (0.2126 * Color.red(color) + 0.7152 * Color.green(color) + 0.0722 * Color.blue(color)) / 255.0;
        return lum > 0.5;
    }
}
