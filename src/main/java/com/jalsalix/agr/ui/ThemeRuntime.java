/*
 * Keeps at most one theme active at a time. apply first unloads the previous theme, then reads the
 * new theme's manifest. Only a theme with scripts gets a scripting engine: the engine has a
 * ThemeContext over the decoration layer bound to it, includes the fx, fxgl and theme libraries,
 * and runs the onLoad script. The engine, name, context and onUnload script name are set together
 * and cleared together by teardown. markGraphicsReady and markGraphicsDown track graphics state,
 * so the graphics-ready callback fires when graphics come up or when a theme loads after that.
 * Errors are caught and passed to the optional reporter instead of being thrown.
 */
package com.jalsalix.agr.ui;

import com.zenvenex.DefaultLoggingImpl;
import com.zenvenex.Engine;
import com.zenvenex.LoggingInt;
import com.zenvenex.types.ZenvenexCallback;
import com.zenvenex.types.ZenvenexException;
import com.zenvenex.types.ZenvenexList;
import com.zenvenex.types.ZenvenexType;
import com.jalsalix.agr.bridge.ThemeBridge;
import com.jalsalix.agr.bridge.ThemeContext;
import com.jalsalix.agr.bridge.ThemeHooks;
import com.jalsalix.zenvenex.ZenvenexLang;

import java.nio.file.Path;
import java.util.function.Consumer;

public final class ThemeRuntime
{
    /**
     * Used when isRunningJar is true; the relative path below is used otherwise.
     */
    private static final String AGR_AUS_RESOURCE = "/com/jalsalix/agr/aus";
    private static final String AGR_AUS_DEV      = "src/com/jalsalix/agr/aus";

    private final Themes themes;
    private final GraphicsPane graphics;
    private final Consumer<String> errorReporter;

    private Engine currentEngine;
    private String currentName;
    private String currentOnUnload;
    private ThemeContext currentContext;
    /**
     * Set by markGraphicsReady, so a theme loaded later gets its graphics-ready callback at once
     * in apply.
     */
    private boolean fxglReady;
    private LoggingInt logger = new DefaultLoggingImpl();

    public ThemeRuntime(Themes themes, GraphicsPane graphics, Consumer<String> errorReporter)
    {
        this.themes = themes;
        this.graphics = graphics;
        this.errorReporter = errorReporter;
    }

    public void setLogger(LoggingInt logger)
    {
        this.logger = logger;
    }

    public void apply(String name)
    {
        // Unloading comes first, so a manifest read failure returns with no theme active at all.
        unloadCurrent();
        ThemeManifest manifest;
        try
        {
            manifest = themes.manifest(name);
        }
        catch (Exception e)
        {
            report("Could not read theme '" + name + "': " + e.getMessage());
            return;
        }
        if (!manifest.hasScripts())
        {
            // The name is recorded but the engine stays null, so unloadCurrent skips the script
            // step for this theme.
            currentName = name; // Theme has no scripts; no engine is needed.
            return;
        }
        try
        {
            ZenvenexLang lang = new ZenvenexLang();
            lang.setLogger(logger);
            Engine eng = lang.setupEngine();
            if (lang.isRunningJar())
                eng.addResourceIncludePath(AGR_AUS_RESOURCE);
            else
                eng.addIncludePath(AGR_AUS_DEV);
            eng.setScriptFileName("theme-" + name);
            eng.setScriptMode(true);

            // Built-in themes get a null directory in their context.
            Path dir = themes.isBuiltin(name) ? null : themes.themeDir(name);
            ThemeContext ctx = new ThemeContext(graphics.getDecorationLayer(), dir);
            ThemeBridge.bindContext(eng, ctx);

            eng.evalLine("include fx;\ninclude fxgl;\ninclude fxgl.GameScene;\ninclude theme;\n", 1);

            if (manifest.getOnLoadScript() != null)
            {
                String src = themes.readPackageText(name, manifest.getOnLoadScript());
                // An error value is only reported here: loading carries on and the theme still
                // becomes current.
                ZenvenexType r = eng.evalLine(src, 5);
                if (r != null && r.isEx())
                    report("Theme '" + name + "' onLoad error: " + ((ZenvenexException) r).getText());
            }

            // These fields are set only after onLoad has run, so on an exception they stay cleared
            // and fireGraphicsReady does nothing.
            currentEngine = eng;
            currentName = name;
            currentContext = ctx;
            currentOnUnload = manifest.getOnUnloadScript();
            if (fxglReady)
                fireGraphicsReady();
        }
        catch (Exception e)
        {
            report("Theme '" + name + "' failed to load: " + e.getMessage());
            // The partly run scripts may already have added decorations or hooks, so the cleanup
            // matches unloadCurrent's.
            teardown();
            graphics.clearDecorations();
            ThemeHooks.clear();
        }
    }

    public void unloadCurrent()
    {
        if (currentEngine != null)
        {
            try
            {
                if (currentOnUnload != null)
                {
                    String src = themes.readPackageText(currentName, currentOnUnload);
                    // An error value is reported like an onLoad one.
                    ZenvenexType r = currentEngine.evalLine(src, 1);
                    if (r != null && r.isEx())
                        report("Theme '" + currentName + "' onUnload error: " + ((ZenvenexException) r).getText());
                }
            }
            catch (Exception e)
            {
                report("Theme '" + currentName + "' onUnload error: " + e.getMessage());
            }
            // Unbind the theme context from the old engine.
            ThemeBridge.bindContext(currentEngine, null);
        }
        // Runs even without an engine, so the name of a script-less theme is cleared as well.
        teardown();
        ThemeHooks.clear();
        graphics.clearDecorations();
    }

    /** Marks graphics as ready and runs the theme's graphics-ready callback. */
    public void markGraphicsReady()
    {
        fxglReady = true;
        fireGraphicsReady();
    }

    /** Marks graphics as no longer ready. */
    public void markGraphicsDown()
    {
        fxglReady = false;
    }

    private void fireGraphicsReady()
    {
        // There is nothing to call until a theme with scripts has loaded. The callback is read
        // from the context on each call.
        if (currentContext == null)
            return;
        ZenvenexCallback cb = currentContext.getGraphicsReadyCallback();
        if (cb == null)
            return;
        try
        {
            // The callback gets an empty argument list; an exception value it returns is reported
            // like a thrown one.
            ZenvenexType r = cb.call(cb.getEnv(), new ZenvenexList());
            if (r != null && r.isEx())
                report("Theme '" + currentName + "' graphics decoration error: "
                        + ((ZenvenexException) r).getText());
        }
        catch (Exception e)
        {
            report("Theme '" + currentName + "' graphics decoration error: " + e.getMessage());
        }
    }

    private void teardown()
    {
        currentEngine = null;
        currentName = null;
        currentOnUnload = null;
        currentContext = null;
    }

    private void report(String message)
    {
        // With a null reporter, messages are dropped.
        if (errorReporter != null)
            errorReporter.accept(message);
    }
}
