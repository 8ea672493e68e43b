package com.jalsalix.agr.ui;

import com.jalsalix.agr.keys.AgrAction;
import com.jalsalix.agr.keys.KeyBindings;

import java.util.function.DoubleConsumer;

import javafx.event.EventHandler;
import javafx.scene.Parent;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.Region;

/**
 * Handles the font-increase / decrease / reset key bindings and Ctrl/Cmd + scroll-wheel
 * to resize a specific pane's font.  Each call to {@link #install} wires its
 * own independent size, base default, and callback — so each pane can zoom
 * independently.
 *
 * Scroll filters are registered on {@code node} AND on {@code node.getParent()}.
 */
public final class FontZoom {

    private static final double MIN  = 6.0;
    private static final double MAX  = 48.0;
    private static final double STEP = 1.0;

    private final KeyBindings keys;

    public FontZoom(KeyBindings keys) {
        this.keys = keys;
    }

    /**
     * Install font-zoom handlers on {@code node}.
     *
     * @param node         the pane to resize
     * @param themeDefault size to use when the user is on theme default
     * @param saved        previously-saved size (0 = no override yet)
     * @param onChange     called with the new size (0 = reset to theme) so
     *                     the caller can persist it
     */
    public void install(Region node, double themeDefault, double saved,
                        DoubleConsumer onChange) {
        final Size s = new Size();
        s.base  = themeDefault;
        // A saved size of 0 or below means no override, so the pane keeps the theme's font until
        // the first zoom step.
        s.value = saved > 0 ? saved : 0;
        apply(node, s);

        // ── Keyboard ──
        node.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            if (keys.matches(AgrAction.FONT_INCREASE, e)) {
                step(node, s, onChange, +1); e.consume();
            } else if (keys.matches(AgrAction.FONT_DECREASE, e)) {
                step(node, s, onChange, -1); e.consume();
            } else if (keys.matches(AgrAction.FONT_RESET, e)) {
                reset(node, s, onChange); e.consume();
            }
        });

        // ── Scroll wheel ──
        // Registered on the node itself AND its direct parent.
        final EventHandler<ScrollEvent> zoomOnCtrlScroll = e -> {
            // Only the sign of the delta counts, so each scroll event is one step whatever its
            // size; zero-delta events fall through unconsumed.
            if (e.isShortcutDown() && e.getDeltaY() != 0) {
                step(node, s, onChange, e.getDeltaY() > 0 ? +1 : -1);
                e.consume();
            }
        };
        node.addEventFilter(ScrollEvent.SCROLL, zoomOnCtrlScroll);
        // The parent is read once here, so a node not yet attached gets only its own filter, and a
        // later reparent is not followed.
        Parent parent = node.getParent();
        if (parent != null)
            parent.addEventFilter(ScrollEvent.SCROLL, zoomOnCtrlScroll);
    }

    // ── Internal helpers ──

    private void step(Region node, Size s, DoubleConsumer onChange, int direction) {
        // With no override, the first step starts from the theme base, e.g. base 13 and +1 gives
        // 14.
        double current = (s.value > 0) ? s.value : s.base;
        s.value = clamp(current + direction * STEP);
        apply(node, s);
        onChange.accept(s.value);
    }

    private void reset(Region node, Size s, DoubleConsumer onChange) {
        s.value = 0;
        // Clearing the inline style is the only way back to the theme size, because apply skips a
        // value of 0 and never clears the style.
        node.setStyle("");
        onChange.accept(0.0);
    }

    private void apply(Region node, Size s) {
        if (s.value > 0)
            node.setStyle("-fx-font-size: " + s.value + "px;");
    }

    /**
     * Keeps sizes within 6..48; stepping past a limit still fires onChange with the clamped value,
     * e.g. 48 + 1 reports 48.
     */
    private static double clamp(double v) { return Math.max(MIN, Math.min(MAX, v)); }

    // ── Holder ──

    private static final class Size { double base, value; }
}
