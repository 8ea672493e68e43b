package com.jalsalix.zenvenex.stdlib;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;

import java.util.List;

/**
 * The buttons a {@link FxTitleBar} can show, each with its glyph. The bar gives every button the
 * id {@code fx-titlebar-<name in lower case>} and wires its action.
 */
public enum FxTitleBarButton {
    /** Iconifies the window. */
    MINIMIZE(FontAwesomeIcon.WINDOW_MINIMIZE),
    /** Toggles maximize; the bar swaps this glyph with {@code CLONE} while maximized. */
    MAXIMIZE(FontAwesomeIcon.SQUARE_ALT),
    /** Runs the window's close action. */
    CLOSE(FontAwesomeIcon.TIMES);

    private final FontAwesomeIcon glyph;

    FxTitleBarButton(FontAwesomeIcon Glyph) {
        this.glyph = Glyph;
    }

    /** The glyph drawn on the button. */
    public FontAwesomeIcon glyph() {
        return glyph;
    }

    /** The usual set for a main window, in title-bar order: minimize, maximize, close. */
    public static List<FxTitleBarButton> defaults() {
        return List.of(MINIMIZE, MAXIMIZE, CLOSE);
    }
}
