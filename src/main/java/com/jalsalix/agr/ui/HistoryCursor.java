package com.jalsalix.agr.ui;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Shell-history navigation (Up/Down one command at a time) for one input pane.
 *
 * <p>History is a chronological list of entries (oldest first, newest last);
 * {@link #back} counts steps backwards from the newest: {@code -1} means we are
 * past history end (the live buffer is showing). The first backward step parks
 * whatever was in the buffer (a pending prompt, or a draft typed before going
 * up) as a {@link #draft} so {@link #next} can walk back down to it.</p>
 *
 * <p>Source-agnostic: the caller supplies the entry list and the read/write
 * hooks for its own input area.</p>
 */
public final class HistoryCursor {

    private final Supplier<List<String>> entries;
    private final Supplier<String> buffer;
    private final Consumer<String> install;

    private int    back  = -1;
    private String draft = "";

    public HistoryCursor(Supplier<List<String>> entries,
                         Supplier<String> buffer,
                         Consumer<String> install) {
        this.entries = entries;
        this.buffer  = buffer;
        this.install = install;
    }

    /** Step one command older; parks the current buffer as the draft first. */
    public void previous() {
        List<String> h = entries.get();
        if (h.isEmpty())
            return;
        // The draft is parked only on the first step back; later steps keep it.
        if (back < 0)
            draft = current();
        // With 3 entries, back 2 shows h[0], the oldest; another step is a no-op.
        if (back + 1 > h.size() - 1)
            return;          // oldest already shown
        back++;
        // back 0 is the newest entry, h[size - 1].
        install.accept(h.get(h.size() - 1 - back));
    }

    /** Step one command newer; back down to the parked draft at the end. */
    public void next() {
        // Already at the live buffer: nothing newer to show.
        if (back < 0)
            return;
        List<String> h = entries.get();
        back--;
        if (back < 0) {
            install.accept(draft);
            return;
        }
        // With 3 entries, back 1 gives index 1.
        int idx = h.size() - 1 - back;
        if (idx >= 0 && idx < h.size())
            install.accept(h.get(idx));
        else {
            // History shrank mid-walk —
            // fall back to the parked draft rather than show nothing.
            back = -1;
            install.accept(draft);
        }
    }

    /** Forget any in-progress walk (the next step-back re-parks the buffer). */
    public void reset() {
        back  = -1;
        draft = "";
    }

    private String current() {
        String t = buffer.get();
        // A null buffer is parked as an empty draft.
        return t == null ? "" : t;
    }
}
