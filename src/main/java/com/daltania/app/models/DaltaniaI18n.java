/*
 * A fixed key-to-English lookup table for the texts that the native screens show.
 */
package com.daltania.app.models;

import java.util.HashMap;
import java.util.Map;

/** English texts for the native screens, by key. An unknown key is returned as it is. */
public final class DaltaniaI18n {

    private static final Map<String, String> TEXTS = new HashMap<>();
    static {
        TEXTS.put("TRY_AGAIN", "Try Again");
        TEXTS.put("NO_CONNECTION", "No internet connection. Check your connection and try again.");
        TEXTS.put("OFFLINE_MODE", "You're offline. Showing saved content.");
        TEXTS.put("QR_INVALID_TITLE", "Invalid QR code");
        TEXTS.put("QR_INVALID_MESSAGE", "This code is not a valid login code for this app.");
        TEXTS.put("DOWNLOAD_TITLE", "Download file");
        // The %s is left for the caller to fill with the file's name.
        TEXTS.put("DOWNLOAD_MESSAGE", "Download %s?");
        TEXTS.put("DOWNLOAD", "Download");
        TEXTS.put("CANCEL", "Cancel");
        TEXTS.put("OK", "OK");
        TEXTS.put("CLOSE", "Close");
    }

    private DaltaniaI18n() {}

    public static String get(String key) {
        String text = TEXTS.get(key);
        // A missing key falls back to the key itself, e.g. get("FOO") returns "FOO", never null.
        return text != null ? text : key;
    }
}
