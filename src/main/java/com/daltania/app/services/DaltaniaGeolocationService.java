package com.daltania.app.services;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.webkit.GeolocationPermissions;

import androidx.activity.ComponentActivity;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

/** A page's geolocation request: allowed once the app holds the location permission. */
public final class DaltaniaGeolocationService {

    private DaltaniaGeolocationService() {}

    public static void handlePermissionRequest(Activity activity, String origin,
                                               GeolocationPermissions.Callback callback) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            callback.invoke(origin, true, false);
            return;
        }
        if (!(activity instanceof ComponentActivity)) {
            callback.invoke(origin, false, false);
            return;
        }
        // Not retained: the page asks again on its next request, and the user decides again.
        DaltaniaFileChooserService.launchOnce((ComponentActivity) activity,
                new ActivityResultContracts.RequestPermission(), Manifest.permission.ACCESS_FINE_LOCATION,
                granted -> callback.invoke(origin, Boolean.TRUE.equals(granted), false));
    }
}
