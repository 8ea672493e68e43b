package com.jalsalix.agr.session;

import com.jalsalix.agr.store.AgrPaths;
import com.jalsalix.agr.store.Config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * The project's working files on disk, and the live {@link Session} that
 * goes with them.
 *
 * @see AgrPaths
 */
public final class Workspace
{
    private static final Logger LOG = Logger.getLogger(Workspace.class.getName());

    /** Written into a freshly laid-out workspace that has no .gitignore yet. */
    private static final String GITIGNORE =
        "# What AGR keeps here, and what is worth committing.\n" +
        "#\n" +
        "# buffer.aus and scratchpad.aus are code - commit them if the\n" +
        "# project wants them. The two below are a log of what you typed,\n" +
        "# which is usually noise to everyone else.\n" +
        "transcript.log\n" +
        "history.jsonl\n";

    private final AgrPaths paths;
    private final Config config;

    /**
     * This is null before open() and after close(). It also stays null if reset() fails to start a
     * new engine.
     */
    private Session session;

    /**
     * @param paths the resolved filesystem locations
     * @param config the active config
     */
    public Workspace(AgrPaths paths, Config config)
    {
        this.paths = paths;
        this.config = config;
    }

    /** @return the live session, or null before {@link #open()} */
    public Session current()
    {
        return this.session;
    }

    /** @return the project folder */
    public Path root()
    {
        return this.paths.workspaceRoot();
    }

    /**
     * Start a session and load the saved state.
     *
     * @return what was on disk, for the view to paint
     * @throws Exception if the engine cannot start
     */
    public Loaded open() throws Exception
    {
        // The engine is started before any file is read. The reads never throw, so only this step
        // can make open() fail.
        this.session = new Session(this.config.isDrawPaneVisible());

        return new Loaded(
            this.readBuffer(),
            this.readTranscript(),
            this.readHistory(),
            this.readScratchpad());
    }

    /**
     * Shut down the current session, if any, and start a fresh one.
     *
     * @return the replacement session
     * @throws Exception if the engine cannot start
     */
    public Session reset() throws Exception
    {
        // The old session is dropped before the new one is built. If the constructor throws,
        // current() then returns null rather than a shut-down session.
        if (this.session != null)
        {
            this.session.shutdownFxgl();
            this.session = null;
        }

        this.session = new Session(this.config.isDrawPaneVisible());
        return this.session;
    }

    /** Shut the engine and FXGL down. Safe to call more than once. */
    public void close()
    {
        if (this.session != null)
        {
            this.session.shutdownFxgl();
            this.session = null;
        }
    }

    /**
     * Make sure the folder is in place. When it was laid out just now, a
     * .gitignore is added unless one already exists.
     *
     * @param paths the resolved locations
     * @return true when the folder was laid out just now
     * @throws IOException if it cannot be written
     */
    public static boolean prepare(AgrPaths paths) throws IOException
    {
        // This is true only when the folder was laid out by this call.
        boolean fresh = paths.ensure();

        if (fresh)
        {
            Path ignore = paths.workspace().resolve(".gitignore");
            // An existing .gitignore is never overwritten, and none is added to a workspace that
            // already existed.
            if (!Files.exists(ignore))
            {
                Files.writeString(ignore, GITIGNORE, StandardCharsets.UTF_8);
            }
        }

        return fresh;
    }

    /**
     * Write the buffer, transcript and scratchpad files.
     *
     * @param buffer the source buffer
     * @param transcript everything that was said
     * @param scratchpad the scratchpad buffer
     * @throws IOException if a write fails
     */
    public void persist(String buffer, String transcript, String scratchpad) throws IOException
    {
        // The files are written in this order. A failure stops the remaining writes, and the files
        // written before it keep their new content.
        write(this.paths.bufferFile(), buffer);
        write(this.paths.transcriptFile(), transcript);
        write(this.paths.scratchpadFile(), scratchpad);
    }

    /**
     * Append one submission to {@code history.jsonl} as a JSON line.
     * Null or blank source is skipped.
     *
     * @param source the source that ran
     * @param nowMillis the epoch-millis timestamp
     * @throws IOException if the line cannot be written
     */
    public void recordHistory(String source, long nowMillis) throws IOException
    {
        if (source == null || source.isBlank())
        {
            return;
        }

        // readHistory reads back only "source". "ts" is kept for the record.
        JSONObject o = new JSONObject();
        o.put("ts", nowMillis);
        o.put("source", source);

        // The folder is created so appending works even when prepare was never called.
        Files.createDirectories(this.paths.workspace());
        // JSON escapes newlines inside strings, so multi-line source still takes exactly one line
        // of the file.
        Files.writeString(
            this.paths.historyFile(),
            o.toJSONString() + "\n",
            StandardCharsets.UTF_8,
            StandardOpenOption.CREATE,
            StandardOpenOption.APPEND);
    }

    /*
     * Every read below is fail-soft: a file that is missing or unreadable
     * restores as empty rather than throwing.
     */

    private String readBuffer()
    {
        return read(this.paths.bufferFile());
    }

    private String readTranscript()
    {
        return read(this.paths.transcriptFile());
    }

    private String readScratchpad()
    {
        return read(this.paths.scratchpadFile());
    }

    private List<String> readHistory()
    {
        List<String> out = new ArrayList<>();
        Path file = this.paths.historyFile();

        if (!Files.exists(file))
        {
            return out;
        }

        // One parser is reused for every line.
        final JSONParser parser = new JSONParser();
        try
        {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8))
            {
                if (line.isBlank())
                {
                    continue;
                }

                try
                {
                    Object o = parser.parse(line);
                    // Lines that are not objects, or that have no "source", are dropped without
                    // notice.
                    if (o instanceof JSONObject)
                    {
                        Object src = ((JSONObject) o).get("source");
                        if (src != null)
                        {
                            // toString keeps non-string "source" values loadable.
                            out.add(src.toString());
                        }
                    }
                }
                catch (Exception e)
                {
                    // One torn line never costs the rest of the file.
                }
            }
        }
        catch (IOException e)
        {
            // If the whole file cannot be read, nothing is loaded and an empty list comes back.
            LOG.log(Level.FINE, "Could not read history", e);
        }

        return out;
    }

    private static String read(Path file)
    {
        if (!Files.exists(file))
        {
            return "";
        }

        try
        {
            return Files.readString(file, StandardCharsets.UTF_8);
        }
        catch (IOException e)
        {
            LOG.log(Level.FINE, "Could not read " + file, e);
            return "";
        }
    }

    private static void write(Path file, String text) throws IOException
    {
        Path parent = file.getParent();

        // getParent is null for a bare relative file name, and nothing needs creating then.
        if (parent != null)
        {
            Files.createDirectories(parent);
        }

        // Null is stored as an empty file, which read later restores as "".
        final String value = (text == null) ? "" : text;
        // The default open options truncate an existing file, so earlier content is fully
        // replaced.
        Files.writeString(file, value, StandardCharsets.UTF_8);
    }

    /**
     * What {@link Workspace#open()} put back on screen.
     */
    public static final class Loaded
    {
        private final String buffer;
        private final String transcript;
        private final List<String> history;
        private final String scratchpad;

        Loaded(String buffer, String transcript, List<String> history, String scratchpad)
        {
            this.buffer = buffer;
            this.transcript = transcript;
            this.history = history;
            this.scratchpad = scratchpad;
        }

        public String getBuffer() { return this.buffer; }
        public String getTranscript() { return this.transcript; }
        public List<String> getHistory() { return this.history; }
        public String getScratchpad() { return this.scratchpad; }
    }
}
