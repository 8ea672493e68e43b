package com.jalsalix.agr.keys;

/**
 * Where an {@link AgrAction}'s chord is listened for. Two actions can hold the same chord only when
 * their contexts never see the same key press (see {@link KeyBindings#conflict}).
 */
public enum KeyContext {
    /** Menu and scene accelerators: every key that reaches the window. */
    GLOBAL,
    /** The code window, including its completion popup and snippet stops; text is typed here. */
    EDITOR,
    /** The History list. */
    HISTORY,
    /** The chat input; text is typed here. */
    CHAT,
    /** Font zoom, listened for on every text pane. */
    TEXT_FONT
}
