package com.daltania.stubs;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * STAND-IN for the push service's SDK (Firebase Cloud Messaging), which no registry here serves
 * and which needs Google's servers. It hands out this install's push token: made once, kept in
 * prefs, and the same on every later call, as a registration token is until it is rotated.
 */
public final class PushTokenSource {

    private static final String TOKEN_KEY = "stub.push_token";

    private PushTokenSource() {}

    public static String getToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("PushTokenStub", Context.MODE_PRIVATE);
        String token = prefs.getString(TOKEN_KEY, null);
        if (token == null) {
            token = "stub-" + UUID.randomUUID();
            prefs.edit().putString(TOKEN_KEY, token).apply();
        }
        return token;
    }
}
