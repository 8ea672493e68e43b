package com.jalsalix.agr.ui;

import com.jalsalix.agr.store.AgrPaths;
import com.jalsalix.agr.store.Config;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * The themes AGR can apply: the built-in "Zenvenex", bundled as classpath resources, and every
 * directory under {@code ~/.agr/themes} that holds a {@link ThemeManifest#FILE}. A theme is a
 * package of files addressed by package-relative paths, as its manifest names them.
 */
public final class Themes {

    /** The built-in theme, also the default theme of a new configuration. */
    public static final String BUILTIN = Config.DEFAULT_THEME;

    /** Classpath directory holding one directory per built-in theme. */
    private static final String RESOURCES = "/com/jalsalix/agr/ui/themes/";

    private final AgrPaths paths;

    /** Themes installed under {@code paths.themesDir()}, plus the built-in one. */
    public Themes(AgrPaths paths) {
        this.paths = paths;
    }

    /** The built-in theme first, then the installed themes by name. */
    public List<String> available() {
        List<String> names = new ArrayList<>(List.of(BUILTIN));
        try (Stream<Path> dirs = Files.list(paths.themesDir())) {
            dirs.filter(d -> Files.isRegularFile(d.resolve(ThemeManifest.FILE)))
                    .map(d -> d.getFileName().toString())
                    // An installed directory named like the built-in would be unreachable.
                    .filter(n -> !isBuiltin(n))
                    .sorted(String.CASE_INSENSITIVE_ORDER)
                    .forEach(names::add);
        } catch (IOException e) {
            // No themes directory yet: only the built-in theme is there.
        }
        return names;
    }

    /** Whether {@code name} is the bundled theme rather than an installed one. */
    public boolean isBuiltin(String name) {
        return BUILTIN.equals(name);
    }

    /** The installed theme's directory (it need not exist yet), or null for the built-in theme. */
    public Path themeDir(String name) {
        return isBuiltin(name) ? null : paths.themesDir().resolve(name);
    }

    /**
     * The URL of the theme's stylesheet for {@code Scene.getStylesheets()}: a classpath URL for the
     * built-in theme, a {@code file:} URL (live-reloaded by AGR) for an installed one. Null when
     * the theme or its stylesheet cannot be found.
     */
    public String cssUrl(String name) {
        try {
            String sheet = manifest(name).getStylesheet();
            if (isBuiltin(name)) {
                URL u = Themes.class.getResource(RESOURCES + name + "/" + sheet);
                return u == null ? null : u.toExternalForm();
            }
            Path p = themeDir(name).resolve(sheet);
            return Files.isRegularFile(p) ? p.toUri().toString() : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Reads a file of the theme's package, given its package-relative path. */
    public byte[] readPackageBytes(String theme, String relPath) throws IOException {
        if (isBuiltin(theme)) {
            try (InputStream in = Themes.class.getResourceAsStream(RESOURCES + theme + "/" + relPath)) {
                if (in == null) throw new NoSuchFileException(theme + "/" + relPath);
                return in.readAllBytes();
            }
        }
        return Files.readAllBytes(themeDir(theme).resolve(relPath));
    }

    /** Reads a UTF-8 text file of the theme's package, given its package-relative path. */
    public String readPackageText(String theme, String relPath) throws IOException {
        return new String(readPackageBytes(theme, relPath), StandardCharsets.UTF_8);
    }

    /** Reads and parses the theme's manifest. */
    public ThemeManifest manifest(String theme) throws IOException {
        return ThemeManifest.parse(readPackageText(theme, ThemeManifest.FILE));
    }
}
