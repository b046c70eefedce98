package com.daltania.app.services;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Learns the custom properties (`--name: value`) that the app CSS declares, so native colours
 * written as `var(--name)` in the config follow the site's theme. Views that paint such colours
 * listen for changes.
 */
public final class DaltaniaCssVariableResolver {

    private static final DaltaniaCssVariableResolver INSTANCE = new DaltaniaCssVariableResolver();
    private static final Pattern DECLARATION = Pattern.compile("--([A-Za-z0-9_-]+)\\s*:\\s*([^;}]+)");
    private static final Pattern VAR = Pattern.compile("var\\(\\s*--([A-Za-z0-9_-]+)\\s*(?:,\\s*([^)]*))?\\)");

    private final Map<String, String> variables = new HashMap<>();
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    public static DaltaniaCssVariableResolver getInstance() {
        return INSTANCE;
    }

    private DaltaniaCssVariableResolver() {}

    public void addListener(Runnable listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(Runnable listener) {
        listeners.remove(listener);
    }

    /** Replaces the known variables with those of this CSS; listeners run only on a change. */
    public void updateFromCss(String css) {
        Map<String, String> next = new HashMap<>();
        if (css != null) {
            Matcher m = DECLARATION.matcher(css);
            while (m.find()) next.put(m.group(1), m.group(2).trim());
        }
        synchronized (variables) {
            if (next.equals(variables)) return;
            variables.clear();
            variables.putAll(next);
        }
        for (Runnable l : listeners) l.run();
    }

    /** `var(--name)` or `var(--name, fallback)` → the value; null when unknown without fallback. */
    public String resolve(String expression) {
        if (expression == null) return null;
        Matcher m = VAR.matcher(expression.trim());
        if (!m.matches()) return null;
        synchronized (variables) {
            String value = variables.get(m.group(1));
            if (value != null) return value;
        }
        return m.group(2) != null ? m.group(2).trim() : null;
    }
}
