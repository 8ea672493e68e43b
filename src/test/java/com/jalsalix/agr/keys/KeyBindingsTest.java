/*
 * Tests KeyBindings stored under a temporary AgrPaths directory: loading presets and firing change
 * listeners, finding conflicts between actions whose contexts meet, saving only overrides and
 * reloading them, exporting and importing a whole set, and matching key events against a bound
 * chord.
 */
package com.jalsalix.agr.keys;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalsalix.agr.store.AgrPaths;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeyBindingsTest {

    private static final KeyCombination CTRL_L = new KeyCodeCombination(KeyCode.L, KeyCombination.CONTROL_DOWN);
    private static final KeyCombination F5 = new KeyCodeCombination(KeyCode.F5);

    @Test
    void presetsLoadAndEveryChangeFiresListeners(@TempDir Path tmp) {
        KeyBindings keys = new KeyBindings(new AgrPaths(tmp.resolve(".agr")));
        AtomicInteger fired = new AtomicInteger();
        // Counts every change notification for the total checked below.
        keys.addChangeListener(fired::incrementAndGet);
        for (String preset : new String[] {"agr", "vscode", "intellij", "vim", "emacs"}) {
            keys.loadPreset(preset);
        }
        // emacs, loaded last, decides HISTORY_PREVIOUS; clearing it leaves no combo, and reset
        // brings back Shortcut+Up.
        assertEquals(KeyCombination.valueOf("Alt+P"), keys.combo(AgrAction.HISTORY_PREVIOUS));
        keys.setBinding(AgrAction.HISTORY_PREVIOUS, null);
        assertNull(keys.combo(AgrAction.HISTORY_PREVIOUS));
        keys.reset();
        assertEquals(KeyCombination.valueOf("Shortcut+Up"), keys.combo(AgrAction.HISTORY_PREVIOUS));
        // Five preset loads, one setBinding and one reset make seven, so each change fires the
        // listener exactly once.
        assertEquals(7, fired.get());
        assertThrows(IllegalArgumentException.class, () -> keys.loadPreset("nano"));
    }

    @Test
    void conflictFindsTheOtherHolderWhereTheirKeysMeet(@TempDir Path tmp) {
        KeyBindings keys = new KeyBindings(new AgrPaths(tmp.resolve(".agr")));
        keys.setBinding(AgrAction.OUTPUT_CLEAR, CTRL_L);
        // A window-wide accelerator meets every context.
        assertEquals(AgrAction.OUTPUT_CLEAR, keys.conflict(AgrAction.EDITOR_RUN, CTRL_L));
        // Asking about the action that itself holds the combo finds no conflict.
        assertNull(keys.conflict(AgrAction.OUTPUT_CLEAR, CTRL_L));
        // Enter sends in the chat and recalls in the history list: different panes, no clash.
        assertEquals(AgrAction.CHAT_SEND, keys.conflict(AgrAction.CHAT_STOP, keys.combo(AgrAction.CHAT_SEND)));
        assertNull(keys.conflict(AgrAction.HISTORY_RECALL, keys.combo(AgrAction.CHAT_SEND)));
        // No other action that holds F5 meets EDITOR_RUN, so the result is null.
        assertNull(keys.conflict(AgrAction.EDITOR_RUN, F5));
        // Esc closes the completion popup first and then leaves the snippet: shared on purpose.
        assertNull(keys.conflict(AgrAction.SNIPPET_CANCEL, keys.combo(AgrAction.COMPLETION_DISMISS)));
        // In every preset, each action's own combo must clash with no other action.
        for (String preset : new String[] {"agr", "vscode", "intellij", "vim", "emacs"}) {
            keys.loadPreset(preset);
            for (AgrAction a : AgrAction.values()) {
                assertNull(keys.conflict(a, keys.combo(a)), preset + " " + a);
            }
        }
    }

    @Test
    void savedOverridesAreLoadedByTheNextStart(@TempDir Path tmp) throws IOException {
        AgrPaths paths = new AgrPaths(tmp.resolve(".agr"));
        KeyBindings keys = new KeyBindings(paths);
        // One rebinding and one removal, both different from the defaults, are what save writes
        // out.
        keys.setBinding(AgrAction.EDITOR_RUN, F5);
        keys.setBinding(AgrAction.APP_EXIT, null);
        keys.save();
        // Only the changes are kept.
        assertEquals(2, Files.readAllLines(paths.keybindingsFile()).size());

        KeyBindings next = new KeyBindings(paths);
        // init loads the saved overrides; an untouched action such as CHAT_SEND gets the same
        // combo in both instances.
        next.init();
        assertEquals(F5, next.combo(AgrAction.EDITOR_RUN));
        assertNull(next.combo(AgrAction.APP_EXIT));
        assertEquals(keys.combo(AgrAction.CHAT_SEND), next.combo(AgrAction.CHAT_SEND));
    }

    @Test
    void exportThenImportRestoresTheSet(@TempDir Path tmp) throws IOException {
        AgrPaths paths = new AgrPaths(tmp.resolve(".agr"));
        KeyBindings keys = new KeyBindings(paths);
        // The vim preset plus a cleared FONT_RESET, so the export must carry a removal as well as
        // preset combos.
        keys.loadPreset("vim");
        keys.setBinding(AgrAction.FONT_RESET, null);
        Path file = tmp.resolve("mine.yaml");
        keys.exportTo(file);

        KeyBindings other = new KeyBindings(paths);
        other.importFrom(file);
        // Every action, the cleared one included, must come back with the same combo after the
        // import.
        for (AgrAction a : AgrAction.values()) {
            assertEquals(keys.combo(a), other.combo(a), a.name());
        }

        // A file naming an unknown action is refused with an IOException that names it. The failed
        // import leaves the set imported earlier in place, so COMPLETION_ACCEPT is still Ctrl+Y.
        Files.writeString(file, "RUN_FASTER: Ctrl+R\n");
        IOException bad = assertThrows(IOException.class, () -> other.importFrom(file));
        assertTrue(bad.getMessage().contains("RUN_FASTER"));
        assertEquals(KeyCombination.valueOf("Ctrl+Y"), other.combo(AgrAction.COMPLETION_ACCEPT));
    }

    @Test
    void matchesTheBoundChordOnly(@TempDir Path tmp) {
        KeyBindings keys = new KeyBindings(new AgrPaths(tmp.resolve(".agr")));
        keys.setBinding(AgrAction.OUTPUT_CLEAR, CTRL_L);
        keys.setBinding(AgrAction.DIALOG_ABOUT, null);
        // KeyEvent takes the shift, control, alt and meta flags in that order, so ctrlL has only
        // control down and plainL has none; the unbound DIALOG_ABOUT matches neither.
        KeyEvent ctrlL = new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.L, false, true, false, false);
        KeyEvent plainL = new KeyEvent(KeyEvent.KEY_PRESSED, "l", "l", KeyCode.L, false, false, false, false);
        assertTrue(keys.matches(AgrAction.OUTPUT_CLEAR, ctrlL));
        assertFalse(keys.matches(AgrAction.OUTPUT_CLEAR, plainL));
        assertFalse(keys.matches(AgrAction.DIALOG_ABOUT, ctrlL));
    }
}
