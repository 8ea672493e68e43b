package com.jalsalix.agr.ui;

import com.jalsalix.zenvenex.stdlib.FxTitleBarButton;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * The modal Style Editor: lists the available themes, applies the chosen one, and makes a new
 * installed theme as a copy of the chosen one (its manifest, stylesheet and scripts) under
 * {@code ~/.agr/themes/<name>}, whose stylesheet the user then edits on disk; AGR reloads an
 * applied file stylesheet as it changes.
 */
public final class StyleEditorDialog {

    /** The optional banner every theme package may hold; copied along when present. */
    private static final String BANNER = "images/doc-banner.png";

    private final Stage owner;
    private final Scene parent;
    private final Themes themes;
    private final Supplier<String> currentTheme;
    private final Consumer<String> onApply;
    private final Runnable onThemeListChanged;

    private final ListView<String> list = new ListView<>();
    private final TextField newName = new TextField();
    private final Label message = new Label();

    /**
     * @param onApply applies, records and persists the chosen theme
     * @param onThemeListChanged refreshes the app's theme list after a theme was added
     */
    public StyleEditorDialog(Stage owner, Scene parent, Themes themes, Supplier<String> currentTheme,
                             Consumer<String> onApply, Runnable onThemeListChanged) {
        this.owner = owner;
        this.parent = parent;
        this.themes = themes;
        this.currentTheme = currentTheme;
        this.onApply = onApply;
        this.onThemeListChanged = onThemeListChanged;
    }

    /** Shows the dialog and blocks until it closes. */
    public void show() {
        Label title = new Label("Style Editor");
        title.getStyleClass().add("about-title");

        list.getItems().setAll(themes.available());
        list.getSelectionModel().select(currentTheme.get());
        list.setPrefHeight(180);
        VBox.setVgrow(list, Priority.ALWAYS);

        newName.setPromptText("New theme name");
        HBox.setHgrow(newName, Priority.ALWAYS);
        Button copy = new Button("New from selected");
        copy.setOnAction(e -> createFromSelected());
        HBox copyBar = new HBox(8, newName, copy);
        copyBar.setAlignment(Pos.CENTER_LEFT);

        message.getStyleClass().add("about-line");
        message.setWrapText(true);
        message.setMaxWidth(360);

        Stage stage = new Stage();
        Button close = new Button("Close");
        close.setCancelButton(true);
        close.setOnAction(e -> stage.close());
        Button apply = new Button("Apply");
        apply.getStyleClass().add("agr-run");
        apply.setDefaultButton(true);
        HBox buttons = new HBox(10, close, apply);
        buttons.setAlignment(Pos.CENTER_RIGHT);

        VBox content = new VBox(12, title, list, copyBar, message, buttons);
        content.getStyleClass().add("about-dialog");
        content.setPadding(new Insets(20));

        stage.initOwner(owner);
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setTitle("Style Editor");
        Parent root = AgrWindowDecorations.decorate(stage, "Style Editor", content, false,
                List.of(FxTitleBarButton.CLOSE), stage::close);
        Scene s = new Scene(root, 400, 420);
        s.getStylesheets().setAll(parent.getStylesheets());
        stage.setScene(s);

        apply.setOnAction(e -> {
            String name = list.getSelectionModel().getSelectedItem();
            if (name == null) return;
            onApply.accept(name);
            // onApply replaced the parent's stylesheets; the dialog follows so the choice shows here too.
            s.getStylesheets().setAll(parent.getStylesheets());
            message.setText("Applied " + name + ".");
        });
        stage.showAndWait();
    }

    /** Copies the selected theme's package into a new installed theme named in the text field. */
    private void createFromSelected() {
        String from = list.getSelectionModel().getSelectedItem();
        String name = newName.getText().trim();
        if (from == null) {
            message.setText("Choose the theme to copy.");
            return;
        }
        // The name becomes a directory under ~/.agr/themes, so it must be one plain path segment.
        if (!name.matches("[A-Za-z0-9][A-Za-z0-9 _-]*")) {
            message.setText("A theme name uses letters, digits, spaces, '_' and '-'.");
            return;
        }
        Path dir = themes.themeDir(name);
        if (dir == null || Files.exists(dir)) {
            message.setText("A theme named " + name + " already exists.");
            return;
        }
        try {
            ThemeManifest m = themes.manifest(from);
            List<String> files = new ArrayList<>(List.of(m.getStylesheet()));
            if (m.getOnLoadScript() != null) files.add(m.getOnLoadScript());
            if (m.getOnUnloadScript() != null) files.add(m.getOnUnloadScript());
            for (String rel : files) write(dir.resolve(rel), themes.readPackageBytes(from, rel));
            try {
                write(dir.resolve(BANNER), themes.readPackageBytes(from, BANNER));
            } catch (IOException noBanner) {
                // The banner is optional.
            }
            // The manifest goes last: a directory without one is not listed, so a failed copy stays hidden.
            Files.writeString(dir.resolve(ThemeManifest.FILE), m.toYaml(name));
        } catch (IOException e) {
            message.setText("Could not create " + name + ": " + e.getMessage());
            return;
        }
        onThemeListChanged.run();
        list.getItems().setAll(themes.available());
        list.getSelectionModel().select(name);
        newName.clear();
        message.setText("Created " + dir + ". Apply it, then edit its stylesheet there.");
    }

    private static void write(Path file, byte[] bytes) throws IOException {
        Files.createDirectories(file.getParent());
        Files.write(file, bytes);
    }
}
