package com.daltania.app.services;

import android.view.HapticFeedbackConstants;
import android.view.View;

/** A light tick for taps on native controls. */
public final class DaltaniaHapticService {

    private DaltaniaHapticService() {}

    public static void tap(View view) {
        // The caller may pass a fragment view that does not exist yet.
        if (view != null) view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    }
}
