/*
 * Shows a confirmation dialog for a file link. If the user accepts, it builds a DownloadManager
 * request that carries the WebView cookies for that URL and enqueues it into the public Downloads
 * folder. confirmAndDownload works out the name once and passes it to enqueue, so the dialog text,
 * notification title and saved file name always match.
 */
package com.daltania.app.services;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.URLUtil;

import com.daltania.app.models.DaltaniaI18n;

/** File links: asks first, then hands the file to the system's DownloadManager. */
public final class DaltaniaDownloadService {

    private DaltaniaDownloadService() {}

    /** An empty filename is taken from the URL. */
    public static void confirmAndDownload(Activity activity, String url, String filename) {
        // Nothing is shown for a null or destroyed activity or a null url, and the caller gets no
        // signal either way.
        if (activity == null || activity.isDestroyed() || url == null) return;
        // With no Content-Disposition or MIME type, guessFileName works from the URL path alone: a
        // URL ending in /files/report.pdf gives report.pdf.
        String name = filename != null && !filename.isEmpty() ? filename : URLUtil.guessFileName(url, null, null);
        new AlertDialog.Builder(activity)
                .setTitle(DaltaniaI18n.get("DOWNLOAD_TITLE"))
                .setMessage(String.format(DaltaniaI18n.get("DOWNLOAD_MESSAGE"), name))
                .setPositiveButton(DaltaniaI18n.get("DOWNLOAD"), (d, w) -> enqueue(activity, url, name))
                .setNegativeButton(DaltaniaI18n.get("CANCEL"), null)
                .show();
    }

    private static void enqueue(Activity activity, String url, String name) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // Files behind a login need the session the WebViews hold.
        String cookie = CookieManager.getInstance().getCookie(url);
        if (cookie != null) request.addRequestHeader("Cookie", cookie);
        request.setTitle(name);
        // The notification stays during the download and after it completes.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The file is saved under the public Downloads directory with the same name the dialog
        // showed.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
        ((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
    }
}
