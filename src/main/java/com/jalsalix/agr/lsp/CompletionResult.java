package com.jalsalix.agr.lsp;

import java.util.List;

import org.eclipse.lsp4j.CompletionItem;

/** The items of one completion answer. */
public final class CompletionResult {

    private final List<CompletionItem> items;
    private final boolean incomplete;

    /**
     * @param items      the items offered
     * @param incomplete true when typing more should ask again
     */
    public CompletionResult(List<CompletionItem> items, boolean incomplete) {
        this.items = items;
        this.incomplete = incomplete;
    }

    /** @return the items offered */
    public List<CompletionItem> getItems() {
        return items;
    }

    /** @return true when the items depend on the prefix, so each typed character asks again */
    public boolean isIncomplete() {
        return incomplete;
    }
}
