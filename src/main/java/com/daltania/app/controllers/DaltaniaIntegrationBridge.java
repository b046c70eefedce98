package com.daltania.app.controllers;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * In-process registry that maps a message type to a handler and dispatches
 * JSON payloads to it.
 */
public final class DaltaniaIntegrationBridge {

    private static final DaltaniaIntegrationBridge INSTANCE = new DaltaniaIntegrationBridge();

    public static DaltaniaIntegrationBridge shared() {
        return INSTANCE;
    }

    public interface Handler {
        void handle(JSONObject payload);
    }

    private final Object lock = new Object();
    private final Map<String, Handler> handlers = new HashMap<>();

    private DaltaniaIntegrationBridge() {}

    /** Register a handler for a message type; the last registration wins. */
    public void register(String messageType, Handler handler) {
        if (messageType == null || handler == null) return;
        synchronized (lock) {
            handlers.put(messageType, handler);
        }
    }

    /** Dispatch a payload to its registered handler. Returns `true` if a
     *  handler was found and called. */
    public boolean dispatch(String messageType, JSONObject payload) {
        if (messageType == null) return false;
        final Handler h;
        // The handler is looked up under the lock but invoked outside it. A handler can therefore
        // call register or dispatch without deadlock, and it runs on the caller's thread.
        synchronized (lock) {
            h = handlers.get(messageType);
        }
        if (h == null) return false;
        // The payload is passed through unchanged, including null.
        h.handle(payload);
        return true;
    }
}
