package com.jalsalix.agr.session;

import com.zenvenex.Engine;
import com.zenvenex.LoggingInt;
import com.zenvenex.ParseDiagnostic;

import java.util.ArrayList;
import java.util.List;

/**
 * Captures an Engine's error and warning logging for the duration of a parse. While installed, the
 * Engine's errors and warnings are collected here instead of going to the previous logger; all other
 * output is forwarded to it. After the parse the captured errors can be matched against the
 * structured {@link ParseDiagnostic}s to find whatever is left over, and the previous logger is
 * restored with {@link #release()}.
 */
final class ParseLogCapture implements LoggingInt {

    private final Engine engine;
    private final LoggingInt previous;
    private final List<String> errors = new ArrayList<>();
    private final List<String> warnings = new ArrayList<>();

    private ParseLogCapture(Engine engine, LoggingInt previous) {
        this.engine = engine;
        this.previous = previous;
    }

    /** Install a capture as the engine's logger. Pair with {@link #release()}. */
    static ParseLogCapture install(Engine engine) {
        // The previous logger is read before this capture replaces it, so release() restores
        // exactly that logger. previous may be null, which every forwarding method allows for.
        ParseLogCapture capture = new ParseLogCapture(engine, engine.getLogger());
        engine.setLogger(capture);
        return capture;
    }

    /** Restore the logger that was active before {@link #install}. */
    void release() {
        // This sets the saved logger back even when it was null.
        engine.setLogger(previous);
    }

    /** Replay every captured warning and then every captured error to the previous logger. */
    void replay() {
        // With no previous logger, the captured warnings and errors are simply dropped.
        if (previous == null) {
            return;
        }
        // All warnings are replayed before any error, so their original interleaving is lost.
        for (String s : warnings) {
            previous.warn(s);
        }
        for (String s : errors) {
            previous.err(s);
        }
    }

    /**
     * The captured error text that was NOT matched to a structured diagnostic, one entry per
     * non-empty line. Text of the structured diagnostics' messages is removed.
     *
     * @param diags      the structured diagnostics from this parse
     * @param scriptFile the engine script file (its {@code [n]:} prefix is stripped from the remainder)
     */
    List<String> remainder(List<ParseDiagnostic> diags, String scriptFile) {
        List<String> out = new ArrayList<>();
        for (String message : errors) {
            String text = message;
            if (diags != null) {
                for (ParseDiagnostic d : diags) {
                    if (d.getMessage() != null) {
                        // Every occurrence of every diagnostic message is cut from every captured
                        // error, including matches inside longer text.
                        text = text.replace(d.getMessage(), "");
                    }
                }
            }
            // Lines are split on \n only; trim() removes a trailing \r from CRLF text.
            for (String line : text.split("\n")) {
                String kept = stripPrefix(line.trim(), scriptFile);
                if (!kept.isEmpty()) {
                    out.add(kept);
                }
            }
        }
        return out;
    }

    /** Strip a leading {@code <scriptFile> [n]:} prefix, keeping the trailing message. */
    private static String stripPrefix(String line, String scriptFile) {
        // Needs the exact "<scriptFile> [" prefix. "a.aus [12]: bad token" becomes "bad token";
        // the first "]:" ends the prefix.
        if (scriptFile != null && line.startsWith(scriptFile + " [")) {
            int close = line.indexOf("]:");
            return close < 0 ? line : line.substring(close + 2).trim();
        }
        return line;
    }

    // --- LoggingInt: capture errors/warnings, forward everything else verbatim ----

    @Override
    public void err(String message) {
        // Errors and warnings are held here and reach the previous logger only through replay().
        errors.add(message);
    }

    @Override
    public void warn(String message) {
        warnings.add(message);
    }

    @Override
    public void log(String message) {
        if (previous != null) { previous.log(message); }
    }

    @Override
    public void trc(String message) {
        if (previous != null) { previous.trc(message); }
    }

    @Override
    public void dbg(String message) {
        if (previous != null) { previous.dbg(message); }
    }

    @Override
    public void info(String message) {
        if (previous != null) { previous.info(message); }
    }

    @Override
    public void print(String text) {
        if (previous != null) { previous.print(text); }
    }

    @Override
    public void println(String text) {
        if (previous != null) { previous.println(text); }
    }
}
