/*
 * Builds a modal window that lists each registry entry as a row. Each row's status text and single
 * action button depend on what the store reports: not on disk, failing its checksum, in use, or on
 * disk and ready. show() builds the layout once and blocks in showAndWait, while refreshRows can
 * rebuild every row at any time from the current currentModel and enabled fields. Downloads run on
 * a daemon thread and post progress and completion back to the FX thread with Platform.runLater.
 * The running field allows one transfer at a time and lets closeDialog cancel it, and choices
 * leave through onSelect or onDisable, each followed by closing the window.
 */
package com.jalsalix.agr.ui;

import com.jalsalix.agr.model.ModelDownloader;
import com.jalsalix.agr.model.ModelEntry;
import com.jalsalix.agr.model.ModelRegistry;
import com.jalsalix.agr.model.ModelStore;
import com.jalsalix.zenvenex.stdlib.FxTitleBarButton;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

import okhttp3.OkHttpClient;

/**
 * The Hogan Configuration window: lists every downloadable model with its size,
 * whether it is on disk, and whether it is the one in use, and lets the user
 * download a missing model, re-download a damaged one, turn Hogan off, or switch
 * the model in use.
 */
public final class HoganConfigDialog {

    /**
     * Minutes allowed between reads of the download stream; the client at 613 also sets the
     * whole-call timeout to zero, which OkHttp treats as no limit, so large models are not cut off
     * by total duration.
     */
    private static final long READ_TIMEOUT_MIN = 30;

    private final Stage     owner;
    private final Scene     parentScene;
    private final ModelRegistry registry;
    private final ModelStore store;
    /**
     * Not final because finishDownload rewrites currentModel and enabled after a successful
     * download, so the rebuilt rows mark the new model as in use.
     */
    private Path      currentModel;
    private boolean   enabled;
    private final java.util.function.Consumer<Path> onSelect;
    private final Runnable  onDisable;

    /**
     * One container reused for the dialog's lifetime: refreshRows empties and refills it, and the
     * ScrollPane wraps this same instance.
     */
    private final VBox rows = new VBox(10);
    private Stage stage;
    /** The download in progress, so Cancel can reach it ({@code null} when idle). */
    private ModelDownloader running;

    public HoganConfigDialog(Stage owner, Scene parentScene,
                             ModelRegistry registry, ModelStore store,
                             Path currentModel, boolean enabled,
                             java.util.function.Consumer<Path> onSelect, Runnable onDisable) {
        this.owner        = owner;
        this.parentScene  = parentScene;
        this.registry     = registry;
        this.store        = store;
        this.currentModel = currentModel;
        this.enabled      = enabled;
        this.onSelect     = onSelect;
        this.onDisable    = onDisable;
    }

    public void show() {
        Label title = new Label("Hogan Configuration");
        title.getStyleClass().add("about-title");
        String status = enabled
                ? "Hogan is on. "
                : "Hogan is turned off. Choose a model below to turn it back on. ";
        Label blurb = new Label(status + "A model that is not on disk yet is downloaded once and kept in "
                + store.dir() + ".");
        blurb.getStyleClass().add("about-line");
        blurb.setWrapText(true);
        blurb.setMaxWidth(560);

        // Rows are filled before the ScrollPane wraps them, so the first layout already has its
        // content.
        refreshRows();
        ScrollPane scroll = new ScrollPane(rows);
        scroll.setFitToWidth(true);
        scroll.setPrefViewportHeight(260);

        Button browse = new Button("Browse...");
        browse.setOnAction(e -> browseForModel());
        Button close = new Button("Close");
        close.getStyleClass().add("agr-run");
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox bar = new HBox(10, browse, spacer, close);
        bar.setAlignment(Pos.CENTER_LEFT);

        VBox content = new VBox(16, title, blurb, scroll, bar);
        content.getStyleClass().add("about-dialog");
        content.setPadding(new Insets(24));
        VBox.setVgrow(scroll, Priority.ALWAYS);

        // The stage is only assigned here, so closeDialog, the file chooser and the failure dialog
        // all depend on show() having run first.
        stage = new Stage();
        stage.initOwner(owner);
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setTitle("Hogan Configuration");
        Parent root = AgrWindowDecorations.decorate(stage, "Hogan Configuration", content, true,
                List.of(FxTitleBarButton.CLOSE),
                this::closeDialog);
        Scene s = new Scene(root, 640, 520);
        // Copies the parent scene's stylesheets so the dialog uses the same theme classes as the
        // main window.
        s.getStylesheets().setAll(parentScene.getStylesheets());
        stage.setScene(s);
        close.setOnAction(e -> closeDialog());
        // Blocks the caller until closeDialog closes the stage; a download still running at that
        // point is cancelled there first.
        stage.showAndWait();
    }

    /** Cancel any running download and close the dialog (the ✕ cancels too). */
    private void closeDialog() {
        // Cancels before closing so no transfer continues once the window, and the controls its
        // progress updates touch, are gone.
        if (running != null)
            running.cancel();
        stage.close();
    }

    // ── Rows ──

    private void refreshRows() {
        rows.getChildren().clear();
        if (registry.isEmpty()) {
            Label none = new Label("No models are listed yet. Use Browse... to point Hogan at a .gguf file you already have.");
            none.getStyleClass().add("about-line");
            none.setWrapText(true);
            rows.getChildren().add(none);
            return;
        }
        for (ModelEntry entry : registry.entries())
            rows.getChildren().add(buildRow(entry));
    }

    private Region buildRow(ModelEntry entry) {
        Label name = new Label(entry.getName());
        name.getStyleClass().add("chat-heading");
        Label detail = new Label(entry.getDescription()
                + "  (" + ModelDownloader.megabytes(entry.getBytes()) + ")");
        detail.getStyleClass().add("about-line");
        detail.setWrapText(true);

        Label state = new Label();
        state.getStyleClass().add("about-line");
        Button action = new Button();
        ProgressBar bar = new ProgressBar(0);
        bar.setVisible(false);
        bar.setMaxWidth(Double.MAX_VALUE);

        Path file = store.fileFor(entry);
        // Compares absolute paths so a relative and an absolute form of the same file still match;
        // a downloaded model counts as active only while enabled is true.
        boolean active = enabled && currentModel != null
                && currentModel.toAbsolutePath().equals(file.toAbsolutePath());

        // Checks run in a fixed order, so a current model whose file fails its checksum shows
        // Re-download, not Turn off.
        if (!store.isDownloaded(entry)) {
            state.setText("Not downloaded");
            action.setText("Download");
            action.setOnAction(e -> startDownload(entry, action, bar, state));
        } else if (!store.isIntact(entry)) {
            state.setText("Damaged - the file does not match its checksum");
            action.setText("Re-download");
            action.setOnAction(e -> {
                // The damaged file is deleted before the new download starts, and kept while
                // another row's download runs, since startDownload then starts none.
                if (running != null)
                    return;
                store.delete(entry);
                startDownload(entry, action, bar, state);
            });
        } else if (active) {
            state.setText("In use");
            action.setText("Turn off");
            action.setOnAction(e -> {
                onDisable.run();
                closeDialog();
            });
        } else {
            state.setText("Downloaded");
            action.setText("Use");
            action.setOnAction(e -> {
                onSelect.accept(file);
                closeDialog();
            });
        }

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox top = new HBox(10, name, spacer, action);
        top.setAlignment(Pos.CENTER_LEFT);

        VBox box = new VBox(4, top, detail, state, bar);
        box.getStyleClass().add("agr-inspector-bar");
        box.setPadding(new Insets(10));
        return box;
    }

    // ── Download ──

    private void startDownload(ModelEntry entry, Button action, ProgressBar bar, Label state) {
        // Only one download at a time; a click on another row's Download while one runs does
        // nothing.
        if (running != null)
            return;   // a download is already underway
        OkHttpClient http = new OkHttpClient.Builder()
                .readTimeout(READ_TIMEOUT_MIN, TimeUnit.MINUTES)
                .callTimeout(0, TimeUnit.MILLISECONDS)
                .build();
        ModelDownloader downloader = new ModelDownloader(http, store);
        // Set before the worker thread starts, so the guard at 611 sees it at once and closeDialog
        // can reach it.
        this.running = downloader;

        bar.setVisible(true);
        // A negative progress makes the JavaFX bar indeterminate until the first report with a
        // known total arrives.
        bar.setProgress(-1);
        state.setText("Downloading ...");
        // The action becomes a Cancel while the transfer runs.
        action.setText("Cancel");
        action.setOnAction(e -> downloader.cancel());

        Thread t = new Thread(() -> {
            ModelDownloader.Outcome outcome = downloader.download(entry, entry.downloadUrl(),
                    (read, total) -> Platform.runLater(() -> {
                        // Skips the fraction when the total is unknown (zero or less), avoiding a
                        // division by zero; for example, 50 MB read of 200 MB gives 0.25, while
                        // the text still updates.
                        if (total > 0)
                            bar.setProgress((double) read / (double) total);
                        state.setText("Downloading ... "
                                + ModelDownloader.megabytes(read)
                                + " of " + ModelDownloader.megabytes(total));
                    }));
            Platform.runLater(() -> {
                // Cleared on the FX thread before finishDownload, so the rows it rebuilds can
                // start a new download.
                this.running = null;
                finishDownload(entry, outcome);
            });
        }, "agr-model-download");
        // Daemon so an unfinished transfer does not keep the JVM alive after the application
        // exits.
        t.setDaemon(true);
        t.start();
    }

    private void finishDownload(ModelEntry entry, ModelDownloader.Outcome outcome) {
        // The first rebuild runs for every outcome, replacing the row whose button was turned into
        // Cancel and reflecting what is now on disk.
        refreshRows();
        if (outcome.isOk()) {
            // A finished download is adopted right away through the same callback the Use button
            // calls, but the dialog stays open.
            onSelect.accept(store.fileFor(entry));
            // The rows then show it in use (Turn off) rather than offering Use again.
            currentModel = store.fileFor(entry);
            enabled = true;
            refreshRows();
        } else if (outcome.getResult() == ModelDownloader.Result.CANCELLED) {
            // The user backed out on purpose — not an error, so nothing to report.
        } else {
            // Any result that is neither success nor cancellation is shown to the user with the
            // downloader's message.
            AgrConfirm.ask(stage, parentScene, "Download failed", outcome.getMessage());
        }
    }

    // ── Browse for a file the registry does not list ──

    private void browseForModel() {
        FileChooser fc = new FileChooser();
        fc.setTitle("Choose a model");
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("GGUF models", "*.gguf"));
        java.io.File chosen = fc.showOpenDialog(stage);
        // Null means the user dismissed the chooser, so nothing changes and the dialog stays open.
        if (chosen == null)
            return;
        // The chosen file is passed on directly, whether or not the registry lists it.
        onSelect.accept(chosen.toPath());
        closeDialog();
    }
}
