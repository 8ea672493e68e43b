package com.jalsalix.agr.ui;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * The manifest of a theme package: the file {@code theme.yaml} at the top of the theme's directory
 * ({@code ~/.agr/themes/<name>/}, or the classpath directory of a built-in theme). It is a small
 * YAML map; every key is optional:
 *
 * <pre>
 * name: Night                    # display name, informational; AGR lists a theme by its directory name
 * stylesheet: theme.css          # the JavaFX stylesheet, default theme.css
 * onLoad: scripts/on-load.auss   # Zenvenex script run when the theme is applied
 * onUnload: scripts/on-unload.auss  # script run when another theme replaces it
 * </pre>
 *
 * Paths are relative to the theme directory, with {@code /} as separator. The scripts run in script
 * mode in a theme engine that has already evaluated {@code include fx; include fxgl;
 * include fxgl.GameScene; include theme;}. A theme without scripts needs no engine. A package may
 * also hold {@code images/doc-banner.png}, the documentation window's banner.
 */
public final class ThemeManifest {

    /** The manifest's file name inside a theme package. */
    public static final String FILE = "theme.yaml";

    private final String name;
    private final String stylesheet;
    private final String onLoad;
    private final String onUnload;

    private ThemeManifest(String name, String stylesheet, String onLoad, String onUnload) {
        this.name = name;
        this.stylesheet = stylesheet;
        this.onLoad = onLoad;
        this.onUnload = onUnload;
    }

    /**
     * Parses manifest text. An empty file gives the defaults.
     *
     * @throws IOException when the text is YAML but not a map
     */
    static ThemeManifest parse(String yaml) throws IOException {
        Object root = new Yaml().load(yaml);
        if (root == null) root = Map.of();
        if (!(root instanceof Map<?, ?> m)) throw new IOException(FILE + " is not a YAML map");
        String sheet = text(m, "stylesheet");
        return new ThemeManifest(text(m, "name"), sheet == null ? "theme.css" : sheet,
                text(m, "onLoad"), text(m, "onUnload"));
    }

    /** A key's value as trimmed text; absent or blank gives null. */
    private static String text(Map<?, ?> m, String key) {
        Object v = m.get(key);
        return v == null || v.toString().isBlank() ? null : v.toString().trim();
    }

    /** Whether the theme has an onLoad or onUnload script, and so needs an engine. */
    public boolean hasScripts() {
        return onLoad != null || onUnload != null;
    }

    /** The package-relative path of the onLoad script, or null. */
    public String getOnLoadScript() {
        return onLoad;
    }

    /** The package-relative path of the onUnload script, or null. */
    public String getOnUnloadScript() {
        return onUnload;
    }

    /** The package-relative path of the stylesheet; never null. */
    public String getStylesheet() {
        return stylesheet;
    }

    /** This manifest as YAML text under another display name, for a copied theme. */
    String toYaml(String newName) {
        Map<String, String> out = new LinkedHashMap<>();
        out.put("name", newName);
        out.put("stylesheet", stylesheet);
        if (onLoad != null) out.put("onLoad", onLoad);
        if (onUnload != null) out.put("onUnload", onUnload);
        DumperOptions opts = new DumperOptions();
        opts.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return new Yaml(opts).dump(out);
    }
}
