package com.jalsalix.agr.lsp;

import java.util.concurrent.CompletableFuture;

/** Answers completion requests for an editor. */
public interface CompletionSource {

    /**
     * Asks for the completions at a position of a document.
     *
     * @param fullText the whole document as it is now
     * @param line     0-based line of the caret
     * @param column   0-based column of the caret
     * @return the items, completed off the FX thread
     */
    CompletableFuture<CompletionResult> complete(String fullText, int line, int column);
}
