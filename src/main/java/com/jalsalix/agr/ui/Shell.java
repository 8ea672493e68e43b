package com.jalsalix.agr.ui;

import com.almasb.fxgl.app.FXGLPane;
import com.jalsalix.agr.keys.AgrAction;
import com.jalsalix.agr.keys.KeyBindings;
import com.jalsalix.agr.session.InspectorModel;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntFunction;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.Tooltip;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import org.fxmisc.flowless.VirtualizedScrollPane;
import org.fxmisc.richtext.CodeArea;
import org.fxmisc.richtext.LineNumberFactory;
import org.fxmisc.richtext.StyleClassedTextArea;
import org.fxmisc.richtext.model.TwoDimensional;

/**
 * JavaFX control surface. Code editor on the left, a transcript log, a
 * rendered graphics area, and a command history on the right.
 */
public final class Shell {

    /** The transcript markers, named where the styling also has to find them. */
    private static final String RULE = "─".repeat(40);
    /**
     * CONTINUE is as wide as SIGIL, so the continuation rows of a multi-line result line up under
     * the text after "=> ". restyleCodeBlocks finds results by these exact prefixes.
     */
    private static final String SIGIL = "=> ";
    private static final String CONTINUE = "   ";

    /** Small toolbar glyphs - big enough to read, small enough not to shout. */
    private static final double SCRATCH_ICON_SIZE = 14;

    /** The Hogan chat input grows with what is typed, up to here. */
    private static final double CHAT_INPUT_MIN_HEIGHT = 64;
    private static final double CHAT_INPUT_MAX_HEIGHT = 180;

    /** Space under the text, so its last line is not flush with the edge. */
    private static final double CHAT_INPUT_PADDING = 10;

    /** A quiet rule rather than a fill, so the colour underneath reads through. */
    private static final String CHAT_RULE_STYLE = "-fx-background-color: rgba(128, 128, 128, 0.35);";

    /** The chat transcript's speakers. One place, so both sides spell it alike. */
    private static final String CHAT_USER_LABEL = "You:";
    private static final String CHAT_AI_LABEL = "Hogan:";

    /** No border and no fill at rest, so an un-hovered button stays invisible. */
    private static final String SCRATCH_BTN_REST =
            "-fx-background-color: transparent; -fx-background-insets: 0; "
                    + "-fx-border-color: transparent; -fx-background-radius: 4; "
                    + "-fx-padding: 3 5 3 5; -fx-cursor: hand;";

    /** The hover tint is a translucent grey, so it follows both themes. */
    private static final String SCRATCH_BTN_HOVER =
            "-fx-background-color: rgba(128, 128, 128, 0.22); -fx-background-insets: 0; "
                    + "-fx-border-color: transparent; -fx-background-radius: 4; "
                    + "-fx-padding: 3 5 3 5; -fx-cursor: hand;";

    private final BorderPane root = new BorderPane();

    private final SplitPane outerSplit = new SplitPane();
    private final SplitPane innerSplit = new SplitPane();

    private final GraphicsPane graphics = new GraphicsPane();
    private final CodeArea codeArea = new CodeArea();
    private final StyleClassedTextArea outputArea = new StyleClassedTextArea();
    private TabPane codeTabs;
    private Tab codeTab;
    private final ListView<String> historyList = new ListView<>();
    private final CodeArea scratchArea = new CodeArea();
    private Tab scratchTab;
    private boolean scratchDirty = false;
    private boolean suppressScratchDirty = false;

    private final InspectorPane inspector = new InspectorPane();
    private Tab inspectorTab;

    private final StyleClassedTextArea chatArea = new StyleClassedTextArea();
    private final StyleClassedTextArea chatInput = new StyleClassedTextArea();
    private Tab chatTab;
    /** True while a reply streams in; sending is blocked meanwhile. */
    private boolean chatBusy = false;

    /** True once the current reply has its label written. */
    private boolean replyLabelOpen = false;

    /** Each link's place in the transcript and what it points to. */
    private final List<ChatLink> chatLinks = new java.util.ArrayList<>();
    /** Each code block's span, so the code menu can read it from a click. */
    private final List<int[]> codeRanges = new java.util.ArrayList<>();

    /** The code block a context-menu request found, read by the menu's actions. */
    private int[] menuCode;

    /** Told the target of a clicked link. */
    private Consumer<String> onChatLink;

    /** The stop button's row, which sits here not in the toolbar. */
    private HBox chatStopBar;
    /** The workspace directory, shown quietly in the top bar. */
    private final Label workspaceLabel = new Label();

    private final ComboBox<String> themeCombo = new ComboBox<>();
    private final Button runButton = new Button("Run");
    private final Button newButton = new Button("New");
    private final Button renameButton = new Button("Rename");
    private final Button deleteButton = new Button("Delete");

    /** The one map every binding label and every KeyCombination is read from. */
    private final KeyBindings keyBindings;

    /** Held so the menu items' accelerator labels can be refreshed when the map changes. */
    private MenuItem exitItem, aboutItem, keyBindingsItem, styleEditorItem,
            hoganConfigItem, docItem, scratchSaveItem;

    private boolean suppressTheme = false;
    private boolean suppressSwitch = false;

    private Runnable onRun;
    private Runnable onExit;
    private Runnable onAbout;
    private Runnable onKeyBindings;
    private Runnable onStyleEditor;
    private Runnable onHoganConfig;
    private Runnable onOpenDocs;
    private Runnable onScratchOpen;
    private Runnable onScratchSave;
    private Runnable onScratchSaveAs;
    private Runnable onScratchClear;
    private Runnable onChatShown;
    private Runnable onChatStop;
    private Consumer<String> onChatSend;
    private Consumer<String> onRecallHistory;
    private Consumer<String> onSelectTheme;

    public Shell(KeyBindings keyBindings) {
        this.keyBindings = keyBindings;
        // The menu must be built before applyMenuAccelerators runs, because that method uses the
        // menu items buildMenuBar creates.
        buildTop();
        buildBody();
        // Keep the menu accelerators in step with the bindings.
        this.keyBindings.addChangeListener(this::applyMenuAccelerators);
        applyMenuAccelerators();
    }

    public Parent getRoot() {
        return root;
    }

    public CodeArea getCodeArea() {
        return codeArea;
    }

    public StyleClassedTextArea getOutputArea() {
        return outputArea;
    }

    public ListView<String> getHistoryList() {
        return historyList;
    }

    public CodeArea getScratchArea() {
        return scratchArea;
    }

    public StyleClassedTextArea getChatArea() {
        return chatArea;
    }

    public StyleClassedTextArea getChatInput() {
        return chatInput;
    }

    private void buildTop() {
        root.setTop(new VBox(buildMenuBar(), buildTopBar()));
    }

    private MenuBar buildMenuBar() {
        // File carries what happens to the saved scratchpad and the session.
        exitItem = new MenuItem("Exit");
        exitItem.setOnAction(e -> fire(onExit));
        scratchSaveItem = new MenuItem("Save Scratchpad");
        scratchSaveItem.setOnAction(e -> fire(onScratchSave));
        Menu file = new Menu("File");
        file.getItems().addAll(scratchSaveItem, new SeparatorMenuItem(), exitItem);

        // Help is everything that is not that: the application, its guidance,
        // its remote models and its looks.
        aboutItem = new MenuItem("About");
        aboutItem.setOnAction(e -> fire(onAbout));
        keyBindingsItem = new MenuItem("Key Bindings");
        keyBindingsItem.setOnAction(e -> fire(onKeyBindings));
        hoganConfigItem = new MenuItem("Hogan Configuration");
        hoganConfigItem.setOnAction(e -> fire(onHoganConfig));
        styleEditorItem = new MenuItem("Style Editor");
        styleEditorItem.setOnAction(e -> fire(onStyleEditor));
        docItem = new MenuItem("Documentation");
        docItem.setOnAction(e -> fire(onOpenDocs));
        Menu help = new Menu("Help");
        help.getItems().addAll(docItem, hoganConfigItem, keyBindingsItem, styleEditorItem, aboutItem);

        MenuBar bar = new MenuBar(file, help);
        bar.getStyleClass().add("agr-menu-bar");
        return bar;
    }

    /** Keep each item's right-hand label in step with the map, so it can never lie about the key. */
    private void applyMenuAccelerators() {
        applyMenuAccelerator(exitItem, AgrAction.APP_EXIT);
        applyMenuAccelerator(aboutItem, AgrAction.DIALOG_ABOUT);
        applyMenuAccelerator(keyBindingsItem, AgrAction.DIALOG_KEYBINDINGS);
        applyMenuAccelerator(hoganConfigItem, AgrAction.DIALOG_HOGAN);
        applyMenuAccelerator(docItem, AgrAction.DIALOG_HELP);
    }

    /**
     * JavaFX only moves the scene's action from an item's old chord to its new one, and an item whose old
     * chord was null has none to move, so once the menu is in a scene the action is put under the new chord.
     */
    private void applyMenuAccelerator(MenuItem item, AgrAction action) {
        KeyCombination combo = keyBindings.combo(action);
        item.setAccelerator(combo);
        if (combo != null && root.getScene() != null) {
            root.getScene().getAccelerators().put(combo, item::fire);
        }
    }

    private HBox buildTopBar() {
        Region title = new Region();
        title.getStyleClass().add("agr-title");
        workspaceLabel.getStyleClass().add("agr-workspace");

        // The null check covers the selection being cleared, as happens while the item list is
        // replaced.
        themeCombo.getSelectionModel().selectedItemProperty().addListener((obs, prev, sel) -> {
            if (suppressTheme || sel == null) {
                return;
            }
            if (onSelectTheme != null) {
                onSelectTheme.accept(sel);
            }
        });

        runButton.getStyleClass().add("agr-run");
        runButton.setOnAction(e -> fire(onRun));

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        Label themeLabel = new Label("Theme:");
        themeLabel.getStyleClass().add("agr-field-label");
        HBox bar = new HBox(title, workspaceLabel, spacer, themeLabel, themeCombo, runButton);
        bar.getStyleClass().add("agr-top-bar");
        return bar;
    }

    private void buildBody() {
        codeArea.getStyleClass().addAll("agr-code-editor", "code-area");
        codeArea.setParagraphGraphicFactory(centeredLineNumbers(codeArea));
        codeArea.setWrapText(false);
        // RichTextFX areas do not scroll by themselves; the wrapper supplies the scrollbars.
        codeTab = new Tab("Code", new VirtualizedScrollPane<>(codeArea));
        Tab historyTab = new Tab("History", buildHistory());
        scratchTab = new Tab("Scratchpad", buildScratch());
        codeTabs = new TabPane(codeTab, historyTab, scratchTab);
        applyCompactStyle(codeTabs);

        outputArea.getStyleClass().addAll("agr-transcript", "output-area");
        outputArea.setEditable(false);
        outputArea.setWrapText(true);
        // A drag past the streamed line scrolls the transcript too.
        DragAutoScroll.install(outputArea);

        // The Log holds the session transcript as prose.
        Tab logTab = new Tab("Log", new VirtualizedScrollPane<>(outputArea));
        inspectorTab = new Tab("Inspector", inspector);
        chatTab = new Tab("Hogan Chat", buildChat());
        TabPane outTabs = new TabPane(logTab, inspectorTab, chatTab);
        applyCompactStyle(outTabs);

        // Refresh the inspector when it is brought up, so a buffer edit shows.
        inspectorTab.selectedProperty().addListener((obs, was, selected) -> {
            if (selected) {
                inspector.refresh();
            }
        });
        // Opening the chat puts focus in its input, so a person can type at once.
        chatTab.selectedProperty().addListener((obs, was, selected) -> {
            if (selected) {
                // The focus request is deferred until the tab change has been handled, so focus is
                // not asked for mid-switch.
                Platform.runLater(chatInput::requestFocus);
                fire(onChatShown);
            }
        });

        innerSplit.setOrientation(Orientation.VERTICAL);
        // Code tabs go above and output tabs below. Each split has two items, so each has one
        // divider, read at index 0.
        innerSplit.getItems().addAll(codeTabs, outTabs);

        outerSplit.setOrientation(Orientation.HORIZONTAL);
        outerSplit.getItems().addAll(graphics, innerSplit);

        root.setCenter(outerSplit);
    }

    /** Right-align line numbers so they share one column. */
    private IntFunction<Node> centeredLineNumbers(CodeArea area) {
        IntFunction<Node> base = LineNumberFactory.get(area);
        return idx -> {
            Node node = base.apply(idx);
            if (node instanceof Label label) {
                // An unlimited maximum height lets the label fill its paragraph. CENTER_RIGHT then
                // centres the number vertically and puts it against the right edge.
                label.setMaxHeight(Double.MAX_VALUE);
                label.setAlignment(Pos.CENTER_RIGHT);
            }
            return node;
        };
    }

    private Node buildHistory() {
        historyList.getStyleClass().addAll("agr-history", "history-list");
        historyList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        historyList.setContextMenu(buildHistoryMenu());
        historyList.setCellFactory(lv -> new ListCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are reused for different rows, so both stripe classes are removed before
                // the correct one is added. Otherwise a recycled cell would keep its old stripe.
                getStyleClass().removeAll("hist-even", "hist-odd");
                if (empty || item == null) {
                    setText(null);
                    return;
                }
                // Strip the source's trailing newline so the cell does not echo
                // the gap between history entries.
                setText(item.stripTrailing());
                setWrapText(true);
                // The stripe follows the row's position, not the item, so it stays alternating
                // after inserts.
                getStyleClass().add(getIndex() % 2 == 0 ? "hist-even" : "hist-odd");
            }
        });
        historyList.setOnMouseClicked(e -> {
            if (e.getButton() == MouseButton.PRIMARY && e.getClickCount() == 2) {
                recallSelected();
            }
        });
        historyList.setOnKeyPressed(e -> {
            if (keyBindings.matches(AgrAction.HISTORY_RECALL, e)) {
                recallSelected();
                e.consume();
            }
        });
        return historyList;
    }

    /** Hand the selected source to the runtime (double-click or keyboard). */
    private void recallSelected() {
        // With multiple selection, getSelectedItem yields one item, the one at the selected index,
        // so only that entry is recalled.
        String selected = historyList.getSelectionModel().getSelectedItem();
        if (selected != null && onRecallHistory != null) {
            onRecallHistory.accept(selected);
        }
    }

    private ContextMenu buildHistoryMenu() {
        MenuItem copy = new MenuItem("Copy");
        copy.setOnAction(e -> copyHistorySelection());
        MenuItem append = new MenuItem("Append to Scratchpad");
        append.setOnAction(e -> appendHistorySelectionToScratch());
        return new ContextMenu(copy, append);
    }

    private void copyHistorySelection() {
        List<String> sel = historyList.getSelectionModel().getSelectedItems();
        if (sel == null || sel.isEmpty()) {
            return;
        }
        // Entries are joined by one blank line after their trailing whitespace is removed: "a\n"
        // and "b\n" copy as "a\n\nb".
        String joined = sel.stream().map(String::stripTrailing).collect(Collectors.joining("\n\n"));
        ClipboardContent content = new ClipboardContent();
        content.putString(joined);
        Clipboard.getSystemClipboard().setContent(content);
    }

    private void appendHistorySelectionToScratch() {
        List<String> sel = historyList.getSelectionModel().getSelectedItems();
        if (sel == null || sel.isEmpty()) {
            return;
        }
        for (String s : sel) {
            // Each entry adds its own blank-line separator, in selection order.
            appendToScratchpad(s);
        }
    }

    /** A compact tab strip: fixed, low tab height and tabs that cannot be closed. */
    private void applyCompactStyle(TabPane tp) {
        tp.getStyleClass().add("agr-tabs");
        tp.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        // The minimum and maximum are equal, so every tab is exactly 20 high.
        tp.setTabMinHeight(20);
        tp.setTabMaxHeight(20);
    }

    public void setHistory(List<String> entries) {
        // A null list clears the history.
        historyList.getItems().setAll(entries == null ? List.of() : entries);
        scrollHistoryToEnd();
    }

    public void pushHistory(String source) {
        historyList.getItems().add(source);
        scrollHistoryToEnd();
    }

    private void scrollHistoryToEnd() {
        // An empty list gives -1, so there is no scroll.
        int last = historyList.getItems().size() - 1;
        if (last >= 0) {
            historyList.scrollTo(last);
        }
    }

    public void selectCodeTab() {
        if (codeTabs != null && codeTab != null) {
            codeTabs.getSelectionModel().select(codeTab);
        }
    }

    private Node buildScratch() {
        scratchArea.getStyleClass().addAll("agr-code-editor", "code-area");
        scratchArea.setParagraphGraphicFactory(centeredLineNumbers(scratchArea));
        scratchArea.setWrapText(false);
        // Every text change counts, typed or appended, so appendToScratchpad marks the pad dirty.
        // Only setScratchText mutes it.
        scratchArea.plainTextChanges().subscribe(change -> {
            if (!suppressScratchDirty) {
                setScratchDirty(true);
            }
        });
        VirtualizedScrollPane<CodeArea> scroll = new VirtualizedScrollPane<>(scratchArea);
        VBox.setVgrow(scroll, Priority.ALWAYS);
        VBox box = new VBox(buildScratchToolbar(), scroll);
        box.getStyleClass().add("agr-scratch");
        return box;
    }

    private HBox buildScratchToolbar() {
        Button open = iconButton(FontAwesomeIcon.FOLDER_OPEN, "Open file", () -> fire(onScratchOpen));
        Button save = iconButton(FontAwesomeIcon.SAVE, "Save", () -> fire(onScratchSave));
        Button saveAs = iconButton(FontAwesomeIcon.DOWNLOAD, "Save As", () -> fire(onScratchSaveAs));
        Button clear = iconButton(FontAwesomeIcon.ERASER, "Clear (new scratchpad)", () -> fire(onScratchClear));
        HBox bar = new HBox(0, open, save, saveAs, clear);
        bar.getStyleClass().add("agr-scratch-toolbar");
        bar.setAlignment(Pos.CENTER_LEFT);
        // A little breathing room around the glyphs, so they do not touch the bar's edges.
        bar.setPadding(new Insets(2));
        return bar;
    }

    private Button iconButton(FontAwesomeIcon icon, String tip, Runnable action) {
        FontAwesomeIconView view = new FontAwesomeIconView(icon);
        view.setGlyphSize(SCRATCH_ICON_SIZE);
        // Coloured through the theme's icon style class.
        view.getStyleClass().add("agr-graphics-icon");
        Button b = new Button();
        b.setGraphic(view);
        b.getStyleClass().add("agr-scratch-button");
        b.setTooltip(new Tooltip(tip));
        // The buttons are kept out of keyboard traversal, so Tab does not stop on them.
        b.setFocusTraversable(false);
        // Keep the hover lightening pinned to the buttons only - style it inline so
        // no broad CSS rule can ever light the toolbar strip. Normally invisible (a
        // transparent, borderless face); a faint translucent tint on hover so the
        // pointer is clear but the colour follows the theme.
        b.setStyle(SCRATCH_BTN_REST);
        b.hoverProperty().addListener((obs, was, hovering) ->
            b.setStyle(hovering ? SCRATCH_BTN_HOVER : SCRATCH_BTN_REST));
        b.setOnAction(e -> action.run());
        return b;
    }

    /** The scratchpad's whole buffer. */
    public String getScratchText() {
        return scratchArea.getText();
    }

    /** Replace the scratchpad wholesale — loading a file, switching session. */
    public void setScratchText(String text) {
        // The dirty listener is muted for the whole replace and caret move, then the flag is
        // cleared. A load therefore reads as saved even if the old text was dirty.
        suppressScratchDirty = true;
        scratchArea.replaceText(text == null ? "" : text);
        scratchArea.moveTo(0);
        suppressScratchDirty = false;
        setScratchDirty(false);
    }

    /** Append one entry: strip its trailing gap, keep one blank line between. */
    public void appendToScratchpad(String text) {
        if (text == null || text.isEmpty()) {
            return;
        }
        String toAdd = text.stripTrailing();
        // The pad's own trailing gap goes too. An empty pad gets no separator. A pad holding "a\n"
        // plus an entry "b\n\n" becomes "a\n\nb".
        int end = scratchArea.getText().stripTrailing().length();
        String prefix = end > 0 ? "\n\n" : "";
        scratchArea.replaceText(end, scratchArea.getLength(), prefix + toAdd);
        scratchArea.moveTo(scratchArea.getLength());
        scratchArea.requestFollowCaret();
    }

    /** New scratchpad: the tab empties and counts as saved. */
    public void clearScratch() {
        setScratchText("");
    }

    public boolean isScratchDirty() {
        return scratchDirty;
    }

    public void markScratchSaved() {
        setScratchDirty(false);
    }

    /** An asterisk on the tab title is the whole dirty cue. */
    private void setScratchDirty(boolean dirty) {
        scratchDirty = dirty;
        if (scratchTab != null) {
            scratchTab.setText(dirty ? "Scratchpad *" : "Scratchpad");
        }
    }

    private Node buildChat() {
        chatArea.getStyleClass().addAll("agr-chat-transcript", "agr-transcript", "output-area");
        chatArea.setEditable(false);
        chatArea.setWrapText(true);
        // A link shows its hand and takes its click; anything else is plain.
        chatArea.setOnMouseMoved(e -> {
            // The hit test yields a character offset in the transcript, which is then matched
            // against the recorded link spans.
            var idx = chatArea.hit(e.getX(), e.getY()).getInsertionIndex();
            chatArea.setCursor(linkAt(idx) != null ? Cursor.HAND : Cursor.DEFAULT);
        });
        chatArea.setOnMouseClicked(e -> {
            // Without a handler a click does nothing, even though the cursor still turns to a hand
            // over a link.
            if (onChatLink == null) {
                return;
            }
            var idx = chatArea.hit(e.getX(), e.getY()).getInsertionIndex();
            var target = linkAt(idx);
            if (target != null) {
                onChatLink.accept(target);
            }
        });
        // Right-clicking a code block offers it, ready to copy or set in the window.
        var codeMenu = buildCodeMenu();
        chatArea.setOnContextMenuRequested(e -> {
            // A menu still open from an earlier click is hidden first. menuCode is replaced on
            // every request, so the menu's actions always read the block under the latest click.
            codeMenu.hide();
            menuCode = codeRangeAt(chatArea.hit(e.getX(), e.getY()).getInsertionIndex());
            if (menuCode != null) {
                codeMenu.show(chatArea, e.getScreenX(), e.getScreenY());
            }
            // The request is consumed even when no code block is hit, so it goes no further up the
            // scene.
            e.consume();
        });
        VirtualizedScrollPane<StyleClassedTextArea> scroll = new VirtualizedScrollPane<>(chatArea);
        VBox.setVgrow(scroll, Priority.ALWAYS);
        // From top to bottom: transcript, stop bar, rule, input. Only the transcript grows.
        VBox box = new VBox(scroll, buildChatStopBar(), chatRule(), buildChatInput());
        box.getStyleClass().add("agr-chat");
        return box;
    }

    /** The stop button, right-aligned beneath the transcript, hidden until a reply runs. */
    private HBox buildChatStopBar() {
        Button stop = iconButton(FontAwesomeIcon.STOP, "Stop the reply", () -> fire(onChatStop));
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        Label hint = new Label("generating");
        hint.getStyleClass().add("agr-field-label");
        chatStopBar = new HBox(4, spacer, hint, stop);
        chatStopBar.setAlignment(Pos.CENTER_RIGHT);
        chatStopBar.setPadding(new Insets(1, 4, 1, 4));
        // The bar starts hidden; setChatBusy shows it while a reply runs.
        chatStopBar.setVisible(false);
        // An unmanaged bar takes no space either, so it costs the transcript nothing.
        chatStopBar.setManaged(false);
        return chatStopBar;
    }

    /** A hairline rule between the transcript and the input, quiet enough not to be a line. */
    private Region chatRule() {
        Region rule = new Region();
        rule.setMinHeight(1);
        rule.setPrefHeight(1);
        rule.setMaxHeight(1);
        rule.setStyle(CHAT_RULE_STYLE);
        return rule;
    }

    private Node buildChatInput() {
        chatInput.getStyleClass().addAll("agr-chat-input", "agr-code-editor", "code-area");
        chatInput.setWrapText(true);
        // Send and stop keys are caught in a filter, before the input itself handles them.
        chatInput.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            // The stop is checked before send. It is consumed only while a reply
            // runs; otherwise it propagates.
            if (keyBindings.matches(AgrAction.CHAT_STOP, e)) {
                if (chatBusy) {
                    fire(onChatStop);
                    e.consume();
                }
                // The method returns even when nothing is running, so a key bound to both stop and
                // send never sends. Outside a reply the stop key reaches the input unconsumed.
                return;
            }
            if (keyBindings.matches(AgrAction.CHAT_SEND, e)) {
                sendChat();
                e.consume();
            }
        });
        VirtualizedScrollPane<StyleClassedTextArea> scroll = new VirtualizedScrollPane<>(chatInput);
        // Grow with the typed lines, scroll once the cap is reached.
        scroll.setMinHeight(CHAT_INPUT_MIN_HEIGHT);
        scroll.setPrefHeight(CHAT_INPUT_MIN_HEIGHT);
        scroll.setMaxHeight(CHAT_INPUT_MAX_HEIGHT);
        // The preferred height is the content estimate plus padding, clamped between the two
        // limits: an estimate of 40 gives 64, 100 gives 110, and 300 gives 180.
        chatInput.totalHeightEstimateProperty().addListener((obs, was, height) -> {
            // The estimate can be null before the area has been laid out; the height is left
            // unchanged until it is known.
            if (height == null) {
                return;
            }
            double wanted = Math.max(CHAT_INPUT_MIN_HEIGHT,
                    Math.min(CHAT_INPUT_MAX_HEIGHT, height.doubleValue() + CHAT_INPUT_PADDING));
            scroll.setPrefHeight(wanted);
        });
        return scroll;
    }

    /** Send what is in the input box: echo it, then hand it to the runtime. */
    private void sendChat() {
        String text = chatInput.getText();
        // A send while busy, or with only whitespace, is dropped, and the input keeps its text.
        if (chatBusy || text == null || text.isBlank()) {
            return;
        }
        // The stripped text is both echoed and handed on, so the transcript shows exactly what was
        // sent.
        String message = text.strip();
        appendChatUser(message);
        chatInput.replaceText("");
        if (onChatSend != null) {
            onChatSend.accept(message);
        }
    }

    /** The user's turn, labelled and closed. */
    public void appendChatUser(String text) {
        // Clearing the flag here makes the next reply write its "Hogan:" label again.
        replyLabelOpen = false;
        appendChatMessage(CHAT_USER_LABEL, List.of("out-info", "chat-user-label"), text, List.of("out-echo", "chat-user"));
        endChatTurn();
    }

    /** Hogan's reply, in one piece. */
    public void appendChatResponse(String text) {
        openReplyLabel();
        appendChatStyled(text.stripTrailing() + "\n", List.of("out-echo", "chat-ai"));
    }

    /** A run-time note, on a line of its own. */
    public void appendChatNotice(String text) {
        ensureChatLineStart();
        appendChatStyled(text.stripTrailing() + "\n", List.of("out-log", "chat-notice"));
    }

    /** Drop to a fresh line if the last write ran to the end of the text. */
    private void ensureChatLineStart() {
        int len = chatArea.getLength();
        if (len != 0 && !chatArea.getText(len - 1, len).equals("\n")) {
            appendChatStyled("\n", List.of("out-echo", "chat-ai"));
        }
    }

    /** Start a streamed reply. The transcript becomes Hogan's until it finishes. */
    public void beginChatResponse() {
        // The input is locked before any text is written, so nothing can be sent while the label
        // goes in.
        setChatBusy(true);
        openReplyLabel();
    }

    /** The name of the tool in flight, on its own line. */
    public void appendChatWorking(String text) {
        setChatBusy(true);
        openReplyLabel();
        // A tool notice also counts as part of a running reply, so it locks the input and opens
        // the label.
        appendChatStyled(text.stripTrailing() + "\n", List.of("out-log", "chat-working"));
    }

    /** A heading within the reply. */
    public void appendChatHeading(String text) {
        openReplyLabel();
        appendChatStyled(text.stripTrailing() + "\n", List.of("out-echo", "chat-heading"));
    }

    /** A line of description under a heading. */
    public void appendChatDescription(String text) {
        // A description never opens the label, so it is written under whatever the transcript last
        // showed.
        appendChatStyled(text.stripTrailing() + "\n", List.of("out-log", "chat-desc"));
    }

    /** Close the current turn: trim the tail, leave a blank line, free the input. */
    public void endChatTurn() {
        // Trimming first and then adding exactly "\n\n" leaves one blank line after every turn,
        // however many newlines the reply ended with.
        trimChatTail();
        appendChatStyled("\n\n", List.of("out-echo", "chat-ai"));
        replyLabelOpen = false;
        setChatBusy(false);
    }

    /** The reply names its speaker once, on the first write of the turn. */
    private void openReplyLabel() {
        if (replyLabelOpen) {
            return;
        }
        appendChatStyled(CHAT_AI_LABEL + "\n", List.of("out-value", "chat-ai-label"));
        replyLabelOpen = true;
    }

    /** Stream one piece of the reply into the transcript, as it arrives. */
    public void appendChatToken(String text) {
        appendChatStyled(text, List.of("out-echo", "chat-ai"));
    }

    /** A code block from the reply, marked so the code menu can find it. */
    public void appendChatCode(String text) {
        int start = chatArea.getLength();
        appendChatStyled(text, List.of("out-echo", "chat-code"));
        int end = chatArea.getLength();
        // One block may arrive in several writes; each joins the last if adjacent.
        if (!codeRanges.isEmpty() && codeRanges.get(codeRanges.size() - 1)[1] == start) {
            // The stored array is widened in place, so the range already in the list grows.
            codeRanges.get(codeRanges.size() - 1)[1] = end;
        } else {
            codeRanges.add(new int[] {start, end});
        }
    }

    /** The block a position falls in, or none where it falls elsewhere. */
    private int[] codeRangeAt(int position) {
        for (int[] range : codeRanges) {
            // Ranges are half-open: the offset equal to a block's end lies outside it.
            if (position >= range[0] && position < range[1]) {
                return range;
            }
        }
        return null;
    }

    /** Test the find on its own, without a screen to hit-test. */
    String codeTextAtForTest(int position) {
        int[] range = codeRangeAt(position);
        // The end is clamped to the current length, because trimChatTail can delete text after a
        // range was recorded.
        return range == null ? null : chatArea.getText(range[0], Math.min(range[1], chatArea.getLength()));
    }

    private ContextMenu buildCodeMenu() {
        MenuItem copy = new MenuItem("Copy");
        copy.setOnAction(e -> copyMenuCode());
        MenuItem toWindow = new MenuItem("Set in Code Window");
        toWindow.setOnAction(e -> menuCodeToWindow());
        return new ContextMenu(copy, toWindow);
    }

    /** The block the last right-click found, or empty if none. */
    private String menuCodeText() {
        // The same clamp as in codeTextAtForTest. With no block found, the result is empty and the
        // menu actions do nothing.
        return menuCode == null ? "" : chatArea.getText(menuCode[0], Math.min(menuCode[1], chatArea.getLength()));
    }

    private void copyMenuCode() {
        String code = menuCodeText();
        if (code.isBlank()) {
            return;
        }
        var content = new ClipboardContent();
        // The copied text has its surrounding whitespace removed.
        content.putString(code.strip());
        Clipboard.getSystemClipboard().setContent(content);
    }

    private void menuCodeToWindow() {
        String code = menuCodeText();
        if (code.isBlank()) {
            return;
        }
        // The block replaces the whole code buffer, and then the Code tab is brought forward.
        setBufferText(code.strip());
        selectCodeTab();
    }

    /** Print a link: reader text, its target kept where the click can find it. */
    public void appendChatLink(String text, String target) {
        int start = chatArea.getLength();
        appendChatStyled(text, List.of("chat-link"));
        chatLinks.add(new ChatLink(start, chatArea.getLength(), target));
    }

    /** Who a clicked link goes to. */
    public void setOnChatLink(Consumer<String> action) {
        onChatLink = action;
    }

    /** A test's way in, without a screen to click on. */
    String linkTargetForTest(int position) {
        return linkAt(position);
    }

    /** What a position in the transcript points to, or nothing. */
    private String linkAt(int position) {
        for (var link : chatLinks) {
            if (position >= link.start() && position < link.end()) {
                return link.target();
            }
        }
        return null;
    }

    /** A streamed fragment of reasoning, styled apart so the answer stands forward. */
    public void appendChatThought(String text) {
        appendChatStyled(text, List.of("out-log", "chat-think"));
    }

    /** End a streamed reply. */
    public void endChatResponse() {
        endChatTurn();
    }

    /** A failed stream: the error under Hogan, keeping whatever arrived. */
    public void failChatResponse(String text) {
        // The text already received stays; the error follows on its own line and the input is
        // freed.
        trimChatTail();
        appendChatStyled("\n" + text.stripTrailing() + "\n", List.of("out-error", "chat-error"));
        setChatBusy(false);
    }

    /** Pull the trailing whitespace a reply ended on, so the end writes cannot repeat it. */
    private void trimChatTail() {
        int end = chatArea.getLength();
        // Only the last 256 characters are examined. With length 1000 it reads 744 to 1000, so a
        // longer run of trailing whitespace is only partly removed.
        String tail = chatArea.getText(Math.max(0, end - 256), end);
        int keep = tail.length();
        while (keep > 0 && Character.isWhitespace(tail.charAt(keep - 1))) {
            keep--;
        }
        if (keep < tail.length()) {
            chatArea.deleteText(Math.max(0, end - 256) + keep, end);
        }
    }

    public boolean isChatBusy() {
        return chatBusy;
    }

    private void setChatBusy(boolean busy) {
        chatBusy = busy;
        // The input is made read-only rather than disabled, so it can keep focus and its key
        // filter still sees the stop key.
        chatInput.setEditable(!busy);
        // The stop button is offered only while there is something to stop.
        if (chatStopBar != null) {
            chatStopBar.setVisible(busy);
            chatStopBar.setManaged(busy);
        }
    }

    public void appendChatError(String text) {
        // An error starts on a fresh line and leaves the busy state as it is.
        ensureChatLineStart();
        appendChatMessage(CHAT_AI_LABEL, List.of("out-error", "chat-error-label"), text, List.of("out-error", "chat-error"));
    }

    private void appendChatMessage(String speaker, List<String> labelStyle, String text, List<String> bodyStyle) {
        appendChatStyled(speaker + "\n", labelStyle);
        appendChatStyled(text.stripTrailing() + "\n", bodyStyle);
    }

    /** Append with a style set and carry the caret, so the stream holds the bottom. */
    private void appendChatStyled(String text, List<String> styles) {
        int start = chatArea.getLength();
        chatArea.appendText(text);
        // The style covers exactly the span just appended, so earlier text keeps its own styles.
        chatArea.setStyle(start, chatArea.getLength(), styles);
        chatArea.moveTo(chatArea.getLength());
        chatArea.requestFollowCaret();
    }

    public void setFxglNode(FXGLPane pane) {
        graphics.setFxglNode(pane);
    }

    public GraphicsPane getGraphics() {
        return graphics;
    }

    /** Hand the inspector model to its pane. */
    public void setInspectorModel(InspectorModel model) {
        inspector.setModel(model);
    }

    /** The inspector's reset-engine action. */
    public void setOnResetEngine(Runnable action) {
        inspector.setOnResetEngine(action);
    }

    /** Refresh the inspector if its tab is showing. */
    public void refreshInspector() {
        if (inspectorTab != null && inspectorTab.isSelected()) {
            inspector.refresh();
        }
    }

    public void setOuterDivider(double pos) {
        outerSplit.setDividerPositions(pos);
    }

    public void setInnerDivider(double pos) {
        innerSplit.setDividerPositions(pos);
    }

    public double getOuterDivider() {
        double[] d = outerSplit.getDividerPositions();
        // This is the fallback if the pane reports no divider.
        return d.length > 0 ? d[0] : 0.55;
    }

    public double getInnerDivider() {
        double[] d = innerSplit.getDividerPositions();
        return d.length > 0 ? d[0] : 0.5;
    }

    /**
     * Show, quietly, the directory AGR is working in - its buffer, history and
     * settings resolve there.
     */
    public void setWorkspace(String dir) {
        workspaceLabel.setText(dir);
        Tooltip.install(workspaceLabel,
                new Tooltip("AGR is working in " + dir + ".\nIts buffer, history and settings live in " + dir + "/.agr."));
    }

    public void setThemes(List<String> themes, String active) {
        // Muting the listener means filling the list and selecting the active theme do not report
        // back through onSelectTheme. Only a person's choice does.
        suppressTheme = true;
        themeCombo.getItems().setAll(themes);
        themeCombo.getSelectionModel().select(active);
        suppressTheme = false;
    }

    public String getBufferText() {
        return codeArea.getText();
    }

    public void setBufferText(String text) {
        // A null buffer clears the editor, and the caret returns to the start.
        codeArea.replaceText(text == null ? "" : text);
        codeArea.moveTo(0);
    }

    public void focusCode() {
        codeArea.requestFocus();
    }

    /** The transcript's whole text, as shown. */
    public String getTranscriptText() {
        return outputArea.getText();
    }

    /** Replace the whole transcript. */
    public void setTranscript(String text) {
        String value = text == null ? "" : text;
        outputArea.replaceText(value);
        // Styles are reapplied after the replace, because the replaced text carries none.
        restyleCodeBlocks(value);
        scrollOutputToEnd();
    }

    /**
     * Give a reloaded transcript the look a live run brings, since replaced text
     * keeps no styling. Lines between two rules are code echo; a line starting
     * with the result sigil, and the indented lines that follow it, are a result.
     */
    private void restyleCodeBlocks(String text) {
        int pos = 0;
        int para = 0;
        boolean inCode = false;
        boolean inResult = false;
        // The -1 limit keeps trailing empty strings, so the pieces match the area's paragraphs one
        // for one: "a\n" gives ["a", ""], two paragraphs, and pos and para stay in step with the
        // text.
        for (String line : text.split("\n", -1)) {
            List<String> paraStyle = List.of();
            if (line.equals(RULE)) {
                outputArea.setStyleClass(pos, pos + line.length(), "out-divider");
                paraStyle = List.of("agr-hr");
                // Rules come in pairs around an echo, so each rule flips the code state; a rule
                // with no partner leaves every later line styled as code.
                inCode = !inCode;
                inResult = false;
            } else if (inCode) {
                // Code between rules is styled as echo.
                outputArea.setStyleClass(pos, pos + line.length(), "out-echo");
            } else {
                // An => opens a result and its aligned continuation rows stay part of it.
                if (line.startsWith(SIGIL)) {
                    inResult = true;
                } else if (!line.startsWith(CONTINUE)) {
                    inResult = false;
                }
                if (inResult) {
                    outputArea.setStyleClass(pos, pos + line.length(), "out-value");
                    paraStyle = List.of("agr-result");
                }
            }
            // Every paragraph is set, including with an empty list, so a paragraph that is neither
            // a rule nor a result keeps no paragraph style.
            outputArea.setParagraphStyle(para, paraStyle);
            // The +1 accounts for the newline that split removed, so pos is the offset where the
            // next paragraph starts.
            pos += line.length() + 1;
            para++;
        }
    }

    public void clearOutput() {
        outputArea.replaceText("");
    }

    public void appendEcho(String source) {
        appendRule();
        appendStyled(source.strip() + "\n", "out-echo");
        appendRule();
    }

    /** A full-width rule, with its paragraph marked as a rule. */
    private void appendRule() {
        int start = outputArea.getLength();
        appendStyled(RULE + "\n", "out-divider");
        // The start offset of the rule's text identifies the paragraph that holds it.
        int para = outputArea.offsetToPosition(start, TwoDimensional.Bias.Forward).getMajor();
        outputArea.setParagraphStyle(para, List.of("agr-hr"));
    }

    public void appendValue(String text) {
        // Every newline in the value gets the continuation indent: "1\n2" becomes "=> 1\n   2".
        String body = SIGIL + text.replace("\n", "\n" + CONTINUE);
        int start = outputArea.getLength();
        appendStyled(body + "\n", "out-value");
        // The end excludes the trailing newline, so the empty paragraph after the value is not
        // tagged. Five characters at offset 0 mark paragraph 0 alone.
        markResultParagraphs(start, start + body.length());
    }

    /** Tag the result's own paragraphs, so its padding is drawn as part of it. */
    private void markResultParagraphs(int start, int end) {
        int first = outputArea.offsetToPosition(start, TwoDimensional.Bias.Forward).getMajor();
        int last = outputArea.offsetToPosition(end, TwoDimensional.Bias.Backward).getMajor();
        for (int para = first; para <= last; para++) {
            outputArea.setParagraphStyle(para, List.of("agr-result"));
        }
    }

    public void appendError(String text) {
        appendStyled(text + "\n", "out-error");
    }

    public void appendLog(String text) {
        appendStyled(text + "\n", "out-log");
    }

    /** Write text under a caller-chosen style class. */
    public void output(String text, String styleClass) {
        // Unlike the other writers, no newline is added; the caller supplies line breaks.
        appendStyled(text, styleClass);
    }

    private void appendStyled(String text, String styleClass) {
        int start = outputArea.getLength();
        outputArea.appendText(text);
        // Only the newly appended span is styled.
        outputArea.setStyleClass(start, outputArea.getLength(), styleClass);
        scrollOutputToEnd();
    }

    private void scrollOutputToEnd() {
        // The caret always moves to the end, so each write keeps the newest line in view.
        outputArea.moveTo(outputArea.getLength());
        outputArea.requestFollowCaret();
    }

    public void setOnRun(Runnable action) {
        this.onRun = action;
    }

    public void setOnSelectTheme(Consumer<String> action) {
        this.onSelectTheme = action;
    }

    public void setOnAbout(Runnable action) {
        this.onAbout = action;
    }

    public void setOnKeyBindings(Runnable action) {
        this.onKeyBindings = action;
    }

    public void setOnStyleEditor(Runnable action) {
        this.onStyleEditor = action;
    }

    public void setOnHoganConfig(Runnable action) {
        this.onHoganConfig = action;
    }

    public void setOnOpenDocs(Runnable action) {
        this.onOpenDocs = action;
    }

    public void setOnScratchOpen(Runnable action) {
        this.onScratchOpen = action;
    }

    public void setOnScratchSave(Runnable action) {
        this.onScratchSave = action;
    }

    public void setOnScratchSaveAs(Runnable action) {
        this.onScratchSaveAs = action;
    }

    public void setOnScratchClear(Runnable action) {
        this.onScratchClear = action;
    }

    /** Fired when the Hogan Chat tab is opened. */
    public void setOnChatShown(Runnable action) {
        this.onChatShown = action;
    }

    /** Wire the chat's stop button and stop key. */
    public void setOnChatStop(Runnable action) {
        this.onChatStop = action;
    }

    /** Called with each message sent from the chat input. */
    public void setOnChatSend(Consumer<String> action) {
        this.onChatSend = action;
    }

    /** Called with the history entry to recall; the shell stays ignorant of the runtime. */
    public void setOnRecallHistory(Consumer<String> action) {
        this.onRecallHistory = action;
    }

    public void setOnExit(Runnable action) {
        this.onExit = action;
    }

    /**
     * A callback that was never wired is silently skipped, so every button and menu item works
     * before its setter is called.
     */
    private static void fire(Runnable action) {
        if (action != null) {
            action.run();
        }
    }

    /** A link's place, and who it goes to. */
    private record ChatLink(int start, int end, String target) {}
}
