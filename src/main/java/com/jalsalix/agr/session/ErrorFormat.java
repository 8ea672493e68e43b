package com.jalsalix.agr.session;

import com.zenvenex.ParseDiagnostic;
import com.zenvenex.types.ZenvenexException;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns engine error data into messages a person can act on, mapping lines of
 * the concatenated source back to the cell and line within the cell.
 *
 * <p>Stack-trace frames have the form {@code [file:line] text}; frames from the
 * script file are rewritten to cell coordinates.
 */
public final class ErrorFormat {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private ErrorFormat() { }

    /** One cell's place in the concatenation: its number and the line range it occupies. */
    public static final class Cell {
        private final int number;
        private final int startLine;
        private final int endLine;

        /**
         * @param number    the cell's number.
         * @param startLine the first line of the cell within the concatenated file.
         * @param endLine   the last line of the cell within the concatenated file.
         */
        public Cell(int number, int startLine, int endLine) {
            this.number = number;
            this.startLine = startLine;
            this.endLine = endLine;
        }

        /** @return the cell's number. */
        public int getNumber() { return number; }
        /** @return the cell's first line in the concatenated file. */
        public int getStartLine() { return startLine; }
        /** @return the cell's last line in the concatenated file. */
        public int getEndLine() { return endLine; }

        /** @param line a line in the concatenated file. @return true if that line belongs to this cell. */
        public boolean holds(int line) {
            // Both ends are inclusive: a cell spanning lines 5 to 9 holds 5, 9 and every line
            // between.
            return line >= startLine && line <= endLine;
        }
    }

    /**
     * Formats a runtime exception.
     *
     * <p>The first frame from the script file decides which cell the message
     * leads with. The full frame list is kept, with each frame from the script
     * file rewritten to cell coordinates.
     *
     * @param ex         the exception to format.
     * @param scriptFile the file name the source was executed under.
     * @param cells      the cell boundaries in concatenated-file line space.
     * @return a message leading with the location, then the raw detail.
     */
    public static String format(ZenvenexException ex, String scriptFile, List<Cell> cells) {
        StringBuilder sb = new StringBuilder();

        sb.append(header(ex, scriptFile, cells));
        // Result starts like "cell 2 line 3: <type> Exception".
        sb.append(": ").append(ex.getExceptionTypeString()).append(" Exception");

        String id = safe(ex.getId());
        if (!id.isEmpty()) sb.append("\n  id: ").append(id);

        String text = safe(ex.getText());
        if (!text.isEmpty()) sb.append("\n  text: ").append(text);

        // details is shown only when it adds something beyond text.
        String details = safe(ex.getDetails());
        // Compared after trimming, so details that differ from the text only in surrounding
        // whitespace are omitted.
        if (!details.isEmpty() && !details.equals(text)) {
            sb.append("\n  details: ").append(details);
        }

        List<String> frames = rewriteFrames(ex.getStackTrace(), scriptFile, cells);
        if (!frames.isEmpty()) {
            sb.append("\n  stackTrace:");
            for (String frame : frames) {
                sb.append("\n    ").append(frame);
            }
        }
        return sb.toString();
    }

    /**
     * Formats parse diagnostics, one line per diagnostic.
     *
     * @param diags      diagnostics in the order the engine produced them.
     * @param scriptFile the file name the source was parsed under.
     * @param cells      the cell boundaries in concatenated-file line space.
     * @param extra      diagnostic strings that carry no {@link ParseDiagnostic};
     *                   appended verbatim.
     * @return the message, or null if there are no diagnostics.
     */
    public static String formatDiagnostics(List<ParseDiagnostic> diags, String scriptFile,
                                            List<Cell> cells, List<String> extra) {
        // With no diagnostics the result is null, even when extra lines are supplied; those lines
        // are then dropped.
        if (diags == null || diags.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (ParseDiagnostic d : diags) {
            // Diagnostics are separated by newlines. Extra lines follow, indented by two spaces.
            if (sb.length() > 0) sb.append("\n");
            sb.append(where(d, scriptFile, cells)).append(": ").append(trimPosition(d));
        }
        if (extra != null) {
            for (String line : extra) {
                sb.append("\n  ").append(line);
            }
        }
        return sb.toString();
    }

    /** Names the place a diagnostic occurred, or a positionless header when it has none. */
    private static String where(ParseDiagnostic d, String scriptFile, List<Cell> cells) {
        if (d.getLine() == 0) {
            // A line of 0 means the diagnostic has no position.
            return "parse error";
        }
        String at = null;
        // Only diagnostics from the script file are mapped to cells. Others show "line N" without
        // their file name.
        if (scriptFile != null && scriptFile.equals(d.getFileName())) {
            at = locate(d.getLine(), cells);
        }
        if (at == null) {
            at = "line " + d.getLine();
        }
        // A column of 0 is treated as unknown and left out.
        if (d.getCol() != 0) {
            return at + ", column " + d.getCol();
        }
        return at;
    }

    /**
     * Removes " at line N column M" (the diagnostic's own position) from its
     * message, since the position is already shown in cell terms.
     */
    private static String trimPosition(ParseDiagnostic d) {
        String msg = safe(d.getMessage());
        if (d.getLine() == 0) {
            return msg;
        }
        // For line 12, column 4 this removes " at line 12 column 4". Only an exact match is
        // removed; any other spelling stays in the message.
        String spelled = " at line " + d.getLine() + " column " + d.getCol();
        return msg.replace(spelled, "");
    }

    private static String header(ZenvenexException ex, String scriptFile, List<Cell> cells) {
        // Prefer the first frame from the script file.
        int frameLine = firstUserLine(ex.getStackTrace(), scriptFile);
        // firstUserLine returns -1 when no frame matches; a matching frame with line 0 also falls
        // through to the exception's own line.
        if (frameLine > 0) {
            String at = locate(frameLine, cells);
            if (at != null) return at;
            return "line " + frameLine;
        }
        // No frame from the script file: fall back to the exception's own line number.
        String at = locate(ex.getLineNumber(), cells);
        if (at != null) return at;
        return "line " + ex.getLineNumber();
    }

    /** @return the line of the first frame in the script file, or -1 if none. */
    private static int firstUserLine(String trace, String scriptFile) {
        for (String line : splitLines(trace)) {
            Frame f = parseFrame(line);
            // With a null scriptFile, no frame matches and -1 is returned.
            if (f != null && f.file.equals(scriptFile)) {
                return f.line;
            }
        }
        return -1;
    }

    private static List<String> rewriteFrames(String trace, String scriptFile, List<Cell> cells) {
        List<String> out = new ArrayList<>();
        for (String line : splitLines(trace)) {
            Frame f = parseFrame(line);
            if (f == null) {
                // Lines that are not frames are kept, trimmed, in their original order.
                out.add(line);
                continue;
            }
            String at = null;
            // A frame with no matching cell (another file, or a gap) keeps
            // its real file and line.
            if (f.file.equals(scriptFile)) {
                at = locate(f.line, cells);
            }
            if (at == null) {
                out.add("[" + f.file + ":" + f.line + "] " + f.rest);
            } else {
                out.add("[" + at + "] " + f.rest);
            }
        }
        return out;
    }

    /** @return "cell N line M", or null if the line falls outside every cell. */
    private static String locate(int line, List<Cell> cells) {
        if (cells == null) return null;
        // Cells are checked in list order, so when ranges overlap the first holding cell wins.
        for (Cell c : cells) {
            if (c.holds(line)) {
                // M is the 1-based line within the cell.
                return "cell " + c.getNumber() + " line " + (line - c.getStartLine() + 1);
            }
        }
        return null;
    }

    /** A stack-trace frame of the form {@code [file:line] text}. */
    private static final class Frame {
        private final String file;
        private final int line;
        private final String rest;

        private Frame(String file, int line, String rest) {
            this.file = file;
            this.line = line;
            this.rest = rest;
        }
    }

    /**
     * Parses {@code [file:line] text}. The separator is the <em>last</em> colon,
     * because a file name can contain one (such as a Windows drive letter)
     * while a line number cannot.
     *
     * @return the parsed frame, or null if the line is not a frame.
     */
    private static Frame parseFrame(String line) {
        if (!line.startsWith("[")) return null;
        int close = line.indexOf(']');
        if (close < 0) return null;
        String inside = line.substring(1, close);
        // For example, "[C:\x\a.au:7] f" gives the file "C:\x\a.au" and line 7.
        int colon = inside.lastIndexOf(':');
        // No file name (":18") or no line number ("agr.au:") means not a frame.
        if (colon <= 0 || colon == inside.length() - 1) return null;
        int num;
        try {
            num = Integer.parseInt(inside.substring(colon + 1));
        } catch (NumberFormatException e) {
            return null;
        }
        // The text after ']' is trimmed and may be empty.
        String rest = line.substring(close + 1).trim();
        return new Frame(inside.substring(0, colon), num, rest);
    }

    private static List<String> splitLines(String trace) {
        List<String> out = new ArrayList<>();
        if (trace == null) return out;
        // Trimming also strips a trailing \r from CRLF traces. Blank lines are dropped.
        for (String line : trace.split("\n")) {
            String t = line.trim();
            if (!t.isEmpty()) out.add(t);
        }
        return out;
    }

    private static String safe(String s) {
        // Null becomes "", so callers can test isEmpty without a null check.
        return s == null ? "" : s.trim();
    }
}
