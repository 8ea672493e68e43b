package com.jalsalix.zenvenex.stdlib;

import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

/**
 * Drawn window decorations.
 *
 * <ul>
 *   <li>{@link #wrap} — wraps a content {@link Parent} in a window-frame {@link BorderPane} (which
 *       carries the {@code fx-window} style class), with a title bar at top, and a drag-to-resize
 *       overlay on top when {@code resizable} is true. When {@code resizable} is false, returns the
 *       plain framed {@code BorderPane} (no overlay).</li>
 *   <li>{@link #resizeBounds} — the pure edge/corner drag math. Clamps each axis to a minimum
 *       bound and keeps the opposite edge's screen position fixed when a left/top edge is dragged,
 *       so a resize that would shrink past the minimum doesn't drift.</li>
 * </ul>
 */
public final class FxWindowDecorations {
    /** Thickness (px) of the edge strips. */
    private static final double EDGE = 6;
    /** Side (px) of the square corner handles. */
    private static final double CORNER = 12;
    /** Minimum resizable dimensions (px), applied per axis. */
    private static final double MIN_WIDTH = 200;
    private static final double MIN_HEIGHT = 120;

    /** A single drag zone on the resizable overlay. */
    public enum ResizeZone { N, S, E, W, NE, NW, SE, SW }

    private FxWindowDecorations() {
    }

    /**
     * Lays out the framed window: {@code titleBar} pinned top, {@code content} centered. The frame
     * {@link BorderPane} gets the {@code fx-window} style class. When {@code resizable} is true, the
     * frame is wrapped together with a drag-to-resize overlay in a {@link StackPane}.
     *
     * @param stage the window stage (used to read/move bounds during a drag)
     * @param titleBar the window chrome
     * @param content the layout to fill the frame's center
     * @param resizable when false, no resize overlay is added (plain framed border pane is returned)
     * @return the scene root: a {@code BorderPane} (resizable == false) or a {@code StackPane} holding
     *         the framed {@code BorderPane} plus the drag-to-resize overlay (resizable == true)
     */
    public static Parent wrap(final Stage stage, final Node titleBar, final Parent content, final boolean resizable) {
        final BorderPane windowPane = new BorderPane();
        windowPane.getStyleClass().add("fx-window");
        windowPane.setTop(titleBar);
        windowPane.setCenter(content);

        if (!resizable) {
            return windowPane;
        }

        final StackPane root = new StackPane();
        // The overlay is added last so it sits on top and its strips receive presses before the
        // framed content.
        root.getChildren().addAll(windowPane, new ResizeOverlay(stage));

        return root;
    }

    /**
     * Pure edge/corner drag math: given a start frame and a cursor delta, returns the new
     * {@code {x, y, width, height}} bounds. Each axis is clamped to its minimum; when a left or top
     * edge is dragged, the opposite edge's screen position is kept fixed (the new origin is
     * derived from the clamped extent). No JavaFX references.
     *
     * @param zone which edge/corner is being dragged
     * @param startX frame x at drag start (screen coords)
     * @param startY frame y at drag start (screen coords)
     * @param startW frame width at drag start
     * @param startH frame height at drag start
     * @param dx cursor x delta since drag start (screen coords)
     * @param dy cursor y delta since drag start (screen coords)
     * @return {@code new double[]{x, y, width, height}}
     */
    public static double[] resizeBounds(
            final ResizeZone zone,
            final double startX, final double startY, final double startW, final double startH,
            final double dx, final double dy) {
        double x = startX;
        double y = startY;
        double w = startW;
        double h = startH;

        // East/west drags change width; west also moves (keeps the east edge fixed).
        if (isEast(zone)) {
            // Example: startW 800 and dx -700 gives max(200, 100) = 200.
            w = Math.max(MIN_WIDTH, startW + dx);
        }
        if (isWest(zone)) {
            w = Math.max(MIN_WIDTH, startW - dx);
            // Example: startX 100, startW 300, dx 250 gives w = max(200, 50) = 200 and x = 200.
            // The east edge stays at 400 instead of the origin following the cursor to 350.
            x = startX + (startW - w);
        }

        // South/north drags change height; north also moves (keeps the south edge fixed).
        if (isSouth(zone)) {
            h = Math.max(MIN_HEIGHT, startH + dy);
        }
        if (isNorth(zone)) {
            h = Math.max(MIN_HEIGHT, startH - dy);
            // Same rule as west: the origin moves only by the clamped height change, keeping the
            // south edge fixed.
            y = startY + (startH - h);
        }

        // Corner zones pass two of the branches, one per axis; no zone is both east and west or
        // both north and south.
        return new double[] { x, y, w, h };
    }

    private static boolean isNorth(final ResizeZone z) {
        return (z == ResizeZone.N) || (z == ResizeZone.NE) || (z == ResizeZone.NW);
    }

    private static boolean isSouth(final ResizeZone z) {
        return (z == ResizeZone.S) || (z == ResizeZone.SE) || (z == ResizeZone.SW);
    }

    private static boolean isEast(final ResizeZone z) {
        return (z == ResizeZone.E) || (z == ResizeZone.NE) || (z == ResizeZone.SE);
    }

    private static boolean isWest(final ResizeZone z) {
        return (z == ResizeZone.W) || (z == ResizeZone.NW) || (z == ResizeZone.SW);
    }

    private static Cursor cursorFor(final ResizeZone z) {
        switch (z) {
        case N: return Cursor.N_RESIZE;
        case S: return Cursor.S_RESIZE;
        case E: return Cursor.E_RESIZE;
        case W: return Cursor.W_RESIZE;
        case NE: return Cursor.NE_RESIZE;
        case NW: return Cursor.NW_RESIZE;
        case SE: return Cursor.SE_RESIZE;
        // default covers SW.
        default: return Cursor.SW_RESIZE;
        }
    }

    /**
     * Full-area, fixed-pixel-zone resize overlay. {@code setPickOnBounds(false)}; eight edge/corner
     * {@link Region}s are laid out in {@link #layoutChildren()} from the current dimensions, each with
     * a fixed pixel size. Press/drag on a zone region records the start frame + cursor and applies
     * {@link #resizeBounds} live to the stage. No double-click handling (drag-only).
     */
    private static final class ResizeOverlay extends Pane {
        /**
         * A private key object, so the zone tag cannot clash with other entries in the node
         * properties.
         */
        private static final Object ZONE_KEY = new Object();

        private final Stage stage;

        private double startScreenX;
        private double startScreenY;
        private double startX;
        private double startY;
        private double startW;
        private double startH;

        ResizeOverlay(final Stage stage) {
            this.stage = stage;
            // Pass through clicks outside the edge/corner strips so the content beneath stays interactive.
            setPickOnBounds(false);

            for (final ResizeZone zone : ResizeZone.values()) {
                this.getChildren().add(makeHandle(zone));
            }
        }

        private Region makeHandle(final ResizeZone zone) {
            final Region handle = new Region();
            // The handle has no fill, so picking on bounds is what lets its whole rectangle
            // receive the mouse.
            handle.setPickOnBounds(true);
            handle.setCursor(cursorFor(zone));
            handle.getProperties().put(ZONE_KEY, zone);

            handle.addEventHandler(MouseEvent.MOUSE_PRESSED, e -> onPressed(e));
            handle.addEventHandler(MouseEvent.MOUSE_DRAGGED, e -> onDragged(e, zone));

            return handle;
        }

        private void onPressed(final MouseEvent e) {
            // Ignored while maximized; the start frame is recorded only on a primary press.
            if (e.getButton() != MouseButton.PRIMARY || stage.isMaximized()) {
                return;
            }
            this.startScreenX = e.getScreenX();
            this.startScreenY = e.getScreenY();
            this.startX = stage.getX();
            this.startY = stage.getY();
            this.startW = stage.getWidth();
            this.startH = stage.getHeight();
            // Consumed so ancestor handlers do not also act on the press.
            e.consume();
        }

        private void onDragged(final MouseEvent e, final ResizeZone zone) {
            if (e.getButton() != MouseButton.PRIMARY || stage.isMaximized()) {
                return;
            }
            // Deltas are measured from the press point, not the last event, so every drag step
            // recomputes from the same start frame and errors do not accumulate.
            final double dx = e.getScreenX() - this.startScreenX;
            final double dy = e.getScreenY() - this.startScreenY;
            final double[] b = resizeBounds(zone, this.startX, this.startY, this.startW, this.startH, dx, dy);
            // X and y are set only when they change, so E, S and SE drags never move the stage
            // origin.
            if (b[0] != stage.getX()) {
                stage.setX(b[0]);
            }
            if (b[1] != stage.getY()) {
                stage.setY(b[1]);
            }
            stage.setWidth(b[2]);
            stage.setHeight(b[3]);
            e.consume();
        }

        @Override
        protected void layoutChildren() {
            final double w = this.getWidth();
            final double h = this.getHeight();
            // Example: an 800x600 overlay gives N/S strips 776 wide starting at x = 12, and E/W
            // strips 576 tall starting at y = 12; edge lengths floor at 0 when the overlay is
            // smaller than two corners.
            final double edgeW = Math.max(0, w - (2 * CORNER));
            final double edgeH = Math.max(0, h - (2 * CORNER));

            for (final Node node : this.getChildren()) {
                // Every child carries ZONE_KEY because the constructor adds only handles; a child
                // without it would make the switch throw a NullPointerException.
                final ResizeZone zone = (ResizeZone) node.getProperties().get(ZONE_KEY);
                switch (zone) {
                case N:
                    node.resizeRelocate(CORNER, 0, edgeW, EDGE);
                    break;
                case S:
                    node.resizeRelocate(CORNER, h - EDGE, edgeW, EDGE);
                    break;
                case E:
                    node.resizeRelocate(w - EDGE, CORNER, EDGE, edgeH);
                    break;
                case W:
                    node.resizeRelocate(0, CORNER, EDGE, edgeH);
                    break;
                case NE:
                    node.resizeRelocate(w - CORNER, 0, CORNER, CORNER);
                    break;
                case NW:
                    node.resizeRelocate(0, 0, CORNER, CORNER);
                    break;
                case SE:
                    node.resizeRelocate(w - CORNER, h - CORNER, CORNER, CORNER);
                    break;
                default: // SW
                    node.resizeRelocate(0, h - CORNER, CORNER, CORNER);
                    break;
                }
            }
        }
    }
}
