package com.jalsalix.agr.keys;

import com.jalsalix.agr.store.AgrPaths;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * The chord bound to each {@link AgrAction}: the defaults (the "agr" preset), with the user's overrides
 * kept in {@link AgrPaths#keybindingsFile()}. Files map action names to chords as
 * {@link KeyCombination#getName()} writes them; a null or empty chord means unbound. Change listeners
 * run after every change, so accelerators and menus follow at once.
 */
public final class KeyBindings {

    /** The "agr" preset, which is also the defaults; an empty chord leaves the action unbound. */
    private static final String DEFAULTS = "APP_EXIT=Shortcut+Q DIALOG_ABOUT= DIALOG_KEYBINDINGS=Shift+Shortcut+K"
            + " DIALOG_HOGAN=Shift+Shortcut+H DIALOG_HELP=F1 OUTPUT_CLEAR=Shortcut+L"
            + " EDITOR_RUN=Shortcut+Enter HISTORY_PREVIOUS=Shortcut+Up HISTORY_NEXT=Shortcut+Down HISTORY_RECALL=Enter"
            + " CHAT_SEND=Enter CHAT_STOP=Esc"
            + " COMPLETION_TRIGGER=Ctrl+Space COMPLETION_NEXT=Down COMPLETION_PREVIOUS=Up COMPLETION_ACCEPT=Enter"
            + " COMPLETION_DISMISS=Esc SNIPPET_NEXT_STOP=Tab SNIPPET_PREVIOUS_STOP=Shift+Tab SNIPPET_CANCEL=Esc"
            + " FONT_INCREASE=Shortcut+Equals FONT_DECREASE=Shortcut+Minus FONT_RESET=Shortcut+0";

    /** Each preset as its changes to the defaults. */
    private static final Map<String, String> PRESETS = Map.of(
            "agr", "",
            "vscode", "EDITOR_RUN=Shift+Enter OUTPUT_CLEAR=Shortcut+K",
            "intellij", "EDITOR_RUN=Shift+F10 DIALOG_KEYBINDINGS=Ctrl+Alt+S FONT_INCREASE=Shift+Alt+Period"
                    + " FONT_DECREASE=Shift+Alt+Comma FONT_RESET=Shift+Alt+0",
            "emacs", "EDITOR_RUN=Ctrl+J HISTORY_PREVIOUS=Alt+P HISTORY_NEXT=Alt+N OUTPUT_CLEAR=Ctrl+L"
                    + " COMPLETION_TRIGGER=Alt+Slash COMPLETION_NEXT=Ctrl+N COMPLETION_PREVIOUS=Ctrl+P"
                    + " COMPLETION_DISMISS=Ctrl+G SNIPPET_CANCEL=Ctrl+G CHAT_STOP=Ctrl+G",
            "vim", "OUTPUT_CLEAR=Ctrl+L COMPLETION_NEXT=Ctrl+N COMPLETION_PREVIOUS=Ctrl+P COMPLETION_ACCEPT=Ctrl+Y"
                    + " COMPLETION_DISMISS=Ctrl+E SNIPPET_NEXT_STOP=Ctrl+J SNIPPET_PREVIOUS_STOP=Ctrl+K");

    /**
     * The completion popup's keys act only while it shows and before the snippet keys, so the two sets may
     * share a chord (Esc first closes the popup, then leaves the snippet).
     */
    private static final Set<AgrAction> POPUP = EnumSet.of(AgrAction.COMPLETION_NEXT, AgrAction.COMPLETION_PREVIOUS,
            AgrAction.COMPLETION_ACCEPT, AgrAction.COMPLETION_DISMISS);
    private static final Set<AgrAction> SNIPPET = EnumSet.of(AgrAction.SNIPPET_NEXT_STOP, AgrAction.SNIPPET_PREVIOUS_STOP,
            AgrAction.SNIPPET_CANCEL);

    private final AgrPaths paths;
    private final Map<AgrAction, KeyCombination> bindings = new EnumMap<>(AgrAction.class);
    private final List<Runnable> listeners = new ArrayList<>();

    /**
     * Starts with the defaults; {@link #init()} adds the saved overrides.
     *
     * @param paths where the overrides file lives
     */
    public KeyBindings(AgrPaths paths) {
        this.paths = paths;
        bindings.putAll(preset("agr"));
    }

    /**
     * Loads the defaults and then the saved overrides, when there are any.
     *
     * @throws IOException when the overrides file cannot be read or holds an unknown action or chord
     */
    public void init() throws IOException {
        Path file = paths.keybindingsFile();
        if (Files.exists(file)) {
            importFrom(file);
        }
    }

    /** Adds a listener run after every change of the bindings. */
    public void addChangeListener(Runnable listener) {
        listeners.add(listener);
    }

    /** The chord bound to {@code action}, or null when it is unbound. */
    public KeyCombination combo(AgrAction action) {
        return bindings.get(action);
    }

    /** Whether {@code e} is the chord bound to {@code action}; never true for an unbound action. */
    public boolean matches(AgrAction action, KeyEvent e) {
        KeyCombination c = bindings.get(action);
        return c != null && c.match(e);
    }

    /**
     * Replaces every binding with a preset.
     *
     * @param name "agr", "vscode", "intellij", "emacs" or "vim"
     * @throws IllegalArgumentException for any other name
     */
    public void loadPreset(String name) {
        replace(preset(name));
    }

    /** Restores the defaults. */
    public void reset() {
        loadPreset("agr");
    }

    /** Binds {@code action} to {@code combo}; a null combo leaves it unbound. */
    public void setBinding(AgrAction action, KeyCombination combo) {
        bindings.put(action, combo);
        fire();
    }

    /**
     * The other action already holding {@code combo} where a key press could reach both, or null. Menu
     * and scene accelerators and the font keys meet every context; the others meet only their own, and the
     * completion popup's keys may share a chord with the snippet keys.
     */
    public AgrAction conflict(AgrAction action, KeyCombination combo) {
        if (combo == null) {
            return null;
        }
        for (AgrAction other : AgrAction.values()) {
            KeyCombination held = bindings.get(other);
            // The display text resolves Shortcut to the platform's key, so Shortcut+L and Ctrl+L
            // compare equal where they are the same chord.
            if (other != action && held != null && overlap(other, action)
                    && held.getDisplayText().equals(combo.getDisplayText())) {
                return other;
            }
        }
        return null;
    }

    /**
     * Replaces every binding with the defaults changed by the file's entries.
     *
     * @throws IOException when the file cannot be read, is not a map, or names an unknown action or chord
     */
    public void importFrom(Path file) throws IOException {
        Map<AgrAction, KeyCombination> next = preset("agr");
        next.putAll(read(file));
        replace(next);
    }

    /** Writes every action with its chord, so the file restores exactly this set. */
    public void exportTo(Path file) throws IOException {
        Map<String, String> out = new LinkedHashMap<>();
        for (AgrAction a : AgrAction.values()) {
            out.put(a.name(), nameOf(bindings.get(a)));
        }
        write(file, out);
    }

    /** Writes the actions whose chord differs from the defaults to the overrides file. */
    public void save() throws IOException {
        // Only the differences are kept, so a later change of a default still reaches the user.
        Map<AgrAction, KeyCombination> defaults = preset("agr");
        Map<String, String> out = new LinkedHashMap<>();
        for (AgrAction a : AgrAction.values()) {
            if (!Objects.equals(bindings.get(a), defaults.get(a))) {
                out.put(a.name(), nameOf(bindings.get(a)));
            }
        }
        write(paths.keybindingsFile(), out);
    }

    private void replace(Map<AgrAction, KeyCombination> next) {
        bindings.clear();
        bindings.putAll(next);
        fire();
    }

    private void fire() {
        for (Runnable l : listeners) {
            l.run();
        }
    }

    private static boolean overlap(AgrAction x, AgrAction y) {
        if (POPUP.contains(x) && SNIPPET.contains(y) || POPUP.contains(y) && SNIPPET.contains(x)) {
            return false;
        }
        KeyContext a = x.context();
        KeyContext b = y.context();
        return a == b || a == KeyContext.GLOBAL || b == KeyContext.GLOBAL || a == KeyContext.TEXT_FONT
                || b == KeyContext.TEXT_FONT;
    }

    private static Map<AgrAction, KeyCombination> preset(String name) {
        String changes = PRESETS.get(name);
        if (changes == null) {
            throw new IllegalArgumentException("Unknown key binding preset: " + name);
        }
        Map<AgrAction, KeyCombination> m = new EnumMap<>(AgrAction.class);
        for (String entry : (DEFAULTS + " " + changes).trim().split(" +")) {
            int eq = entry.indexOf('=');
            m.put(AgrAction.valueOf(entry.substring(0, eq)), chord(entry.substring(eq + 1)));
        }
        return m;
    }

    private static KeyCombination chord(String text) {
        return text.isBlank() ? null : KeyCombination.valueOf(text.trim());
    }

    private static String nameOf(KeyCombination c) {
        return c == null ? null : c.getName();
    }

    private static Map<AgrAction, KeyCombination> read(Path file) throws IOException {
        Object root;
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            root = new Yaml().load(r);
        } catch (YAMLException e) {
            throw new IOException(file + " is not valid YAML: " + e.getMessage(), e);
        }
        Map<AgrAction, KeyCombination> m = new EnumMap<>(AgrAction.class);
        // An empty file changes nothing.
        if (root == null) {
            return m;
        }
        if (!(root instanceof Map<?, ?> entries)) {
            throw new IOException(file + " is not a map of action names to keys");
        }
        for (Map.Entry<?, ?> e : entries.entrySet()) {
            try {
                m.put(AgrAction.valueOf(String.valueOf(e.getKey())), chord(Objects.toString(e.getValue(), "")));
            } catch (IllegalArgumentException ex) {
                throw new IOException(file + ": unknown action or key in \"" + e.getKey() + ": " + e.getValue() + "\"", ex);
            }
        }
        return m;
    }

    private static void write(Path file, Map<String, String> entries) throws IOException {
        DumperOptions opts = new DumperOptions();
        opts.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Path parent = file.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        try (Writer w = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            new Yaml(opts).dump(entries, w);
        }
    }
}
