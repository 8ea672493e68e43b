package com.jalsalix.agr.bridge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The hooks theme scripts registered through the {@code theme} module: their graphics-ready
 * callbacks. AGR clears them when a theme unloads or fails to load, so a context that outlives its
 * theme never runs a stale callback.
 */
public final class ThemeHooks {

    /** Contexts holding a callback; weak, so a dropped context is not kept alive. */
    private static final Set<ThemeContext> REGISTERED = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    private ThemeHooks() {
    }

    static void register(ThemeContext ctx) {
        REGISTERED.add(ctx);
    }

    /** Drops every registered graphics-ready callback. */
    public static void clear() {
        List<ThemeContext> all;
        synchronized (REGISTERED) {
            all = new ArrayList<>(REGISTERED);
            REGISTERED.clear();
        }
        for (ThemeContext ctx : all) ctx.setGraphicsReadyCallback(null);
    }
}
