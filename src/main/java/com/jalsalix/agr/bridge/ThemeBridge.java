package com.jalsalix.agr.bridge;

import com.zenvenex.Engine;
import com.zenvenex.Environment;
import com.zenvenex.ast.zenvenexException;
import com.zenvenex.types.ZenvenexCallback;
import com.zenvenex.types.ZenvenexString;
import com.zenvenex.types.ZenvenexType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The Java side of the {@code theme} module: the {@link ThemeContext} each theme engine is bound
 * to, and the extern of the module's {@code theme} static class.
 */
public final class ThemeBridge {

    /** Engine to context. Weak keys, so an unloaded theme's engine is not kept alive. */
    private static final Map<Engine, ThemeContext> CONTEXTS = Collections.synchronizedMap(new WeakHashMap<>());

    /** For the engine, which creates the {@code theme} object. */
    public ThemeBridge() {
    }

    /** Binds the context a theme engine's scripts see; null unbinds it (theme unload). */
    public static void bindContext(Engine engine, ThemeContext ctx) {
        if (ctx == null) CONTEXTS.remove(engine);
        else CONTEXTS.put(engine, ctx);
    }

    /** {@code theme.getDecorationLayer()}: the layer over the graphics pane, as an {@code AgrPane}. */
    public ZenvenexType getDecorationLayer(Environment env, ArrayList<ZenvenexType> args) throws zenvenexException {
        return AgrBridge.paneObject(env, context(env).getDecorationLayer());
    }

    /** {@code theme.getThemeDir()}: the installed theme's directory, or null for a built-in theme. */
    public ZenvenexType getThemeDir(Environment env, ArrayList<ZenvenexType> args) throws zenvenexException {
        ThemeContext ctx = context(env);
        return ctx.getThemeDir() == null ? null : new ZenvenexString(ctx.getThemeDir().toString());
    }

    /**
     * {@code theme.onGraphicsReady(cb)}: runs {@code cb()} once the FXGL scene exists (again after
     * an engine reset); null drops it.
     */
    public ZenvenexType onGraphicsReady(Environment env, ArrayList<ZenvenexType> args) throws zenvenexException {
        ZenvenexType cb = args.isEmpty() ? null : args.get(0);
        if (cb != null && !cb.isNull() && !(cb instanceof ZenvenexCallback)) {
            throw new zenvenexException("theme.onGraphicsReady(): expected a callback or null.");
        }
        context(env).setGraphicsReadyCallback(cb instanceof ZenvenexCallback c ? c : null);
        return null;
    }

    private static ThemeContext context(Environment env) throws zenvenexException {
        ThemeContext ctx = CONTEXTS.get(env.getEngine());
        if (ctx == null) throw new zenvenexException("theme: no theme context is bound to this engine.");
        return ctx;
    }
}
