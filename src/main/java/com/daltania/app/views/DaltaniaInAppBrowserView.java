/*
 * Stacks a full-screen white overlay over the app, holding a vertical column: a 48 dp close bar
 * below top padding equal to the status bar height, then a WebView filling the rest. The close bar
 * only runs the Runnable given to setOnClose. Removing the view and calling destroy are up to the
 * holder.
 */
package com.daltania.app.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daltania.app.controllers.DaltaniaStatusBarController;
import com.daltania.app.models.DaltaniaI18n;

/** Another site's page over the app: a bar with a close button above a plain WebView. */
public class DaltaniaInAppBrowserView extends FrameLayout {

    private final WebView webView;
    private Runnable onClose;

    @SuppressLint("SetJavaScriptEnabled")
    public DaltaniaInAppBrowserView(Activity activity) {
        super(activity);
        float density = activity.getResources().getDisplayMetrics().density;
        setBackgroundColor(Color.WHITE);
        // Clickable, so touches on the overlay are consumed instead of reaching the views
        // underneath.
        setClickable(true);
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        // The top padding keeps the close bar clear of the status bar.
        column.setPadding(0, DaltaniaStatusBarController.getStatusBarHeight(activity), 0, 0);

        TextView close = new TextView(activity);
        close.setText("✕  " + DaltaniaI18n.get("CLOSE"));
        close.setTextColor(0xFF111827);
        close.setTextSize(15);
        close.setGravity(Gravity.CENTER_VERTICAL);
        close.setPadding((int) (16 * density), 0, (int) (16 * density), 0);
        close.setBackgroundColor(0xFFF3F4F6);
        // Until setOnClose is called, tapping the bar does nothing.
        close.setOnClickListener(v -> { if (onClose != null) onClose.run(); });
        column.addView(close, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) (48 * density)));

        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Links inside stay in this browser.
        webView.setWebViewClient(new WebViewClient());
        // Zero height with weight 1 gives the WebView all the height left below the close bar.
        column.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        addView(column, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    public void setOnClose(Runnable onClose) {
        this.onClose = onClose;
    }

    /**
     * The WebView cannot be used after this, so loadUrl must not follow it.
     */
    public void destroy() {
        webView.destroy();
    }
}
