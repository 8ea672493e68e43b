package com.jalsalix.agr.bridge;

import com.zenvenex.types.ZenvenexCallback;

import java.nio.file.Path;

import javafx.scene.layout.Pane;

/**
 * What a scripted theme may reach while it is active: the decoration layer over the graphics pane,
 * its package directory, and the callback it registers to run once the FXGL scene exists.
 */
public final class ThemeContext {

    private final Pane decorationLayer;
    private final Path themeDir;
    private volatile ZenvenexCallback graphicsReady;

    /**
     * @param decorationLayer the layer theme decorations go on
     * @param themeDirOrNull the installed theme's directory; null for a built-in theme
     */
    public ThemeContext(Pane decorationLayer, Path themeDirOrNull) {
        this.decorationLayer = decorationLayer;
        this.themeDir = themeDirOrNull;
    }

    /** The layer theme decorations go on. */
    public Pane getDecorationLayer() {
        return decorationLayer;
    }

    /** The installed theme's directory, or null for a built-in theme. */
    public Path getThemeDir() {
        return themeDir;
    }

    /** The callback set by {@code theme.onGraphicsReady(cb)}, or null. */
    public ZenvenexCallback getGraphicsReadyCallback() {
        return graphicsReady;
    }

    /** Sets (or with null drops) the graphics-ready callback, recording it for {@link ThemeHooks#clear}. */
    void setGraphicsReadyCallback(ZenvenexCallback cb) {
        graphicsReady = cb;
        if (cb != null) ThemeHooks.register(this);
    }
}
