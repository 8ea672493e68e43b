package com.jalsalix.agr.ui;

import com.jalsalix.agr.keys.AgrAction;
import com.jalsalix.agr.keys.KeyBindings;
import com.jalsalix.agr.lsp.CompletionResult;
import com.jalsalix.agr.lsp.CompletionSource;

import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Popup;

import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.InsertTextFormat;
import org.fxmisc.richtext.CodeArea;

/**
 * Bridges a {@link CodeArea} and a {@link CompletionSource} with a small popup
 * list.
 *
 * <p>Triggers:</p>
 * <ul>
 *   <li>The completion-trigger key binding (explicit)</li>
 *   <li>Typing {@code .} or {@code :} (auto-trigger)</li>
 *   <li>Any typed character while already showing (live filter)</li>
 * </ul>
 *
 * <p>Filtering is client-side: the controller stashes the last result set,
 * extracts the prefix from the document on each keystroke, and trims the list.
 * The source is re-queried when the last result was marked incomplete.</p>
 *
 * <p>Items whose insert text format is a snippet are inserted through
 * {@link SnippetSession}; others are inserted as plain text.</p>
 */
public final class CompletionController {

    private final CodeArea              area;
    private final CompletionSource      source;
    private final KeyBindings           keys;
    private final Popup                 popup   = new Popup();
    private final ListView<CompletionItem> list = new ListView<>();

    private boolean                  showing    = false;
    private List<CompletionItem>     items      = List.of();
    private boolean                  incomplete = false;
    /** Character index of the start of the partial word being completed. */
    private int                      anchor     = 0;

    public CompletionController(CodeArea area, CompletionSource source, KeyBindings keys) {
        this.area    = area;
        this.source  = source;
        this.keys    = keys;
        buildPopup();
        install();
    }

    private void buildPopup() {
        list.getStyleClass().addAll("agr-completion", "completion-popup");
        list.setPrefWidth(380);
        list.setMaxHeight(220);
        // Keeps keyboard focus in the editor; focus moving to the list would fire the focus
        // listener that hides the popup.
        list.setFocusTraversable(false);
        list.setCellFactory(lv -> new ListCell<>() {
            @Override
            protected void updateItem(CompletionItem item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setTooltip(null);
                } else {
                    setText(item.getLabel());
                    String desc = item.getDetail();
                    setTooltip(desc == null || desc.isBlank() ? null : new Tooltip(desc));
                }
            }
        });
        // Any click accepts whichever item is selected at that moment.
        list.setOnMouseClicked(e -> accept());
        popup.getContent().add(list);
        popup.setAutoHide(true);
        // The popup also hides itself (Esc, a click elsewhere); the next result must show it again.
        popup.setOnHidden(e -> showing = false);
        popup.setAutoFix(true);
    }

    private void install() {
        // A filter runs before the CodeArea's own key handling, so consuming here stops arrows and
        // Enter from also moving the caret or editing.
        area.addEventFilter(KeyEvent.KEY_PRESSED, this::onKeyPressed);
        area.addEventHandler(KeyEvent.KEY_TYPED, this::onKeyTyped);
        area.focusedProperty().addListener((obs, was, has) -> {
            if (!has) hide();
        });
    }

    private void onKeyPressed(KeyEvent e) {
        // Checked before the showing test so the trigger works while the popup is hidden.
        if (keys.matches(AgrAction.COMPLETION_TRIGGER, e)) {
            requestCompletion();
            e.consume();
            return;
        }
        if (!showing) return;
        if (keys.matches(AgrAction.COMPLETION_NEXT, e)) {
            move(+1);
            e.consume();
        } else if (keys.matches(AgrAction.COMPLETION_PREVIOUS, e)) {
            move(-1);
            e.consume();
        } else if (keys.matches(AgrAction.COMPLETION_ACCEPT, e) || e.getCode() == KeyCode.TAB) {
            accept();
            e.consume();
        } else if (keys.matches(AgrAction.COMPLETION_DISMISS, e)) {
            hide();
            e.consume();
        } else if (e.getCode() == KeyCode.LEFT || e.getCode() == KeyCode.RIGHT) {
            hide();
        } else if (e.getCode() == KeyCode.BACK_SPACE) {
            // This filter runs before the deletion, so the caret still holds
            // its old position. Re-check once the deletion has happened.
            Platform.runLater(this::afterBackspace);
        }
    }

    private void onKeyTyped(KeyEvent e) {
        String ch = e.getCharacter();
        if (".".equals(ch) || ":".equals(ch)) {
            // Defer so the caret reflects the inserted character.
            Platform.runLater(this::requestCompletion);
        } else if (showing) {
            if (incomplete) {
                // Server said the prefix isn't enough — re-query for the new one.
                Platform.runLater(this::requestCompletion);
            } else {
                Platform.runLater(this::applyFilter);
            }
        }
    }

    private void afterBackspace() {
        if (!showing) return;
        // The deletion went past the start of the word, so the old prefix no longer applies.
        if (area.getCaretPosition() < anchor) {
            hide();
        } else {
            applyFilter();
        }
    }

    private void requestCompletion() {
        int caret = area.getCaretPosition();
        // Example: text "obj.pri" with caret 7 gives anchor 4 and prefix "pri".
        anchor = wordStart(caret);
        int line = area.getCurrentParagraph();
        int col  = area.getCaretColumn();
        String text = area.getText();
        // Results are handed back to the FX thread; failures are swallowed, so the popup stays as
        // it was.
        source.complete(text, line, col)
              .thenAccept(res -> Platform.runLater(() -> onResult(res)))
              .exceptionally(ex -> null);
    }

    private void onResult(CompletionResult res) {
        items      = res.getItems();
        incomplete = res.isIncomplete();
        applyFilter();
    }

    private void applyFilter() {
        String prefix = currentPrefix();
        List<CompletionItem> filtered = items.stream()
            .filter(it -> matches(it, prefix))
            .limit(300)
            .toList();
        if (filtered.isEmpty()) {
            hide();
            return;
        }
        list.getItems().setAll(filtered);
        // Selection resets to the first match on every keystroke.
        list.getSelectionModel().select(0);
        list.scrollTo(0);
        // Position is fixed when the popup first shows and does not follow the caret while
        // filtering.
        if (!showing) showAtCaret();
    }

    private void showAtCaret() {
        Optional<Bounds> caret = area.getCaretBounds();
        // No caret bounds (e.g. caret scrolled out of view), so there is nowhere to place the
        // popup.
        if (caret.isEmpty()) {
            hide();
            return;
        }
        Bounds b = caret.get();
        popup.show(area, b.getMinX(), b.getMaxY());
        showing = true;
        // Inherit the editor's CSS theme.
        if (area.getScene() != null && popup.getScene() != null) {
            popup.getScene().getStylesheets().setAll(area.getScene().getStylesheets());
        }
    }

    private void move(int delta) {
        int n = list.getItems().size();
        if (n == 0) return;
        int i = list.getSelectionModel().getSelectedIndex();
        // Wraps both ways: with 5 items, -1 becomes 4; with nothing selected (-1), +1 gives 0.
        int next = Math.floorMod(i + delta, n);
        list.getSelectionModel().select(next);
        list.scrollTo(next);
    }

    private void accept() {
        CompletionItem item = list.getSelectionModel().getSelectedItem();
        if (item == null) {
            hide();
            return;
        }
        String raw = item.getInsertText() != null
                ? item.getInsertText()
                : item.getLabel();
        int caret = area.getCaretPosition();
        // Guards against a caret left of the anchor, since replaceText needs start <= end.
        int start = Math.min(anchor, caret);
        hide();
        if (item.getInsertTextFormat() == InsertTextFormat.Snippet) {
            SnippetSession.start(area, start, caret, raw, keys);
        } else {
            area.replaceText(start, caret, raw);
        }
    }

    private void hide() {
        if (showing) {
            popup.hide();
            showing = false;
        }
    }

    /** Returns the document substring between the word anchor and the caret. */
    private String currentPrefix() {
        int caret = area.getCaretPosition();
        // A stale anchor gives an empty prefix, which matches every item.
        if (anchor < 0 || anchor > caret || caret > area.getLength()) return "";
        return area.getText(anchor, caret);
    }

    private static boolean matches(CompletionItem item, String prefix) {
        // An empty prefix keeps every item, even one with no label or filter text.
        if (prefix.isEmpty()) return true;
        String key = item.getFilterText() != null ? item.getFilterText() : item.getLabel();
        // Case-insensitive prefix match using the default locale.
        return key != null && key.toLowerCase().startsWith(prefix.toLowerCase());
    }

    /** Walks left from {@code caret} over word chars to find the anchor for filtering. */
    private int wordStart(int caret) {
        String text = area.getText();
        int i = caret;
        while (i > 0 && isWordChar(text.charAt(i - 1))) i--;
        return i;
    }

    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }
}
