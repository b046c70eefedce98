package com.daltania.app.services;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;

import com.daltania.app.controllers.DaltaniaAppController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * File inputs and camera / microphone requests of pages, answered through the activity's
 * ActivityResultRegistry.
 */
public final class DaltaniaFileChooserService {

    private static final DaltaniaFileChooserService INSTANCE = new DaltaniaFileChooserService();
    private static final AtomicInteger NEXT_KEY = new AtomicInteger();

    private ValueCallback<Uri[]> pending;

    public static DaltaniaFileChooserService getInstance() {
        return INSTANCE;
    }

    private DaltaniaFileChooserService() {}

    /** Opens the system picker; the page gets the chosen files, or null when nothing is chosen. */
    public boolean launch(ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) {
        ComponentActivity activity = host();
        if (activity == null || callback == null || params == null) return false;
        // One chooser at a time: a page that asks again has its earlier request cancelled, since
        // a WebView waits on every callback it hands out.
        if (pending != null) pending.onReceiveValue(null);
        pending = callback;
        launchOnce(activity, new ActivityResultContracts.StartActivityForResult(), params.createIntent(), result -> {
            ValueCallback<Uri[]> cb = pending;
            pending = null;
            if (cb != null) cb.onReceiveValue(chosenUris(result.getResultCode(), result.getData()));
        });
        return true;
    }

    private static Uri[] chosenUris(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) return null;
        if (data.getClipData() != null) {
            Uri[] uris = new Uri[data.getClipData().getItemCount()];
            for (int i = 0; i < uris.length; i++) uris[i] = data.getClipData().getItemAt(i).getUri();
            return uris;
        }
        return data.getData() != null ? new Uri[]{ data.getData() } : null;
    }

    /** Camera and microphone: granted for the resources whose Android permission the user gives. */
    public void handleWebPermissionRequest(PermissionRequest request) {
        ComponentActivity activity = host();
        List<String> permissions = new ArrayList<>();
        for (String resource : request.getResources()) {
            String p = permissionFor(resource);
            if (p != null) permissions.add(p);
        }
        // Other resources (protected media, MIDI) are not offered to pages.
        if (activity == null || permissions.isEmpty()) {
            request.deny();
            return;
        }
        launchOnce(activity, new ActivityResultContracts.RequestMultiplePermissions(),
                permissions.toArray(new String[0]), (Map<String, Boolean> result) -> {
            List<String> granted = new ArrayList<>();
            for (String resource : request.getResources()) {
                String p = permissionFor(resource);
                if (p != null && Boolean.TRUE.equals(result.get(p))) granted.add(resource);
            }
            if (granted.isEmpty()) request.deny();
            else request.grant(granted.toArray(new String[0]));
        });
    }

    /** The Android permission behind a page's camera or microphone request; null for others. */
    private static String permissionFor(String resource) {
        if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) return Manifest.permission.CAMERA;
        if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) return Manifest.permission.RECORD_AUDIO;
        return null;
    }

    /** Registers a one-shot launcher, launches it and unregisters it when its result arrives. */
    static <I, O> void launchOnce(ComponentActivity activity, ActivityResultContract<I, O> contract,
                                  I input, ActivityResultCallback<O> callback) {
        @SuppressWarnings("unchecked")
        ActivityResultLauncher<I>[] launcher = new ActivityResultLauncher[1];
        launcher[0] = activity.getActivityResultRegistry().register(
                "daltania_request_" + NEXT_KEY.incrementAndGet(), contract, result -> {
                    launcher[0].unregister();
                    callback.onActivityResult(result);
                });
        launcher[0].launch(input);
    }

    private static ComponentActivity host() {
        Activity a = DaltaniaAppController.getSharedActivity();
        return a instanceof ComponentActivity && !a.isDestroyed() ? (ComponentActivity) a : null;
    }
}
