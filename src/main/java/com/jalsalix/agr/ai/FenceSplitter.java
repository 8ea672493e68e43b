package com.jalsalix.agr.ai;

import java.util.function.Consumer;

/**
 * Splits a streamed model reply into <em>prose</em> and fenced {@code ```} <em>code</em> pieces,
 * carrying any partial fence marker across chunk boundaries.
 * <p>
 * The model is prompted to answer in Markdown prose with code in fenced blocks. Splitting that
 * reply lets the prose and the code be shown differently.
 * </p>
 * <ul>
 *   <li><b>Pure core.</b> No JavaFX, no model - so it is unit-testable directly.</li>
 *   <li><b>Boundary-safe.</b> A fence marker can straddle two streamed chunks (the text ends with
 *       two backticks, the next chunk starts with the third). The partial-marker tail is held back
 *       until the next chunk resolves it, so a straddled marker never leaves a stray backtick in
 *       the output.</li>
 *   <li><b>Language tag dropped.</b> Whatever follows an opening fence up to its newline is a
 *       syntax hint and is never delivered as code text.</li>
 *   <li><b>Trailing newline.</b> Exactly one newline immediately before a closing fence - the
 *       separator the model writes there - is dropped, so the block has no blank last line. When
 *       the closing fence is never reached (the stream ends mid-block) the newline is kept.</li>
 * </ul>
 * <p>Usage: {@link #accept(String, Consumer, Consumer)} each streamed chunk, then once
 * {@link #flush(Consumer, Consumer)} at end-of-stream.</p>
 */
public final class FenceSplitter {

    private static final String FENCE = "```";

    private enum State {
        PROSE,   // streaming plain prose
        LANG,    // consuming the opening fence info up to the newline (dropped)
        CODE     // streaming code inside a fenced block
    }

    private final StringBuilder pending = new StringBuilder();
    private State state = State.PROSE;

    /**
     * Feeds one streamed chunk; delivers whatever complete prose/code is available and withholds
     * only a trailing partial fence marker (and, in code, the newline right before it).
     */
    public void accept(String chunk, Consumer<String> prose, Consumer<String> code) {
        pending.append(chunk);
        while (true) {
            if (state == State.LANG) {
                int eol = pending.indexOf("\n");
                if (eol < 0) {
                    return;                 // language tag still streaming - wait for its newline
                }
                // The drop includes the newline itself, so the code body never starts with a blank
                // line.
                pending.delete(0, eol + 1); // drop "<lang>" + newline; the block starts after it
                state = State.CODE;
                continue;
            }
            // In code, any triple backtick closes the block, even one in the middle of a line.
            int at = pending.indexOf(FENCE);
            if (at < 0) {
                break;                      // no complete marker - fall through to the partial check
            }
            if (state == State.PROSE) {
                send(pending.substring(0, at), prose);
                state = State.LANG;
            } else {
                // The model writes one newline between the code and its closing fence, so drop
                // only THAT one - not every trailing newline the code ends with.
                send(stripOneTrailingNewline(pending.substring(0, at)), code);
                state = State.PROSE;
            }
            // Deleted only after the text before the marker has been sent.
            pending.delete(0, at + FENCE.length());
        }
        // No complete marker: flush all but a held-back partial-marker tail so the next chunk can
        // complete a marker that straddles this boundary.
        int hold = partialLength(pending, FENCE);

        // In code, a newline directly before the held tail is held too: it may be the separator
        // before the closing fence, which is dropped. If more code follows, it is released with a
        // later chunk.
        if (state == State.CODE && pending.length() - hold - 1 >= 0 && pending.charAt(pending.length() - hold - 1) == '\n') {
            // For example, in code, pending "x = 1\n``" holds 3 characters and releases "x = 1".
            // If the next chunk completes the fence, that newline is then stripped.
            hold++;
        }

        int release = pending.length() - hold;
        // Nothing is sent when everything left is held back.
        if (release > 0) {
            String out = pending.substring(0, release);
            pending.delete(0, release);
            if (state == State.PROSE) {
                send(out, prose);
            } else {
                send(out, code);
            }
        }
    }

    /**
     * End of stream: deliver what remains. A dangling language tag is dropped. An unclosed block -
     * the stream ended mid-code - delivers what was held back as code, newline and all.
     */
    public void flush(Consumer<String> prose, Consumer<String> code) {
        if (state == State.LANG) {
            pending.setLength(0);       // a dangling language tag with no body - drop it
            return;
        }
        // In code, a held-back newline or partial marker is released as code here, because no
        // closing fence followed.
        if (pending.length() > 0) {
            String out = pending.toString();
            pending.setLength(0);
            if (state == State.PROSE) {
                send(out, prose);
            } else {
                send(out, code);
            }
        }
    }

    private static void send(String text, Consumer<String> sink) {
        // Empty pieces never reach either sink.
        if (!text.isEmpty()) {
            sink.accept(text);
        }
    }

    /**
     * Drops exactly the final newline when the text ends with one, leaving every other trailing
     * newline alone.
     *
     * @param text the block's body.
     * @return the body with at most one newline removed from its end.
     */
    private static String stripOneTrailingNewline(String text) {
        if (text.endsWith("\n")) {
            return text.substring(0, text.length() - 1);
        }
        return text;
    }

    /**
     * Length of the longest suffix of {@code buffer} that is a proper prefix of {@code marker}
     * (1 or 2 for a triple-backtick marker) - the part to hold until the next chunk arrives.
     */
    private static int partialLength(StringBuilder buffer, String marker) {
        // At most 2 for a three-character marker, and less when the buffer is shorter.
        int max = Math.min(buffer.length(), marker.length() - 1);
        for (int len = max; len > 0; len--) {
            int start = buffer.length() - len;
            boolean matches = true;
            for (int i = 0; i < len; i++) {
                if (buffer.charAt(start + i) != marker.charAt(i)) {
                    matches = false;
                    break;
                }
            }
            if (matches) {
                return len;
            }
        }
        return 0;
    }
}
