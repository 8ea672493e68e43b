package com.jalsalix.agr.store;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Resolves both kinds of on-disk state:
 *
 * <ul>
 *   <li><b>Workspace</b> — per-working-directory state ({@code config.yaml},
 *       {@code buffer.aus}, {@code scratchpad.aus}, {@code history.jsonl},
 *       {@code transcript.log}). Defaults to {@code <cwd>/.agr/} so
 *       each project directory has its own buffer, scratchpad, history, and
 *       saved transcript.</li>
 *   <li><b>Home</b> — user-global state ({@code config.yaml},
 *       {@code keybindings.yaml}, {@code themes/}, {@code doc-index/},
 *       {@code chat-cache/}, {@code models/}). Defaults to {@code ~/.agr/}.</li>
 * </ul>
 */
public final class AgrPaths {
    /**
     * Used as the directory name for both the home and the workspace state.
     */
    public static final String DIR = ".agr"; // the name of the home config dir. Typically in the user's root dir (e.g. ~/.agr)

    private final Path home;      // typically ~/.agr
    private final Path workspace; // typically <cwd>/.agr

    /** Default split: home = ~/.agr, workspace = <cwd>/.agr. */
    public AgrPaths() {
        // The workspace is fixed to the process working directory at construction time, not
        // re-read on each call.
        this(Paths.get(System.getProperty("user.home"), DIR),
             Paths.get("").toAbsolutePath().resolve(DIR));
    }

    /** Explicit split. */
    public AgrPaths(Path home, Path workspace) {
        this.home      = home;
        this.workspace = workspace;
    }

    /**
     * Single-root constructor — the workspace is a sibling directory named
     * after {@code home} with a {@code -workspace} suffix.
     */
    public AgrPaths(Path home) {
        // Example: home "/data/.agr" gives workspace "/data/.agr-workspace".
        this(home, home.resolveSibling(home.getFileName() + "-workspace"));
    }

    // --- Workspace state (per cwd) ---

    /** Root of the workspace state dir. */
    public Path workspace()          { return workspace; }
    /** Parent of the workspace dir, or the workspace dir itself when it has no parent. */
    public Path workspaceRoot() {
        // For the default workspace "<cwd>/.agr" this is the project directory itself.
        Path p = workspace.getParent();
        return p == null ? workspace : p;
    }
    /** Per-workspace config file. */
    public Path workspaceConfigFile()   { return workspace.resolve("config.yaml"); }
    /** Working buffer file. */
    public Path bufferFile()         { return workspace.resolve("buffer.aus"); }
    /** Scratchpad buffer file. */
    public Path scratchpadFile()     { return workspace.resolve("scratchpad.aus"); }
    /** JSONL file of run history entries. */
    public Path historyFile()        { return workspace.resolve("history.jsonl"); }
    /** Saved transcript file. */
    public Path transcriptFile()     { return workspace.resolve("transcript.log"); }

    // --- Home state (user-global, ~/.agr) ---

    /** Root of the home config dir. */
    public Path home()               { return home; }
    /** App-wide config file. */
    public Path configFile()         { return home.resolve("config.yaml"); }
    /** User-edited keybinding overrides. */
    public Path keybindingsFile()    { return home.resolve("keybindings.yaml"); }
    /** Directory holding theme files. */
    public Path themesDir()          { return home.resolve("themes"); }
    /** Directory holding the documentation index. */
    public Path docIndexDir()        { return home.resolve("doc-index"); }
    /** Directory holding the chat cache. */
    public Path chatCacheDir()       { return home.resolve("chat-cache"); }
    /** Default directory for model files. */
    public Path modelsDir()          { return home.resolve("models"); }

    /**
     * Creates the home, themes and workspace directories if absent. Idempotent.
     * Returns {@code true} when the workspace directory did not exist before
     * this call.
     */
    public boolean ensure() throws IOException {
        Files.createDirectories(home);
        Files.createDirectories(themesDir());
        // Must be read before createDirectories, which would otherwise make it always false.
        boolean fresh = !Files.isDirectory(workspace);
        // Throws if the workspace path already exists as a regular file.
        Files.createDirectories(workspace);
        return fresh;
    }
}
