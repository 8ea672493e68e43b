package com.jalsalix.zenvenex.stdlib;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import java.util.List;

import javafx.css.PseudoClass;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.stage.Stage;

/**
 * Composed custom title bar. A band on top of the window: a left title label, a stretch
 * spacer, and a right row of {@code FxTitleBarButton}s (in the order given by the caller).
 * The bar body drags the window (un-maximizing a maximized window as it moves),
 * double-clicking toggles maximize, and a focus listener restyles the whole bar (via the
 * {@code inactive} pseudo-class) for active vs. inactive windows. Button clicks are consumed
 * so they don't also trigger the bar's double-click maximize.
 */
public final class FxTitleBar extends HBox {
    private static final PseudoClass INACTIVE = PseudoClass.getPseudoClass("inactive");
    private static final int GLYPH_SIZE = 13;

    private final Stage stage;
    /**
     * Set only when a MAXIMIZE button is built; otherwise it stays null, which updateMaxIcon
     * checks.
     */
    private FontAwesomeIconView maxIcon; // kept so we can swap maximize <-> restore

    public FxTitleBar(Stage stage, String title, List<FxTitleBarButton> buttons, Runnable closeAction) {
        this.stage = stage;
        getStyleClass().add("fx-titlebar");
        setAlignment(Pos.CENTER_LEFT);

        // (a) Left title label.
        Label titleLabel = new Label(title != null ? title : "");
        // A null title shows as an empty label.
        titleLabel.getStyleClass().add("fx-titlebar-title");

        // (b) Region spacer that absorbs the remaining width, pushing buttons right.
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        // (c) Button strip, in the order given by the caller.
        HBox buttonBox = new HBox();
        buttonBox.getStyleClass().add("fx-titlebar-buttons");
        buttonBox.setAlignment(Pos.CENTER_RIGHT);
        for (FxTitleBarButton b : buttons) {
            buttonBox.getChildren().add(buildButton(b, closeAction));
        }

        getChildren().addAll(titleLabel, spacer, buttonBox);

        // (d) Drag + double-click + maximize icon + focus behavior.
        wireDrag(stage, this);
        // The icon is refreshed only on later maximize changes, not here at construction.
        stage.maximizedProperty().addListener((obs, was, is) -> updateMaxIcon());
        // The inactive pseudo-class is set only on focus changes, so a bar built for an unfocused
        // stage starts without it.
        stage.focusedProperty().addListener((obs, was, has) -> pseudoClassStateChanged(INACTIVE, !has));
    }

    /**
     * On-press-mark, on-drag-move drag of an undecorated stage from any node. On primary
     * press records the cursor-to-stage offset; on primary drag, if the stage is maximized
     * it un-maximizes first (re-anchoring the offset so it doesn't jump), then moves the
     * stage with the cursor. Double-clicking toggles maximize.
     */
    public static void wireDrag(Stage stage, Node bar) {
        // Shared by the press and drag handlers of this node; each wireDrag call gets its own
        // pair.
        double[] offset = new double[2]; // [dx, dy] cursor-to-stage on press
        bar.addEventHandler(MouseEvent.MOUSE_PRESSED, e -> {
            if (e.getButton() == MouseButton.PRIMARY) {
                // Example: a press at screen (500, 300) with the stage at (400, 280) stores an
                // offset of (100, 20).
                offset[0] = e.getScreenX() - stage.getX();
                offset[1] = e.getScreenY() - stage.getY();
            }
        });
        bar.addEventHandler(MouseEvent.MOUSE_DRAGGED, e -> {
            if (e.getButton() != MouseButton.PRIMARY) return;
            if (stage.isMaximized()) {
                // Un-maximize, then re-anchor so the window doesn't jump under the cursor.
                stage.setMaximized(false);
                // Clamp the offset so the cursor stays over the window after un-maximizing: x to
                // half the width read at this point, y to 18 px down from the top.
                offset[0] = Math.min(offset[0], stage.getWidth() / 2.0);
                offset[1] = Math.min(offset[1], 18.0);
            }
            stage.setX(e.getScreenX() - offset[0]);
            stage.setY(e.getScreenY() - offset[1]);
        });
        bar.addEventHandler(MouseEvent.MOUSE_CLICKED, e -> {
            if (e.getButton() == MouseButton.PRIMARY && e.getClickCount() == 2) {
                stage.setMaximized(!stage.isMaximized());
            }
        });
    }

    private Button buildButton(FxTitleBarButton type, Runnable closeAction) {
        FontAwesomeIconView icon = new FontAwesomeIconView(type.glyph());
        icon.setGlyphSize(GLYPH_SIZE);
        icon.getStyleClass().add("fx-titlebar-icon");

        Button b = new Button();
        b.setGraphic(icon);
        // Not focus-traversable, so the chrome is left out of keyboard focus traversal.
        b.setFocusTraversable(false);
        b.getStyleClass().add("fx-titlebar-button");
        // Example: CLOSE gives the id "fx-titlebar-close".
        b.setId("fx-titlebar-" + type.name().toLowerCase());
        b.setTooltip(new Tooltip(tipFor(type)));

        // Click must not reach the bar's double-click maximize handler.
        b.addEventHandler(MouseEvent.MOUSE_CLICKED, e -> e.consume());

        if (type == FxTitleBarButton.MINIMIZE) {
            b.setOnAction(e -> stage.setIconified(true));
        } else if (type == FxTitleBarButton.MAXIMIZE) {
            maxIcon = icon;
            b.setOnAction(e -> stage.setMaximized(!stage.isMaximized()));
        } else if (type == FxTitleBarButton.CLOSE) {
            b.getStyleClass().add("fx-titlebar-close");
            // Only closeAction runs; the stage is not closed here.
            b.setOnAction(e -> closeAction.run());
        }
        return b;
    }

    private String tipFor(FxTitleBarButton type) {
        if (type == FxTitleBarButton.MINIMIZE) return "Minimize";
        if (type == FxTitleBarButton.MAXIMIZE) return "Maximize";
        return "Close";
    }

    private void updateMaxIcon() {
        if (maxIcon == null) return;
        // Maximized -> "restore" (clone) glyph; otherwise the maximize (square) glyph.
        FontAwesomeIcon glyph = FontAwesomeIcon.SQUARE_ALT;
        if (stage.isMaximized()) glyph = FontAwesomeIcon.CLONE;
        maxIcon.setIcon(glyph);
    }
}
