package com.jalsalix.agr.keys;

import javafx.scene.input.KeyEvent;

import org.fxmisc.richtext.CodeArea;

/**
 * The code window's own commands: run the buffer and step through the run history, each on its bound
 * chord. Built only for its side effect on the code area.
 */
public final class EditorCommands {

    /**
     * Installs the key handling on {@code area}.
     *
     * @param area            the code window
     * @param keys            the bindings, read on every key press so a changed chord works at once
     * @param run             runs the buffer
     * @param historyPrevious shows the next older history entry
     * @param historyNext     shows the next newer history entry
     */
    public EditorCommands(CodeArea area, KeyBindings keys, Runnable run, Runnable historyPrevious, Runnable historyNext) {
        // A filter, so the chord acts before the area's own handling (Enter would insert a line,
        // Ctrl+Up would move the caret).
        area.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            Runnable command = keys.matches(AgrAction.EDITOR_RUN, e) ? run
                    : keys.matches(AgrAction.HISTORY_PREVIOUS, e) ? historyPrevious
                    : keys.matches(AgrAction.HISTORY_NEXT, e) ? historyNext
                    : null;
            if (command != null) {
                command.run();
                e.consume();
            }
        });
    }
}
