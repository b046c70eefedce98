package com.daltania.app;

import android.content.Intent;
import android.os.Bundle;

import com.daltania.app.controllers.DaltaniaAppController;
import com.daltania.app.controllers.DaltaniaQrLoginController;
import com.daltania.app.services.DaltaniaAdsService;
import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    /** Host Activity entry point — hands startup to `DaltaniaAppController`. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DaltaniaAppController.initialize(this);
    }

    /** Replaces the current intent and forwards it to the notification handler. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, a later getIntent() would still return the launch intent instead of
        // this notification intent.
        setIntent(intent);
        DaltaniaAppController.handleNotificationIntent(intent, this);
    }

    /** Marks the app as backgrounded for the app-open ad logic. */
    @Override
    public void onPause() {
        super.onPause();
        // The ad service needs this background mark so that the next onResume can tell a return
        // from background apart from other resumes.
        DaltaniaAdsService.getInstance().markBackgrounded();
    }

    /** Lets the ad service decide whether to show an app-open ad. */
    @Override
    public void onResume() {
        super.onResume();
        DaltaniaAdsService.getInstance().maybeShowAppOpen();
    }

    /** Forwards Activity results to the QR login controller. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DaltaniaQrLoginController.handleActivityResult(this, requestCode, resultCode, data);
    }

    /**
     * Syncs the FCM token once permission request 101 is granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults can be empty when the request is cancelled, so the length is checked before
        // indexing. Only the first permission's result is considered.
        if (requestCode == 101
                && grantResults.length > 0
                && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            DaltaniaAppController.syncFcmToken(this);
        }
    }
}
