package com.daltania.app.services;

import android.app.Activity;

import com.daltania.app.controllers.DaltaniaAppController;
import com.daltania.stubs.AdDisplay;

import org.json.JSONObject;

/**
 * App-open and interstitial ads, off unless the config's `ads.enabled` is set. An app-open ad
 * shows only on the resume that follows a trip to the background; an interstitial on every
 * `ads.interstitial_frequency`-th subscreen push.
 */
public final class DaltaniaAdsService {

    private static final DaltaniaAdsService INSTANCE = new DaltaniaAdsService();

    private boolean backgrounded = false;
    private int pushCount = 0;

    public static DaltaniaAdsService getInstance() {
        return INSTANCE;
    }

    private DaltaniaAdsService() {}

    public void markBackgrounded() {
        backgrounded = true;
    }

    public void maybeShowAppOpen() {
        if (!backgrounded) return;
        // The mark is used up by this resume, shown or not.
        backgrounded = false;
        JSONObject ads = enabledAdsConfig();
        if (ads != null && DaltaniaConfigService.parseBool(ads, "app_open", false)) show(AdDisplay.APP_OPEN);
    }

    public void maybeShowInterstitial() {
        JSONObject ads = enabledAdsConfig();
        if (ads == null) return;
        int every = (int) DaltaniaConfigService.parseFloatSafe(ads.opt("interstitial_frequency"), 0);
        if (every > 0 && ++pushCount % every == 0) show(AdDisplay.INTERSTITIAL);
    }

    private static JSONObject enabledAdsConfig() {
        JSONObject config = DaltaniaAppController.globalConfig;
        JSONObject ads = config != null ? config.optJSONObject("ads") : null;
        return ads != null && DaltaniaConfigService.parseBool(ads, "enabled", false) ? ads : null;
    }

    private static void show(String kind) {
        Activity activity = DaltaniaAppController.getSharedActivity();
        if (activity != null && !activity.isDestroyed()) AdDisplay.show(activity, kind);
    }
}
