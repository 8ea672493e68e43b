/*
 * Holds settings as a string-keyed map parsed from a YAML file, read through typed getters that
 * each supply a per-key default and written through setters that store or remove a value. load
 * builds an instance from disk and save writes the whole map back, so changes made by setters only
 * reach the file when save is called. seedWorkspace derives a second Config holding a fixed subset
 * of keys, for a new workspace file. Getters tolerate values stored as strings, numbers or
 * booleans and fall back to the default when a value is missing or unusable.
 */
package com.jalsalix.agr.store;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Configuration loaded from and saved to a YAML file, with typed accessors
 * and defaults for each key.
 */
public final class Config {

    /**
     * Returned by getTheme when the theme key is absent or blank.
     */
    public static final String DEFAULT_THEME = "Zenvenex";

    /** Keys copied into a fresh workspace config by {@link #seedWorkspace()}. */
    private static final String[] SEEDED = {
        "theme", "showThemeImage",
        "codeFontSize", "outputFontSize", "historyFontSize", "scratchFontSize", "chatFontSize", "chatInputFontSize",
        "windowMaximized", "windowWidth", "windowHeight",
        "outerDivider", "innerDivider",
        "docWindowWidth", "docWindowHeight", "docWindowZoom"
    };

    /**
     * Insertion-ordered, so save writes keys in the order they were loaded or first set. raw()
     * hands out this same map, not a copy.
     */
    private final Map<String, Object> values;

    private Config(Map<String, Object> values) {
        this.values = values;
    }

    /** Returns a new empty config. */
    public static Config empty() {
        return new Config(new LinkedHashMap<>());
    }

    /**
     * Loads {@code file}. A missing file, a file whose root is not a map, and
     * YAML parse failures all yield an empty config.
     */
    public static Config load(Path file) {
        // A null or absent path yields an empty config without touching the disk.
        if (file == null || !Files.exists(file)) return empty();
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            Object root = new Yaml().load(r);
            // An empty document (load returns null) or a root that is a list or scalar fails this
            // test and ends at the empty fallback below; the cast does not check that keys are
            // strings.
            if (root instanceof Map<?, ?> m) {
                @SuppressWarnings("unchecked")
                Map<String, Object> typed = (Map<String, Object>) m;
                // The entries are copied into a new LinkedHashMap owned by this instance.
                return new Config(new LinkedHashMap<>(typed));
            }
        } catch (Exception ignored) {
            // Unreadable or malformed config falls back to empty.
        }
        return empty();
    }

    /** Writes all values to {@code file} as block-style YAML. */
    public void save(Path file) throws IOException {
        DumperOptions opts = new DumperOptions();
        // Block style writes one key per line rather than the inline {key: value} flow form.
        opts.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        opts.setPrettyFlow(true);
        // A bare file name has no parent; otherwise missing directories are created so a save into
        // a not-yet-created workspace directory succeeds.
        Path parent = file.getParent();
        if (parent != null) Files.createDirectories(parent);
        // Opening the writer replaces any existing content of the file.
        try (Writer w = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            new Yaml(opts).dump(values, w);
        }
    }

    /** Returns a new Config containing copies of the seeded keys that have values. */
    public Config seedWorkspace() {
        // The result follows SEEDED order, not the order of this config.
        Map<String, Object> m = new LinkedHashMap<>();
        for (String k : SEEDED) {
            Object v = values.get(k);
            // Absent keys are skipped, so the seeded config falls back to the getters' defaults
            // for them.
            if (v != null) m.put(k, v);
        }
        return new Config(m);
    }

    /**
     * Live backing map for same-package callers; changes through it are seen by getters and save.
     */
    Map<String, Object> raw() { return values; }

    // --- Typed accessors with defaults. ---

    private String str(String key, String fallback) {
        Object v = values.get(key);
        // Blank counts as missing: theme set to "  " returns DEFAULT_THEME. Other types go through
        // toString, so a stored 12 returns "12".
        if (v == null || v.toString().isBlank()) return fallback;
        return v.toString();
    }
    private double dbl(String key, double fallback) {
        Object v = values.get(key);
        // Covers both integer and floating YAML scalars: windowWidth: 1280 loads as an Integer and
        // returns 1280.0.
        if (v instanceof Number n) return n.doubleValue();
        if (v == null) return fallback;
        // A quoted string such as " 14.5 " still parses; text like "big" yields the fallback.
        try { return Double.parseDouble(v.toString().strip()); }
        catch (NumberFormatException ignored) { return fallback; }
    }
    private boolean bool(String key, boolean fallback) {
        Object v = values.get(key);
        if (v instanceof Boolean b) return b;
        if (v == null) return fallback;
        // Any non-null non-Boolean is parsed; only a case-insensitive "true" gives true, so a
        // stored string "maybe" returns false rather than the fallback.
        return Boolean.parseBoolean(v.toString().strip());
    }
    private void put(String key, Object value) {
        // A null removes the key so the getter reverts to its default and save omits it; the
        // primitive setters always store a value.
        if (value == null) values.remove(key);
        else values.put(key, value);
    }

    public String getTheme()                    { return str("theme", DEFAULT_THEME); }
    public void   setTheme(String v)            { put("theme", v); }

    public boolean isShowThemeImage()           { return bool("showThemeImage", true); }
    public void    setShowThemeImage(boolean v) { put("showThemeImage", v); }

    /**
     * 0 is returned when no size is stored.
     */
    public double getCodeFontSize()              { return dbl("codeFontSize", 0); }
    public void   setCodeFontSize(double v)      { put("codeFontSize", v); }

    public double getOutputFontSize()            { return dbl("outputFontSize", 0); }
    public void   setOutputFontSize(double v)    { put("outputFontSize", v); }

    public double getHistoryFontSize()           { return dbl("historyFontSize", 0); }
    public void   setHistoryFontSize(double v)   { put("historyFontSize", v); }

    public double getScratchFontSize()           { return dbl("scratchFontSize", 0); }
    public void   setScratchFontSize(double v)   { put("scratchFontSize", v); }

    public double getChatFontSize()              { return dbl("chatFontSize", 0); }
    public void   setChatFontSize(double v)      { put("chatFontSize", v); }

    public double getChatInputFontSize()         { return dbl("chatInputFontSize", 0); }
    public void   setChatInputFontSize(double v) { put("chatInputFontSize", v); }

    /**
     * Defaults to 0.55; the inner divider below defaults to 0.50.
     */
    public double getOuterDivider()              { return dbl("outerDivider", 0.55); }
    public void   setOuterDivider(double v)      { put("outerDivider", v); }

    public double getInnerDivider()              { return dbl("innerDivider", 0.50); }
    public void   setInnerDivider(double v)      { put("innerDivider", v); }

    public boolean isWindowMaximized()           { return bool("windowMaximized", true); }
    public void    setWindowMaximized(boolean v) { put("windowMaximized", v); }

    public double getWindowWidth()               { return dbl("windowWidth", 1280); }
    public void   setWindowWidth(double v)       { put("windowWidth", v); }

    public double getWindowHeight()              { return dbl("windowHeight", 800); }
    public void   setWindowHeight(double v)      { put("windowHeight", v); }

    /** NaN when no position is stored. */
    public double getDocWindowX()           { return dbl("docWindowX", Double.NaN); }
    public void   setDocWindowX(double v)   { put("docWindowX", v); }
    public double getDocWindowY()           { return dbl("docWindowY", Double.NaN); }
    public void   setDocWindowY(double v)   { put("docWindowY", v); }
    public double getDocWindowWidth()            { return dbl("docWindowWidth", 900); }
    public void   setDocWindowWidth(double v)    { put("docWindowWidth", v); }
    public double getDocWindowHeight()           { return dbl("docWindowHeight", 700); }
    public void   setDocWindowHeight(double v)   { put("docWindowHeight", v); }
    public double getDocWindowZoom()             { return dbl("docWindowZoom", 1.0); }
    public void   setDocWindowZoom(double v)     { put("docWindowZoom", v); }

    /**
     * The caller supplies the default, which is also used when the stored value is blank.
     */
    public String getLastScratchDir(String fallback) { return str("lastScratchDir", fallback); }
    public void   setLastScratchDir(String v)   { put("lastScratchDir", v); }

    /** Path to a user-chosen scratchpad file, or null when unset. */
    public String getScratchpadFile()                  { return str("scratchpadFile", null); }
    /**
     * Passing null clears the stored path.
     */
    public void   setScratchpadFile(String v)          { put("scratchpadFile", v); }

    /** Whether the draw pane is visible. */
    public boolean isDrawPaneVisible()                 { return bool("drawPaneVisible", false); }
    public void    setDrawPaneVisible(boolean v)       { put("drawPaneVisible", v); }

    /**
     * Null when unset or blank.
     */
    public String getChatModelPath()            { return str("chatModelPath", null); }
    public void   setChatModelPath(String v)    { put("chatModelPath", v); }

    /** Path to the HoGAN model file, or null when unset. */
    public String getHoganModelPath()            { return str("hoganModelPath", null); }
    public void   setHoganModelPath(String v)    { put("hoganModelPath", v); }
    /** Whether the HoGAN agent loop is active (separate from whether a model is loaded). */
    public boolean isHoganLoopEnabled()          { return bool("hoganLoopEnabled", false); }
    public void    setHoganLoopEnabled(boolean v){ put("hoganLoopEnabled", v); }

    /** Optional path to a directory containing the llama native libraries; null when unset. */
    public String getLlamaLibPath()              { return str("llamaLibPath", null); }
    public void   setLlamaLibPath(String v)      { put("llamaLibPath", v); }

    public String getDocsPath()                 { return str("docsPath", null); }
    public void   setDocsPath(String v)         { put("docsPath", v); }

}
