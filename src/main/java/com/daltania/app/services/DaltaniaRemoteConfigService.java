package com.daltania.app.services;

import android.content.Context;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads bundled settings and talks to the site's app endpoints. The last config fetched is kept
 * in prefs, so a launch without network can still start from it.
 */
public final class DaltaniaRemoteConfigService {

    private static final String PREFS = "DaltaniaPrefs";
    private static final String CACHED_CONFIG_KEY = "daltania.cached_config";

    private DaltaniaRemoteConfigService() {}

    /** An asset as UTF-8 text, or null when it is missing. */
    public static String loadJSONFromAsset(Context context, String name) {
        try (InputStream in = context.getAssets().open(name)) {
            return readAll(in);
        } catch (Exception e) {
            return null;
        }
    }

    /** The site's endpoint URL for an app action. */
    public static String actionUrl(String rootUrl, String action) {
        String trimmed = rootUrl.endsWith("/") ? rootUrl.substring(0, rootUrl.length() - 1) : rootUrl;
        return trimmed + "/?daltania=1&action=" + action;
    }

    /**
     * Calls an endpoint (GET without a body, form POST with one) and returns its `data`.
     * Network errors and `success:false` replies throw.
     */
    public static JSONObject call(String url, String formBody, String cookie) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        if (cookie != null && !cookie.isEmpty()) conn.setRequestProperty("Cookie", cookie);
        if (formBody != null) {
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setDoOutput(true);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(formBody.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = conn.getResponseCode();
        String body;
        try (InputStream in = status >= 200 && status < 300 ? conn.getInputStream() : conn.getErrorStream()) {
            body = in != null ? readAll(in) : "";
        }
        JSONObject response = new JSONObject(body);
        if (!response.optBoolean("success", false)) {
            throw new Exception(response.optString("message", "Server rejected."));
        }
        JSONObject data = response.optJSONObject("data");
        return data != null ? data : new JSONObject();
    }

    /** Fetches the app config and keeps it for offline launches. */
    public static JSONObject fetchAppConfig(Context context, String rootUrl) throws Exception {
        JSONObject config = call(actionUrl(rootUrl, "app.config"), null, null);
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(CACHED_CONFIG_KEY, config.toString()).apply();
        return config;
    }

    /** The config of the last successful fetch, or null. */
    public static JSONObject loadCachedConfig(Context context) {
        String raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(CACHED_CONFIG_KEY, null);
        try {
            return raw != null ? new JSONObject(raw) : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static String readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toString("UTF-8");
    }
}
