/*
 * Checks how Themes lists and reads theme packages: the built-in Zenvenex theme is always listed
 * first and read from the classpath, while installed themes are the subdirectories of themesDir
 * that contain a ThemeManifest file.
 */
package com.jalsalix.agr.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalsalix.agr.store.AgrPaths;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ThemesTest {

    @Test
    void installedThemeIsListedAndItsPackageRead(@TempDir Path tmp) throws Exception {
        AgrPaths paths = new AgrPaths(tmp.resolve(".agr"), tmp.resolve("ws/.agr"));
        // Creates the home and workspace directories before the theme is written.
        paths.ensure();
        Path night = paths.themesDir().resolve("Night");
        Files.createDirectories(night.resolve("scripts"));
        Files.writeString(night.resolve(ThemeManifest.FILE),
                "name: Night\nstylesheet: night.css\nonLoad: scripts/load.auss\nonUnload: scripts/unload.auss\n");
        Files.writeString(night.resolve("night.css"), ".root { -fx-base: #000; }");
        Files.writeString(night.resolve("scripts/load.auss"), "println(\"hi\");");
        // A directory without a manifest is not a theme.
        Files.createDirectories(paths.themesDir().resolve("Stray"));

        Themes themes = new Themes(paths);
        // Zenvenex comes first and Night follows, while Stray has no manifest and is left out.
        assertEquals(List.of("Zenvenex", "Night"), themes.available());

        ThemeManifest m = themes.manifest("Night");
        assertTrue(m.hasScripts());
        assertEquals("scripts/unload.auss", m.getOnUnloadScript());
        // Package paths resolve relative to the theme's directory, so scripts/load.auss reads the
        // file under Night.
        assertEquals("println(\"hi\");", themes.readPackageText("Night", m.getOnLoadScript()));
        // cssUrl is a file URI of the stylesheet the manifest names, and an unknown theme gives
        // null.
        assertEquals(night.resolve("night.css"), Path.of(URI.create(themes.cssUrl("Night"))));
        assertNull(themes.cssUrl("Missing"));
    }

    @Test
    void builtinThemeComesFromTheClasspath(@TempDir Path tmp) throws Exception {
        Themes themes = new Themes(new AgrPaths(tmp.resolve(".agr")));
        // No themes directory yet: the built-in alone.
        assertEquals(List.of("Zenvenex"), themes.available());
        // The built-in theme has no directory on disk.
        assertNull(themes.themeDir("Zenvenex"));
        assertFalse(themes.manifest("Zenvenex").hasScripts());

        String url = themes.cssUrl("Zenvenex");
        // The URL points at the classpath resource, and opening it yields the same text as
        // readPackageText.
        assertTrue(url.endsWith("/themes/Zenvenex/theme.css"), url);
        try (InputStream in = URI.create(url).toURL().openStream()) {
            assertEquals(themes.readPackageText("Zenvenex", "theme.css"), new String(in.readAllBytes(), "UTF-8"));
        }
        // A file absent from the built-in package throws IOException instead of returning null.
        assertThrows(IOException.class, () -> themes.readPackageBytes("Zenvenex", "images/doc-banner.png"));
    }
}
