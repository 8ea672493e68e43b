/*
 * Shows a modal OK/Cancel prompt and blocks until it closes, returning true only when OK was
 * chosen. The stage gets its title bar through AgrWindowDecorations, and the parent scene's
 * stylesheets are copied so the dialog takes on the app's theme.
 */
package com.jalsalix.agr.ui;

import com.jalsalix.zenvenex.stdlib.FxTitleBarButton;

import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

/** Themed OK/Cancel prompt using the same custom decorations as the rest of the app. */
public final class AgrConfirm {

    /**
     * Caps the label width so long messages wrap instead of widening the dialog.
     */
    private static final double TEXT_WIDTH = 380;

    private AgrConfirm() {}

    /**
     * Shows the dialog modally over {@code owner} and returns whether the user chose OK.
     * {@code parentScene} lends its stylesheets so theming matches the app.
     */
    public static boolean ask(Window owner, Scene parentScene, String title, String message) {
        Label text = new Label(message);
        text.getStyleClass().add("about-line");
        text.setWrapText(true);
        text.setMaxWidth(TEXT_WIDTH);

        Button ok = new Button("OK");
        ok.getStyleClass().add("agr-run");
        // Enter fires OK as the default button; Escape fires Cancel as the cancel button.
        ok.setDefaultButton(true);
        Button cancel = new Button("Cancel");
        cancel.setCancelButton(true);
        // Cancel sits left of OK, and the row is pushed to the right edge.
        HBox buttons = new HBox(10, cancel, ok);
        buttons.setAlignment(Pos.CENTER_RIGHT);

        VBox content = new VBox(18, text, buttons);
        content.getStyleClass().add("about-dialog");
        content.setPadding(new Insets(24));

        Stage dialog = new Stage();
        // With no owner the dialog is unowned but still blocks input to every window of the app.
        if (owner != null) dialog.initOwner(owner);
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.setTitle(title);

        // A one-element array so the OK handler can set it from a lambda; it stays false when the
        // dialog closes by Cancel, Escape or the title-bar close button.
        boolean[] confirmed = {false};
        // decorate sets the stage style, which has to happen before the stage is shown.
        Parent root = AgrWindowDecorations.decorate(dialog, title, content, false,
                List.of(FxTitleBarButton.CLOSE), dialog::close);
        Scene s = new Scene(root);
        // Copies the stylesheet list as it is now; later changes to the parent scene are not
        // followed.
        if (parentScene != null) s.getStylesheets().setAll(parentScene.getStylesheets());
        dialog.setScene(s);

        ok.setOnAction(e -> { confirmed[0] = true; dialog.close(); });
        cancel.setOnAction(e -> dialog.close());

        // Blocks here until one of the handlers or the title-bar close action closes the stage.
        dialog.showAndWait();
        return confirmed[0];
    }
}
