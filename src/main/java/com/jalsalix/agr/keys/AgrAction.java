package com.jalsalix.agr.keys;

/**
 * Every command that can be bound to a key chord. The constants are grouped by category, because the
 * Key Bindings dialog writes a category header whenever the category changes.
 */
public enum AgrAction {
    /** Quits the application (File menu). */
    APP_EXIT("Exit", "Application", KeyContext.GLOBAL),
    /** Opens the About dialog. */
    DIALOG_ABOUT("About", "Application", KeyContext.GLOBAL),
    /** Opens the Key Bindings dialog. */
    DIALOG_KEYBINDINGS("Key Bindings", "Application", KeyContext.GLOBAL),
    /** Opens the Hogan configuration. */
    DIALOG_HOGAN("Hogan Configuration", "Application", KeyContext.GLOBAL),
    /** Opens the documentation window. */
    DIALOG_HELP("Documentation", "Application", KeyContext.GLOBAL),
    /** Clears the Log (a scene accelerator). */
    OUTPUT_CLEAR("Clear Log", "Application", KeyContext.GLOBAL),

    /** Runs the code window's buffer. */
    EDITOR_RUN("Run", "Code Window", KeyContext.EDITOR),
    /** Puts the next older history entry in the code window. */
    HISTORY_PREVIOUS("Previous History Entry", "Code Window", KeyContext.EDITOR),
    /** Puts the next newer history entry, and at last the draft, in the code window. */
    HISTORY_NEXT("Next History Entry", "Code Window", KeyContext.EDITOR),

    /** Recalls the selected History entry into the code window. */
    HISTORY_RECALL("Recall Entry", "History", KeyContext.HISTORY),

    /** Sends the chat input. */
    CHAT_SEND("Send", "Chat", KeyContext.CHAT),
    /** Stops the running reply. */
    CHAT_STOP("Stop Reply", "Chat", KeyContext.CHAT),

    /** Asks for completions at the caret. */
    COMPLETION_TRIGGER("Show Completions", "Completion", KeyContext.EDITOR),
    /** Selects the next item of the open completion popup. */
    COMPLETION_NEXT("Next Item", "Completion", KeyContext.EDITOR),
    /** Selects the previous item of the open completion popup. */
    COMPLETION_PREVIOUS("Previous Item", "Completion", KeyContext.EDITOR),
    /** Inserts the selected completion. */
    COMPLETION_ACCEPT("Accept Item", "Completion", KeyContext.EDITOR),
    /** Closes the completion popup. */
    COMPLETION_DISMISS("Dismiss", "Completion", KeyContext.EDITOR),

    /** Moves to the snippet's next stop. */
    SNIPPET_NEXT_STOP("Next Stop", "Snippets", KeyContext.EDITOR),
    /** Moves to the snippet's previous stop. */
    SNIPPET_PREVIOUS_STOP("Previous Stop", "Snippets", KeyContext.EDITOR),
    /** Ends the snippet session. */
    SNIPPET_CANCEL("Leave Snippet", "Snippets", KeyContext.EDITOR),

    /** Enlarges the focused pane's font. */
    FONT_INCREASE("Increase Font Size", "Font", KeyContext.TEXT_FONT),
    /** Shrinks the focused pane's font. */
    FONT_DECREASE("Decrease Font Size", "Font", KeyContext.TEXT_FONT),
    /** Returns the focused pane's font to the theme's size. */
    FONT_RESET("Reset Font Size", "Font", KeyContext.TEXT_FONT);

    private final String label;
    private final String category;
    private final KeyContext context;

    AgrAction(String label, String category, KeyContext context) {
        this.label = label;
        this.category = category;
        this.context = context;
    }

    /** The name shown in the Key Bindings dialog. */
    public String label() {
        return label;
    }

    /** The dialog section this action is listed under. */
    public String category() {
        return category;
    }

    /** Where the action's chord is listened for. */
    public KeyContext context() {
        return context;
    }

    /** Whether the dialog lists the action for rebinding; every action can be rebound today. */
    public boolean isEditable() {
        return true;
    }
}
