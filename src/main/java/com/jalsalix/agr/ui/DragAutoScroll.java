package com.jalsalix.agr.ui;

import javafx.animation.AnimationTimer;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.fxmisc.richtext.GenericStyledArea;
import org.fxmisc.richtext.NavigationActions;

/**
 * Drag-selection auto-scroll for RichTextFX {@link GenericStyledArea}s.
 *
 * <p>This filter catches {@code MOUSE_DRAGGED} events whose y is within
 * {@link #HOT_ZONE} px of either edge (or beyond it), kicks an
 * {@link AnimationTimer} that scrolls {@code scrollYBy} at a velocity that
 * grows with how far the pointer has moved toward and past the edge, and
 * re-hits the text at the pinned point so the selection tracks the
 * autoscroll.</p>
 *
 * <p>Mouse-up stops the loop.</p>
 */
public final class DragAutoScroll {

    /**
     * Zones overlap when the area is shorter than 56 px; the top zone then wins.
     */
    private static final double HOT_ZONE       = 28;     // px from top/bottom edge
    private static final double MIN_SPEED      = 60;     // px/sec on entering the hot zone
    private static final double EDGE_SPEED     = 700;    // px/sec at the viewport edge
    private static final double PAST_GAIN      = 10;     // px/sec added per px past the viewport edge
    private static final double MAX_SPEED      = 2000;   // cap so far-out drags don't yank the doc

    private final GenericStyledArea<?, ?, ?> area;
    private final Ticker                     ticker = new Ticker();
    private double                           pointX;
    private double                           pointY;
    private double                           speed;
    private boolean                          running = false;

    private DragAutoScroll(GenericStyledArea<?, ?, ?> area) {
        this.area = area;
    }

    /** Wires up the autoscroll on {@code area}. One install per area. */
    public static void install(GenericStyledArea<?, ?, ?> area) {
        DragAutoScroll s = new DragAutoScroll(area);
        area.addEventFilter(MouseEvent.MOUSE_DRAGGED, s::onDragged);
        area.addEventFilter(MouseEvent.MOUSE_RELEASED, e -> s.stop());
    }

    private void onDragged(MouseEvent e) {
        // Only auto-scroll on primary-button drags.
        boolean primaryOnly =
                e.getButton() == MouseButton.PRIMARY
             && !e.isMiddleButtonDown()
             && !e.isSecondaryButtonDown();
        // Any other button combination cancels a scroll already in progress.
        if (!primaryOnly) { stop(); return; }
        double h = area.getHeight();
        double y = e.getY();
        double newSpeed = 0;
        // Above the top edge y is negative, so the depth exceeds HOT_ZONE and speedFor enters its
        // past-edge branch.
        if (y < HOT_ZONE) {
            newSpeed = -speedFor(HOT_ZONE - y);
        } else if (y > h - HOT_ZONE) {
            newSpeed = speedFor(y - (h - HOT_ZONE));
        }
        if (newSpeed == 0) {
            stop();
            return;
        }
        // Clamped inside the viewport so the hit test lands on visible text even when the pointer
        // is outside the area.
        pointX = clamp(e.getX(), 0, Math.max(0, area.getWidth() - 1));
        pointY = clamp(y,        0, Math.max(0, h              - 1));
        speed  = newSpeed;
        start();
        // Consumed so the area's own drag selection does not run for this event; step keeps the
        // selection in sync instead.
        e.consume();
    }

    /** Maps how deep the pointer is into the hot zone (or beyond) to a positive scroll velocity. */
    private static double speedFor(double over) {
        if (over <= HOT_ZONE) {
            // Ramp from MIN_SPEED up toward EDGE_SPEED over the hot zone.
            double t = over / HOT_ZONE;
            // Quadratic ramp: depth 14 gives t 0.5 and 60 + 640 * 0.25 = 220 px/sec; depth 28
            // gives 700.
            return MIN_SPEED + (EDGE_SPEED - MIN_SPEED) * t * t;
        }
        // Past the edge, accelerate linearly until hitting MAX.
        return Math.min(MAX_SPEED, EDGE_SPEED + (over - HOT_ZONE) * PAST_GAIN);
    }

    private void start() {
        // The running flag keeps repeated drag events from restarting the timer every frame.
        if (!running) { running = true; ticker.restart(); }
    }

    private void stop() {
        if (running) { running = false; ticker.stop(); }
    }

    private void step(double seconds) {
        area.scrollYBy(speed * seconds);
        var hit = area.hit(pointX, pointY);
        // ADJUST moves only the caret end, so the selection stretches from its original anchor.
        area.moveTo(hit.getInsertionIndex(), NavigationActions.SelectionPolicy.ADJUST);
    }

    private static double clamp(double v, double min, double max) {
        return Math.max(min, Math.min(max, v));
    }

    private final class Ticker extends AnimationTimer {
        private long last = 0;

        /**
         * Clearing last makes the first frame after a restart only record time, not scroll by a
         * stale gap.
         */
        void restart() { last = 0; super.start(); }

        @Override
        public void handle(long now) {
            if (last == 0) { last = now; return; }
            // Nanoseconds to seconds; a 16.7 ms frame at 700 px/sec scrolls about 11.7 px.
            double dt = (now - last) / 1e9;
            last = now;
            step(dt);
        }
    }
}
