/*
 * Starts an external scanner for a QR code, then routes the result if it is a link to this site,
 * or warns that the code is invalid.
 */
package com.daltania.app.controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.daltania.app.models.DaltaniaI18n;

/**
 * QR login: a scanner app reads the code, and a login link of this site opens in the app, which
 * signs the session in. Anything else is refused.
 */
public final class DaltaniaQrLoginController {

    /**
     * handleActivityResult only acts on results that carry this request code.
     */
    public static final int REQUEST_CODE = 4711;

    private DaltaniaQrLoginController() {}

    public static void open(Activity activity) {
        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
        try {
            activity.startActivityForResult(intent, REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            android.util.Log.w("DaltaniaQr", "No QR scanner app installed");
        }
    }

    public static void handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // A cancelled scan or another request's result is ignored without any dialog.
        if (requestCode != REQUEST_CODE || resultCode != Activity.RESULT_OK) return;
        String text = data != null ? data.getStringExtra("SCAN_RESULT") : null;
        DaltaniaRoutingController router = DaltaniaAppController.router;
        // isOwnSitePage is false without a router, so tabScreens is only checked when a router
        // exists; a site link also needs the tabs to have been built.
        boolean siteLink = text != null && (text.startsWith("https://") || text.startsWith("http://"))
                && DaltaniaBridgeController.isOwnSitePage(text) && !router.tabScreens.isEmpty();
        if (siteLink) {
            router.handleUrlRouting(text, null);
            return;
        }
        // Any other outcome, including a null text, shows the invalid-code dialog.
        new AlertDialog.Builder(activity)
                .setTitle(DaltaniaI18n.get("QR_INVALID_TITLE"))
                .setMessage(DaltaniaI18n.get("QR_INVALID_MESSAGE"))
                .setPositiveButton(DaltaniaI18n.get("OK"), null)
                .show();
    }
}
