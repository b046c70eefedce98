package com.daltania.app.services;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.daltania.app.controllers.DaltaniaAppController;
import com.daltania.app.controllers.DaltaniaColdRestartController;

/**
 * Follows the login state that pages report. Logging in reloads every screen under the new
 * session; logging out restarts the app with the web data wiped, so no page of the old session
 * stays reachable.
 */
public final class DaltaniaAuthService {

    private static final DaltaniaAuthService INSTANCE = new DaltaniaAuthService();
    private static final String AUTH_STATE_KEY = "daltania.auth_state";

    public static DaltaniaAuthService getInstance() {
        return INSTANCE;
    }

    private DaltaniaAuthService() {}

    /** "1" logged in, anything else logged out. Safe to call from a JavaScript bridge thread. */
    public void handleAuthReport(String status) {
        if (Looper.myLooper() == Looper.getMainLooper()) apply(status);
        else new Handler(Looper.getMainLooper()).post(() -> apply(status));
    }

    private void apply(String status) {
        Activity activity = DaltaniaAppController.getSharedActivity();
        ViewGroup root = DaltaniaAppController.getSharedRootView();
        if (activity == null || activity.isDestroyed()) return;
        String now = "1".equals(status) ? "1" : "0";
        SharedPreferences prefs = activity.getSharedPreferences("DaltaniaPrefs", Context.MODE_PRIVATE);
        String before = prefs.getString(AUTH_STATE_KEY, null);
        prefs.edit().putString(AUTH_STATE_KEY, now).apply();
        // The first report only sets the baseline; pages report on every request they make.
        if (before == null || before.equals(now)) return;
        if ("1".equals(now)) {
            if (DaltaniaAppController.router != null) DaltaniaAppController.router.forceReloadAllScreensForAuthChange();
            DaltaniaAppController.syncFcmToken(activity);
        } else {
            DaltaniaColdRestartController.perform(activity, root, true, () ->
                    DaltaniaAppController.startMainAppPhase(activity, root, DaltaniaAppController.globalConfig));
        }
    }
}
