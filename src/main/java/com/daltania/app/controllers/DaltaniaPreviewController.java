/*
 * Runs a single preview session that swaps the running app onto a customer's config and later puts
 * the host back. `open` creates a `PreviewSession`, which shows the transition overlay and POSTs
 * the preview token to the customer's domain on a background thread, then parses the JSON reply on
 * the UI thread. The first successful reply captures the host's config and prefs, sets splash
 * overrides, remounts the app under the customer config and mounts the pill. A reload refetches
 * and remounts without capturing again. `close` cancels the session, removes the pill, restores
 * the captured host state and remounts under the host config, all through static fields shared
 * with `DaltaniaAppController`.
 */
package com.daltania.app.controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.daltania.app.views.DaltaniaLoadingScreenView;
import com.daltania.app.views.DaltaniaPreviewPillView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Preview & Test mode controller. Fetches a customer's config from their site,
 * remounts the app under it with a preview pill on top, and restores the host's
 * config and prefs on close.
 */
public class DaltaniaPreviewController {

    /** Single in-flight session — only one preview open at a time. */
    private static PreviewSession currentSession = null;

    /** Host state captured when a preview starts and restored on close(). A null
     *  root URL / language means the pref was unset and is removed on restore. */
    private static JSONObject hostConfigBackup;
    /**
     * Written back to memory and prefs on restore only when `hostBackupsDidCapture` is true; reset
     * to false after each restore.
     */
    private static boolean hostPreviewModeBackup;
    /**
     * True only once the prefs read in `captureHostBackup` succeeded; it gates every pref and
     * preview-mode restore and is cleared after one restore, so a second restore without a new
     * capture leaves the prefs alone.
     */
    private static boolean hostBackupsDidCapture;
    private static String hostRootUrlBackup;
    private static String hostSelectedLangBackup;

    // ─── Public API ────────────────────────────────────────────────────────

    public static void open(String appId, String domain, String previewToken) {
        // A second `open` while a session exists is dropped, not queued.
        if (currentSession != null) return;
        // `appId` is only stored, so it may be null; domain and token must be non-empty because
        // both are needed to build the request.
        if (domain == null || domain.isEmpty() || previewToken == null || previewToken.isEmpty()) return;
        Activity activity = DaltaniaAppController.getSharedActivity();
        ViewGroup rootView = DaltaniaAppController.getSharedRootView();
        if (activity == null || rootView == null) return;
        // The session is stored before `start()` so that any `open` reached during startup is
        // rejected by the guard above.
        currentSession = new PreviewSession(activity, rootView, appId, domain, previewToken);
        currentSession.start();
    }

    /**
     * Clearing `currentSession` before `dismiss()` makes a re-entrant call, such as `fail()`
     * calling `close()` or a pill EXIT during teardown, return at the null check instead of
     * dismissing twice.
     */
    public static void close() {
        PreviewSession s = currentSession;
        if (s == null) return;
        currentSession = null;
        s.dismiss();
    }

    // ─── Host backup / restore (called from PreviewSession) ───────────────

    /** Capture the host's globalConfig + the persistent prefs that a preview session can
     *  mutate, so close() can put everything back. */
    static void captureHostBackup() {
        // Only the reference is kept; `softRemount` assigns the customer object to `globalConfig`
        // instead of editing this one, so the host config object stays as captured.
        hostConfigBackup = DaltaniaAppController.globalConfig;
        hostPreviewModeBackup = DaltaniaAppController.isPreviewMode;

        // Each pref may be unset — `null` means "no prior value, remove on restore".
        Activity a = DaltaniaAppController.getSharedActivity();
        // With no activity the prefs are not read and `hostBackupsDidCapture` stays false, so
        // `restoreHost` later skips both the pref and the preview-mode restore.
        if (a != null) {
            try {
                SharedPreferences prefs = a.getSharedPreferences("DaltaniaPrefs", Context.MODE_PRIVATE);
                // `contains` separates an unset key from a stored value: an absent
                // `daltania_root_url` yields null here, and `restoreHost` then removes the key
                // rather than writing an empty value.
                hostRootUrlBackup = prefs.contains("daltania_root_url")
                    ? prefs.getString("daltania_root_url", null) : null;
                hostSelectedLangBackup = prefs.contains("daltania_selected_lang")
                    ? prefs.getString("daltania_selected_lang", null) : null;
                hostBackupsDidCapture = true;
            } catch (Exception ignored) {}
        }

        // Engage preview mode in memory and in prefs for the duration of the session;
        // `restoreHost()` puts both back to `hostPreviewModeBackup`.
        DaltaniaAppController.isPreviewMode = true;
        if (a != null) {
            try {
                SharedPreferences prefs =
                    a.getSharedPreferences("DaltaniaPrefs", Context.MODE_PRIVATE);
                // `apply()` writes asynchronously, so this returns without waiting for disk.
                prefs.edit().putBoolean("daltania.preview_mode", true).apply();
            } catch (Exception ignored) {}
        }
    }

    /** Restore host configuration + prefs, remount under the host's config. */
    static void restoreHost() {
        // When the initial fetch fails, no backup was captured, so restore falls back to the
        // current globalConfig and leaves the host's preview mode as it is.
        JSONObject hostConfig = hostConfigBackup != null ? hostConfigBackup : DaltaniaAppController.globalConfig;
        // The backup is used once; a later restore without a new capture falls back to the live
        // `globalConfig`.
        hostConfigBackup = null;
        if (hostBackupsDidCapture) DaltaniaAppController.isPreviewMode = hostPreviewModeBackup;

        // Restore the persistent state changed during the session.
        Activity a = DaltaniaAppController.getSharedActivity();
        if (a != null && hostBackupsDidCapture) {
            try {
                a.getSharedPreferences("DaltaniaPrefs", Context.MODE_PRIVATE).edit()
                    .putBoolean("daltania.preview_mode", hostPreviewModeBackup)
                    .apply();
            } catch (Exception ignored) {}
        }
        hostPreviewModeBackup = false;

        // Both prefs are restored in one editor, so one `apply()` commits the root URL and the
        // language together.
        if (hostBackupsDidCapture && a != null) {
            try {
                SharedPreferences.Editor edit =
                    a.getSharedPreferences("DaltaniaPrefs", Context.MODE_PRIVATE).edit();
                // A stored backup is written back; a null backup, meaning the key was unset before
                // the preview, removes any value the session wrote.
                if (hostRootUrlBackup != null)     edit.putString("daltania_root_url", hostRootUrlBackup);
                else                          edit.remove("daltania_root_url");
                if (hostSelectedLangBackup != null) edit.putString("daltania_selected_lang", hostSelectedLangBackup);
                else                          edit.remove("daltania_selected_lang");
                edit.apply();
            } catch (Exception ignored) {}
            hostRootUrlBackup = null;
            hostSelectedLangBackup = null;
            hostBackupsDidCapture = false;
        }
        // Splash overrides are cleared on every restore, whether or not a backup was captured.
        DaltaniaLoadingScreenView.clearOverrides();

        // Without any config there is nothing to remount, though the pref restore above has
        // already run.
        if (hostConfig == null) return;
        Activity activity = DaltaniaAppController.getSharedActivity();
        ViewGroup rootView = DaltaniaAppController.getSharedRootView();
        if (activity == null || rootView == null) return;
        // Same teardown-then-start order as `softRemount`, so the old router's layout is gone
        // before the host layout mounts.
        DaltaniaAppController.globalConfig = hostConfig;
        if (DaltaniaAppController.router != null) {
            DaltaniaAppController.router.teardownAppLayout();
        }
        DaltaniaAppController.startMainAppPhase(activity, rootView, hostConfig);
    }

    // ─── PreviewSession — per-open state ───────────────────────────────────

    private static class PreviewSession {
        private final Activity activity;
        private final ViewGroup rootView;
        private final String appId;
        private final String domain;
        private final String token;
        private DaltaniaPreviewPillView pill = null;
        private Runnable pillKeeper = null;
        /**
         * Bound to the main looper so the pill keeper runs on the UI thread and `removeCallbacks`
         * on this same handler can stop it.
         */
        private final Handler pillHandler = new Handler(Looper.getMainLooper());
        private Thread fetchThread = null;
        /**
         * Volatile because `dismiss()` sets it on the UI thread while the fetch thread reads it.
         */
        private volatile boolean cancelled = false;

        PreviewSession(Activity activity, ViewGroup rootView, String appId, String domain, String token) {
            this.activity   = activity;
            this.rootView   = rootView;
            this.appId     = appId;
            this.domain   = domain;
            this.token    = token;
        }

        void start() {
            // The overlay is a view change, so both steps run on the UI thread; `fetchConfig` then
            // moves the network call to its own thread.
            activity.runOnUiThread(() -> {
                showCover();
                fetchConfig();
            });
        }

        private void showCover() {
            DaltaniaAppController.showAuthTransitionOverlay();
        }

        private void fetchConfig() { fetchConfig(true); }
        private void fetchConfig(boolean isInitial) {
            fetchThread = new Thread(() -> {
                try {
                    // Only one trailing slash is stripped, so a domain ending in `/` does not
                    // yield a `//` before the query path.
                    String trimmed = domain.endsWith("/") ? domain.substring(0, domain.length() - 1) : domain;
                    URL url = new URL(trimmed + "/?daltania=1&action=app.preview_config");
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    // Connect and read each time out after 10 s, so a dead host fails through the
                    // catch below rather than hanging the session.
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    conn.setDoOutput(true);
                    // The token is URL-encoded because it goes into a form-encoded body.
                    String body = "token=" + URLEncoder.encode(token, "UTF-8");
                    try (OutputStream os = conn.getOutputStream()) {
                        os.write(body.getBytes("UTF-8"));
                    }
                    int status = conn.getResponseCode();
                    StringBuilder sb = new StringBuilder();
                    // Non-2xx replies are read from the error stream so a JSON error body can
                    // still supply the server's `message`; a null stream leaves the body empty,
                    // which then fails parsing as "Invalid response."
                    InputStream in = status >= 200 && status < 300 ? conn.getInputStream() : conn.getErrorStream();
                    if (in != null) {
                        try (BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
                            String line;
                            while ((line = br.readLine()) != null) sb.append(line);
                        }
                    }
                    // After the blocking I/O, a session closed in the meantime posts nothing to
                    // the UI.
                    if (cancelled) return;
                    String responseStr = sb.toString();
                    activity.runOnUiThread(() -> {
                        // A close between the check above and this task leaves the host as it is.
                        if (cancelled) return;
                        try {
                            JSONObject response = new JSONObject(responseStr);
                            // A missing `success` counts as false, so the reply is treated as
                            // rejected with the server's message or "Server rejected."
                            if (!response.optBoolean("success", false)) {
                                handleFetchError(response.optString("message", "Server rejected."), isInitial);
                                return;
                            }
                            JSONObject data = response.optJSONObject("data");
                            if (data == null) { handleFetchError("Missing config payload.", isInitial); return; }
                            // Only the first fetch applies the config with a host backup; reloads
                            // just remount.
                            if (isInitial) applyCustomerConfig(data);
                            else            reapplyCustomerConfig(data);
                        } catch (Exception parseErr) {
                            handleFetchError("Invalid response.", isInitial);
                        }
                    });
                } catch (Exception e) {
                    // `dismiss()` interrupts this thread, and the resulting failure must not raise
                    // an error dialog for a closed session.
                    if (cancelled) return;
                    String msg = e.getMessage() != null ? e.getMessage() : "Network error";
                    activity.runOnUiThread(() -> handleFetchError("Network: " + msg, isInitial));
                }
            });
            fetchThread.start();
        }

        private void handleFetchError(String message, boolean isInitial) {
            // An initial failure ends the session; a reload failure keeps the current preview
            // running, stops the spinner and only shows a dialog.
            if (isInitial) { fail(message); return; }
            if (pill != null) pill.stopSpinning();
            try {
                new AlertDialog.Builder(activity)
                    .setTitle("Couldn't reload config")
                    .setMessage(message)
                    .setPositiveButton("OK", null)
                    .show();
            } catch (Exception ignored) {}
        }

        private void applyCustomerConfig(JSONObject appConfig) {
            // Capture the host backup before state is changed — close() restores it.
            captureHostBackup();
            String splashBgColor = appConfig.optString("splash_bg_color", "");
            String splashLogoUrl = appConfig.optString("logo", "");
            // Each value falls back separately: if `splash_bg_color` is set at the top level but
            // `logo` is empty, only the logo is read from `build_information`.
            if (splashBgColor.isEmpty() || splashLogoUrl.isEmpty()) {
                JSONObject bi = appConfig.optJSONObject("build_information");
                if (bi != null) {
                    if (splashBgColor.isEmpty()) splashBgColor = bi.optString("splash_bg_color", "");
                    if (splashLogoUrl.isEmpty()) splashLogoUrl = bi.optString("logo", "");
                }
            }
            // Apply the splash overrides before the soft remount.
            DaltaniaLoadingScreenView.setOverrides(splashBgColor, splashLogoUrl);
            // The overlay is dropped and the splash shown before remounting, so the splash with
            // its new overrides covers the rebuild.
            DaltaniaAppController.hideAuthTransitionOverlay();
            DaltaniaAppController.ensureSplashVisible(activity, rootView);
            softRemount(appConfig);
            // The pill mounts 100 ms after the remount starts, on top of the views the rebuild has
            // added by then; the keeper handles later ones.
            new Handler(Looper.getMainLooper()).postDelayed(this::mountPill, 100);
        }

        /**
         * No second backup capture here, so `close` still restores the host state saved on the
         * first fetch.
         */
        private void reapplyCustomerConfig(JSONObject appConfig) {
            softRemount(appConfig);
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                mountPill();
                if (pill != null) pill.stopSpinning();
            }, 100);
        }

        private void softRemount(JSONObject appConfig) {
            // Mark the config as a preview config.
            try { appConfig.put("preview_mode", true); } catch (Exception ignored) {}
            DaltaniaAppController.globalConfig = appConfig;
            if (DaltaniaAppController.router != null) {
                DaltaniaAppController.router.teardownAppLayout();
            }
            DaltaniaAppController.startMainAppPhase(activity, rootView, appConfig);
        }

        private void fail(String message) {
            // Hide the splash, show the error, and end the session.
            DaltaniaLoadingScreenView.fadeOutAndHide(rootView, 200, null);
            try {
                new AlertDialog.Builder(activity)
                    .setTitle("Preview unavailable")
                    .setMessage(message)
                    .setPositiveButton("OK", null)
                    .show();
            } catch (Exception ignored) {}
            // On an initial failure no backup was captured, so `close` restores under the current
            // `globalConfig`, which is still the host's because no remount happened.
            close();
        }

        private void mountPill() {
            // A session closed within the 100 ms before this runs mounts nothing.
            if (cancelled) return;
            try {
                ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
                // Remounting on reload removes the old pill and stops its keeper first, so pills
                // and keeper loops never stack.
                if (pill != null && pill.getParent() != null) {
                    ((ViewGroup) pill.getParent()).removeView(pill);
                }
                if (pillKeeper != null) { pillHandler.removeCallbacks(pillKeeper); pillKeeper = null; }
                DaltaniaPreviewPillView p = new DaltaniaPreviewPillView(activity);
                p.setOnAction(action -> {
                    if (action == DaltaniaPreviewPillView.Action.RELOAD) handleReload();
                    else if (action == DaltaniaPreviewPillView.Action.EXIT) close();
                });
                // MATCH_PARENT on the decor view lets the pill view cover the whole window.
                p.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                decor.addView(p);
                pill = p;
                // Keeps the pill on top of views added to the decor later.
                pillKeeper = new Runnable() {
                    @Override public void run() {
                        if (pill == null) return;
                        ViewGroup parent = (ViewGroup) pill.getParent();
                        if (parent != null && parent.getChildCount() > 0
                            && parent.getChildAt(parent.getChildCount() - 1) != pill) {
                            pill.bringToFront();
                        }
                        pillHandler.postDelayed(this, 100);
                    }
                };
                pillHandler.postDelayed(pillKeeper, 100);
            } catch (Exception ignored) {}
        }

        private void handleReload() {
            if (pill != null) pill.startSpinning();
            fetchConfig(false);
        }

        void dismiss() {
            // `cancelled` is set first so a fetch result or a pending `mountPill` that runs after
            // this point does nothing; the keeper and pill are then removed before the host
            // remount.
            cancelled = true;
            if (fetchThread != null) fetchThread.interrupt();
            if (pillKeeper != null) { pillHandler.removeCallbacks(pillKeeper); pillKeeper = null; }
            if (pill != null) {
                ViewGroup parent = (ViewGroup) pill.getParent();
                if (parent != null) parent.removeView(pill);
                pill = null;
            }
            restoreHost();
        }
    }
}
