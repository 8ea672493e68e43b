/*
 * Checks ThemeRuntime on a GraphicsPane. Applying a theme runs its onLoad script, a graphics-ready
 * callback runs once markGraphicsReady is called, and switching to a theme whose script fails
 * clears the old decorations and reports exactly one error. All assertions run inside one runLater
 * task whose outcome comes back through a CompletableFuture, so a failure on the FX thread also
 * fails the test.
 */
package com.jalsalix.agr.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalsalix.agr.store.AgrPaths;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Label;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** An installed theme with onLoad and onUnload scripts, through ThemeRuntime. */
class ThemeRuntimeTest {

    @Test
    void scriptedThemeDecoratesAndCleansUp(@TempDir Path tmp) throws Exception {
        AgrPaths paths = new AgrPaths(tmp.resolve(".agr"));
        AgrAppTest.installTheme(paths, "Light");
        Path dir = paths.themesDir().resolve("Light");
        // The graphics-ready callback runs once FXGL is marked ready, with the theme directory.
        Files.writeString(dir.resolve("load.auss"), Files.readString(dir.resolve("load.auss"))
                + "\ntheme.onGraphicsReady(fn () { theme.getDecorationLayer().add(aji.newObj(\"javafx.scene.control.Label\", theme.getThemeDir())); });");
        // Broken's manifest names only onLoad, and its script starts with a valid statement and
        // ends with a line that is not code.
        Path broken = paths.themesDir().resolve("Broken");
        Files.createDirectories(broken);
        Files.writeString(broken.resolve(ThemeManifest.FILE), "onLoad: load.auss\n");
        Files.writeString(broken.resolve("load.auss"), "theme.getDecorationLayer().add(aji.newObj(\"javafx.scene.control.Label\", \"x\"));\nthis is not code");
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyRunning) {
            // Another test started the toolkit.
        }
        CompletableFuture<Void> done = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                List<String> errors = new ArrayList<>();
                GraphicsPane g = new GraphicsPane();
                ThemeRuntime rt = new ThemeRuntime(new Themes(paths), g, errors::add);
                rt.apply("Light");
                // The installed Light theme's own load script adds a label reading "deco" first.
                assertEquals("deco", ((Label) g.getDecorationLayer().getChildren().get(0)).getText());
                rt.markGraphicsReady();
                // The callback added on the line above is handed the theme directory, so its label
                // reads that path.
                assertEquals(dir.toString(), ((Label) g.getDecorationLayer().getChildren().get(1)).getText());
                rt.apply("Broken");
                // Applying Broken first unloads Light, whose unload script leaves the id
                // "unloaded" on the layer, and no label from Broken's script remains.
                assertEquals("unloaded", g.getDecorationLayer().getId());
                assertTrue(g.getDecorationLayer().getChildren().isEmpty());
                // Exactly one error, and it comes from Broken's load.
                assertEquals(1, errors.size(), errors.toString());
                assertTrue(errors.get(0).startsWith("Theme 'Broken' failed to load"), errors.get(0));
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        // Waits up to 30 seconds, and a failure on the FX thread is rethrown here wrapped in
        // ExecutionException.
        done.get(30, TimeUnit.SECONDS);
    }
}
