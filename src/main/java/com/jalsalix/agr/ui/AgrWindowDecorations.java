package com.jalsalix.agr.ui;

import com.jalsalix.zenvenex.stdlib.FxTitleBar;
import com.jalsalix.zenvenex.stdlib.FxTitleBarButton;
import com.jalsalix.zenvenex.stdlib.FxWindowDecorations;

import java.util.List;

import javafx.scene.Parent;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Single place every agr window gets its chrome from: an undecorated stage
 * wrapped with the stdlib's {@link FxTitleBar} via {@link FxWindowDecorations}.
 * Stage behaviours the decorations don't cover (owner/modality, close wiring)
 * stay at the call site.
 */
public final class AgrWindowDecorations {

    private AgrWindowDecorations() {}

    /**
     * Decorates {@code stage} (whose style must not have been set yet) around
     * {@code content} and returns the node to use as the scene root, with the
     * {@code agr-window} and {@code agr-titlebar} style classes applied. The
     * title bar's close action runs {@code onClose}.
     */
    public static Parent decorate(Stage stage, String title, Parent content,
                                  boolean resizable, List<FxTitleBarButton> buttons,
                                  Runnable onClose) {
        // initStyle throws once the stage has been shown, so this must run before the first show
        // and only once per stage.
        stage.initStyle(StageStyle.UNDECORATED);
        FxTitleBar bar = new FxTitleBar(stage, title, buttons, onClose);
        // The agr-titlebar and agr-window classes let app stylesheets theme every decorated window
        // the same way.
        bar.getStyleClass().add("agr-titlebar");
        // The returned frame, not content, must become the scene root, or the title bar is lost.
        Parent frame = FxWindowDecorations.wrap(stage, bar, content, resizable);
        frame.getStyleClass().add("agr-window");
        return frame;
    }
}
