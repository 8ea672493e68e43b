package com.jalsalix.agr.ui;

import com.almasb.fxgl.app.FXGLPane;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * The Graphics tab's canvas: a layered container with the live FXGL viewport at the
 * bottom and an empty, transparent drawing {@link #getDrawPane() draw pane} stacked on
 * top for programs to register their own nodes.
 *
 * <p>  Small FontAwesome icon buttons toggle the theme image, open a layer menu
 * that toggles the draw pane's visibility, and clear its registered nodes. The
 * buttons stay on top so they are reachable even when the draw pane is full of
 * nodes. Mouse events over an invisible draw pane pass through to the FXGL
 * viewport below.</p>
 */
public final class GraphicsPane extends StackPane {

    private static final double ICON_SIZE = 16.0;

    private final StackPane fxglHost = new StackPane();
    private FXGLPane currentFxgl;
    private final Pane notebookHost = new Pane();
    private final Pane decorationLayer = new Pane();
    private final Pane drawPane = new Pane();
    private final StackPane controlLayer = new StackPane();
    private final VBox controlColumn = new VBox(6);
    private final CheckMenuItem drawMenuItem = new CheckMenuItem("Draw Pane");
    private final ContextMenu layerMenu = new ContextMenu(drawMenuItem);
    private Button imageButton;
    private Button layersButton;
    private Button clearButton;
    /** Called when the draw pane's visibility flips so the caller can persist it. */
    private java.util.function.Consumer<Boolean> onDrawVisibleChanged;
    /** False when the default theme image-wallpaper is user-hidden. */
    private boolean themeImageVisible = true;
    /** Called with the new value when the theme image is toggled. */
    private java.util.function.Consumer<Boolean> onThemeImageChanged;

    public GraphicsPane() {
        getStyleClass().add("agr-graphics-stack");
        fxglHost.getStyleClass().add("agr-fxgl-host");
        notebookHost.getStyleClass().add("agr-notebook-layer");
        // Hidden and unmanaged, the notebook layer takes no layout space and receives no mouse
        // events.
        notebookHost.setVisible(false);
        notebookHost.setManaged(false);
        decorationLayer.getStyleClass().add("agr-theme-decoration");
        // With bounds picking off, only the decoration shapes themselves catch the mouse; empty
        // areas pass events to the FXGL viewport.
        decorationLayer.setPickOnBounds(false);
        drawPane.getStyleClass().add("agr-draw-pane");
        // Starts hidden; an invisible node is skipped by mouse picking, so clicks reach the
        // viewport until the layer is switched on.
        drawPane.setVisible(false);
        // Must run before any state setter: setThemeImageState and setDrawVisibleState use
        // imageButton and clearButton, which are created here.
        buildControlLayer();
        // Child order is the stacking order, bottom first: FXGL, notebook, decorations, draw pane,
        // then the controls on top so the buttons stay clickable.
        getChildren().addAll(fxglHost, notebookHost, decorationLayer, drawPane, controlLayer);
    }

    /**
     * The theme-decoration layer: a real {@link Node} subtree for the active
     * theme's decorations. Sits between the FXGL viewport and the user's
     * {@link #getDrawPane() draw pane}, so FXGL renders behind it and
     * user-created nodes draw over it.
     */
    public Pane getDecorationLayer() {
        return decorationLayer;
    }

    /** Remove every node a decorator may have added. */
    public void clearDecorations() {
        decorationLayer.getChildren().clear();
    }

    /**
     * Place the FXGL canvas under the controls.  The node is
     * stretched to fill the host so it tracks window resizes. A {@code null}
     * node clears the host.
     */
    public void setFxglNode(FXGLPane pane) {
        // Unbinding first stops the replaced pane from tracking this host's size.
        if (currentFxgl != null) {
            currentFxgl.renderWidthProperty().unbind();
            currentFxgl.renderHeightProperty().unbind();
        }
        fxglHost.getChildren().clear();
        currentFxgl = pane;
        if (pane == null)
            return;
        // An unbounded max size lets the StackPane stretch the pane to fill the host.
        pane.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        pane.renderWidthProperty().bind(fxglHost.widthProperty());
        pane.renderHeightProperty().bind(fxglHost.heightProperty());
        fxglHost.getChildren().add(pane);
    }

    /** The layer programs attach their graphics to. */
    public Pane getDrawPane() {
        return drawPane;
    }

    /** Remove every node a program has registered on the draw pane. */
    public void clearDrawPane() {
        drawPane.getChildren().clear();
    }

    /** True when the draw pane is live (visible). */
    public boolean isDrawPaneVisible() {
        return drawPane.isVisible();
    }

    /** Apply the persisted draw-pane state on startup, without firing the save callback. */
    public void applyDrawPaneVisible(boolean visible) {
        // Unlike the menu action, this path never calls onDrawVisibleChanged, so restoring saved
        // state does not save it again.
        setDrawVisibleState(visible);
    }

    /** Callback fired (with the new value) whenever the draw pane is toggled. */
    public void setOnDrawPaneVisibleChanged(java.util.function.Consumer<Boolean> c) {
        this.onDrawVisibleChanged = c;
    }

    /**
     * Toggle the default theme image-wallpaper between visible and hidden.
     * Reports the new state via the saved callback.
     */
    private void toggleThemeImage() {
        // The state flips before the callback runs, so the callback receives the new value.
        setThemeImageState(!themeImageVisible);
        if (onThemeImageChanged != null)
            onThemeImageChanged.accept(themeImageVisible);
    }

    /** Apply the persisted theme-image state on startup, without firing the save callback. */
    public void applyThemeImageVisible(boolean visible) {
        setThemeImageState(visible);
    }

    public boolean isThemeImageVisible() { return themeImageVisible; }

    /** Callback fired (with the new value) whenever the theme image is toggled. */
    public void setOnThemeImageVisibleChanged(java.util.function.Consumer<Boolean> c) {
        this.onThemeImageChanged = c;
    }

    private void setThemeImageState(boolean visible) {
        themeImageVisible = visible;
        // An empty inline style lets the stylesheet's background image show; the null-image style
        // overrides it. Either call replaces any other inline style on this pane.
        if (visible)
            setStyle("");
        else
            setStyle("-fx-background-image: null;");
        // Dims the button to half opacity while the image is hidden.
        imageButton.setOpacity(visible ? 1.0 : 0.5);
    }

    // ── Control overlay ──────────────────────────────────────────────────────────

    private void buildControlLayer() {
        // Toggle the bundled theme image-wallpaper (grey out when hidden)
        imageButton = iconButton(FontAwesomeIcon.IMAGE, "Toggle background image",
                this::toggleThemeImage);
        imageButton.getStyleClass().add("agr-image-button");
        imageButton.getGraphic().getStyleClass().add("agr-image-icon");
        // The layer-management menu
        layersButton = iconButton(FontAwesomeIcon.CLONE, "Layer Select", this::showLayerMenu);
        // Clear the draw pane (hidden until the draw-pane layer is active)
        clearButton = iconButton(FontAwesomeIcon.TRASH, "Clear draw pane", this::clearDrawPane);
        // Also unmanaged, so the column reserves no space for the button while it is hidden.
        clearButton.setVisible(false);
        clearButton.setManaged(false);
        // The single menu entry tracks and toggles the draw-pane visibility
        drawMenuItem.setOnAction(e -> {
            // By the time onAction runs, the menu item has already flipped its own selection, so
            // this is the new state.
            boolean v = drawMenuItem.isSelected();
            setDrawVisibleState(v);
            if (onDrawVisibleChanged != null)
                onDrawVisibleChanged.accept(v);
        });
        HBox topRow = new HBox(6, imageButton, layersButton);
        topRow.setAlignment(Pos.CENTER_RIGHT);
        // Row, column and layer all disable bounds picking, so their transparent areas let clicks
        // through and only the buttons catch them.
        topRow.setPickOnBounds(false);
        controlColumn.setAlignment(Pos.TOP_RIGHT);
        controlColumn.getChildren().addAll(topRow, clearButton);
        controlColumn.setPickOnBounds(false);
        controlLayer.getStyleClass().add("agr-graphics-controls");
        controlLayer.setPickOnBounds(false);
        controlLayer.setAlignment(Pos.TOP_RIGHT);
        controlLayer.setPadding(new Insets(8));
        controlLayer.getChildren().add(controlColumn);
    }

    /** Open / close the Layer Select dropdown, synced to the draw-pane state. */
    private void showLayerMenu() {
        // A second click on the layers button closes an open menu.
        if (layerMenu.isShowing()) {
            layerMenu.hide();
            return;
        }
        // Resync the check mark with the pane before showing.
        drawMenuItem.setSelected(drawPane.isVisible());
        // Open on the next pulse.
        Platform.runLater(() -> layerMenu.show(layersButton, Side.BOTTOM, 0, 0));
    }

    /** Set draw-pane + clear-button visibility together. */
    private void setDrawVisibleState(boolean visible) {
        drawPane.setVisible(visible);
        clearButton.setVisible(visible);
        clearButton.setManaged(visible);
        // Keeps the menu check in step when the state is set from code rather than the menu.
        drawMenuItem.setSelected(visible);
    }

    private Button iconButton(FontAwesomeIcon icon, String tip, Runnable action) {
        FontAwesomeIconView view = new FontAwesomeIconView(icon);
        view.setGlyphSize(ICON_SIZE);
        view.getStyleClass().add("agr-graphics-icon");
        Button b = new Button();
        b.setGraphic(view);
        b.getStyleClass().add("agr-graphics-button");
        b.setTooltip(new Tooltip(tip));
        // Keeps the icon buttons out of Tab traversal.
        b.setFocusTraversable(false);
        b.setOnAction(e -> action.run());
        return b;
    }
}
