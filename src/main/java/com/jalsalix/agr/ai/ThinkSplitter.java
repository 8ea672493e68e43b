package com.jalsalix.agr.ai;

import java.util.function.Consumer;

/**
 * Splits a streamed model reply into <em>thinking</em> (inside {@code <think>...</think>}) and
 * <em>visible</em> text, carrying a partial tag across piece boundaries.
 * <p>
 * Reasoning models write their reasoning between these tags before the answer. A tag can arrive
 * split over two or more pieces ({@code "<thi"} then {@code "nk>"}), so a trailing prefix of the
 * tag being looked for is held back until the next piece settles it. The tags themselves reach
 * neither sink. One instance per reply: call {@link #accept} for each piece, then {@link #flush}.
 * </p>
 */
public final class ThinkSplitter {

    private static final String OPEN = "<think>";
    private static final String CLOSE = "</think>";

    private final StringBuilder pending = new StringBuilder();
    private boolean thinking;

    /**
     * Feeds one streamed piece and delivers everything that cannot be the start of the next tag.
     *
     * @param piece    the next piece of the reply.
     * @param thinking receives text inside a think block.
     * @param visible  receives the rest.
     */
    public void accept(String piece, Consumer<String> thinking, Consumer<String> visible) {
        pending.append(piece);
        while (true) {
            String tag = this.thinking ? CLOSE : OPEN;
            int at = pending.indexOf(tag);
            if (at < 0) break;
            send(pending.substring(0, at), this.thinking ? thinking : visible);
            pending.delete(0, at + tag.length());
            this.thinking = !this.thinking;
        }
        // Only a tail that could still grow into the awaited tag waits for the next piece.
        int release = pending.length() - partialLength(this.thinking ? CLOSE : OPEN);
        if (release > 0) {
            send(pending.substring(0, release), this.thinking ? thinking : visible);
            pending.delete(0, release);
        }
    }

    /**
     * End of the reply: a held-back partial tag was only text after all, so it goes to the sink it
     * was held for.
     */
    public void flush(Consumer<String> thinking, Consumer<String> visible) {
        send(pending.toString(), this.thinking ? thinking : visible);
        pending.setLength(0);
    }

    private static void send(String text, Consumer<String> sink) {
        if (!text.isEmpty()) sink.accept(text);
    }

    /** Length of the longest tail of the pending text that is a proper prefix of {@code tag}. */
    private int partialLength(String tag) {
        for (int len = Math.min(pending.length(), tag.length() - 1); len > 0; len--) {
            if (tag.startsWith(pending.substring(pending.length() - len))) return len;
        }
        return 0;
    }
}
