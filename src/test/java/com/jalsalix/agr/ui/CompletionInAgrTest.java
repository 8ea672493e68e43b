/*
 * Drives completion and diagnostics in a running AgrApp whose language server is a child process
 * launched from the agr.lsp.command system property. launch starts one app on a temp home and
 * workspace, and the ordered tests share its code and scratchpad editors, typing text, firing key
 * events and finding the completion popup among the open windows. Checks poll the FX thread
 * because the server's replies arrive asynchronously. The last test clears the property and starts
 * a second app to check the notice shown when no server command is set.
 */
package com.jalsalix.agr.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.jalsalix.agr.store.AgrPaths;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.ListView;
import javafx.scene.control.TabPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Popup;
import javafx.stage.Window;

import org.eclipse.lsp4j.CompletionItem;
import org.fxmisc.richtext.CodeArea;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Completion and diagnostics in AGR through its own wiring, with the stand-in language server
 * started as the child process the setting names.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CompletionInAgrTest {

    /**
     * A Point class with one field, a constructor and a two-parameter method, then p holding a
     * Point; the trailing newline lets appended text start a fresh line.
     */
    private static final String DOC = "class Point {\n  x = 0;\n  Point(x) { this.x = x; }\n"
            + "  dist2(dx, dy) { return dx * dy; }\n}\np = new Point(1);\n";

    @TempDir
    static Path tmp;
    static Shell shell;
    static Scene scene;

    @BeforeAll
    static void launch() throws Exception {
        // When AGR_LSP_COMMAND is set in the environment, this assumption skips the whole class.
        assumeTrue(System.getenv("AGR_LSP_COMMAND") == null);
        // The command is java from the running JDK, this JVM's class path and the
        // StubLanguageServer main class, joined by spaces into one string.
        System.setProperty("agr.lsp.command", Path.of(System.getProperty("java.home"), "bin", "java") + " -cp "
                + System.getProperty("java.class.path") + " com.jalsalix.agr.lsp.stub.StubLanguageServer");
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyRunning) {
            // Another test started the toolkit.
        }
        Platform.setImplicitExit(false);
        // Uses AgrAppTest's helpers; the name a keeps this app's directories apart from the app
        // the order-5 test starts under b.
        AgrApp app = AgrAppTest.fx(() -> start("a"));
        shell = AgrAppTest.field(app, "shell");
        scene = AgrAppTest.field(app, "scene");
    }

    @AfterAll
    static void clearSetting() {
        // Cleared so the setting doesn't carry over into other test classes in the same JVM.
        System.clearProperty("agr.lsp.command");
    }

    /** Starts AgrApp with home and workspace under the temp directory. */
    static AgrApp start(String name) throws Exception {
        return AgrAppTest.start(new AgrPaths(tmp.resolve(name + "/home/.agr"), tmp.resolve(name + "/ws/.agr")));
    }

    /** Waits up to 10 s for a condition checked on the FX thread. */
    static void await(Callable<Boolean> c, String what) throws Exception {
        for (int i = 0; i < 200 && !AgrAppTest.fx(c); i++) Thread.sleep(50);
        // Checked once more so a condition that turns true on the last poll still passes.
        assertTrue(AgrAppTest.fx(c), what);
    }

    /** Puts text in an editor with the caret at its end, and lets it be laid out. */
    static void type(CodeArea area, String text) throws Exception {
        AgrAppTest.fx(() -> {
            area.replaceText(text);
            // Asks the area to bring the caret into view on its next layout.
            area.requestFollowCaret();
            return null;
        });
        Thread.sleep(200);
    }

    static void press(CodeArea area, KeyCode code, boolean ctrl) throws Exception {
        AgrAppTest.fx(() -> {
            area.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, false, ctrl, false, false));
            return null;
        });
    }

    /** A typed character, which the editor inserts as a user's key would. */
    static void typed(CodeArea area, String ch) throws Exception {
        AgrAppTest.fx(() -> {
            // Typed events carry the character and use KeyCode.UNDEFINED, as JavaFX does for
            // KEY_TYPED.
            area.fireEvent(new KeyEvent(KeyEvent.KEY_TYPED, ch, "", KeyCode.UNDEFINED, false, false, false, false));
            return null;
        });
    }

    /** The completion list of the popup that is showing; null when none is. */
    @SuppressWarnings("unchecked")
    static ListView<CompletionItem> popup() {
        // Every open window is searched, since the popup is a separate Popup window rather than a
        // node of the scene; the first showing one holding an agr-completion node is used.
        return Window.getWindows().stream().filter(w -> w instanceof Popup && w.isShowing())
                .flatMap(w -> ((Popup) w).getContent().stream())
                .filter(n -> n.getStyleClass().contains("agr-completion"))
                .map(n -> (ListView<CompletionItem>) n).findFirst().orElse(null);
    }

    static List<String> labels() throws Exception {
        // Waits for the popup first, so a missing popup fails with its own message instead of a
        // NullPointerException.
        await(() -> popup() != null, "no completion popup");
        return AgrAppTest.fx(() -> popup().getItems().stream().map(CompletionItem::getLabel).toList());
    }

    @Test
    @Order(1)
    void codeWindowCompletesAndAcceptsASnippetWithItsStops() throws Exception {
        CodeArea area = shell.getCodeArea();
        type(area, DOC + "Po");
        press(area, KeyCode.SPACE, true);
        // Ctrl+Space after the prefix Po is expected to offer only Point.
        assertEquals(List.of("Point"), labels());
        press(area, KeyCode.ESCAPE, false);
        assertNull(AgrAppTest.fx(() -> popup()));

        // Esc reaches the popup before the editor, so this also checks the popup shows again after it.
        // An empty prefix offers everything, so next and previous have somewhere to go.
        type(area, DOC);
        press(area, KeyCode.SPACE, true);
        assertTrue(labels().size() > 2);
        press(area, KeyCode.DOWN, false);
        press(area, KeyCode.DOWN, false);
        press(area, KeyCode.UP, false);
        // Expects the first item selected when the popup opens: Down, Down, Up moves 0 to 1 to 2
        // and back to 1.
        assertEquals(1, (int) AgrAppTest.fx(() -> popup().getSelectionModel().getSelectedIndex()));
        press(area, KeyCode.ESCAPE, false);

        type(area, DOC + "p");
        // The dot after p asks for Point's members, and the expected list holds only the method
        // dist2.
        typed(area, ".");
        assertEquals(List.of("dist2"), labels());
        // Tab accepts dist2 as a snippet, the call with its parameter placeholders, with the first
        // stop dx selected.
        press(area, KeyCode.TAB, false);
        assertEquals(DOC + "p.dist2(dx, dy)", AgrAppTest.fx(area::getText));
        assertEquals("dx", AgrAppTest.fx(area::getSelectedText));
        // Typing at a stop replaces its placeholder and the stop widens with each character.
        typed(area, "a");
        typed(area, "b");
        press(area, KeyCode.TAB, false);
        assertEquals("dy", AgrAppTest.fx(area::getSelectedText));
        AgrAppTest.fx(() -> {
            // The first flag is shift, so this is Shift+Tab, which goes back to the first stop,
            // which now holds ab.
            area.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.TAB, true, false, false, false));
            return null;
        });
        assertEquals("ab", AgrAppTest.fx(area::getSelectedText));
    }

    @Test
    @Order(2)
    void codeWindowKnowsTheModulesAgrIncludesWithTheirJavaMethods() throws Exception {
        CodeArea area = shell.getCodeArea();
        type(area, "fx");
        typed(area, ".");
        // The dot after a module name is expected to list its members, among them fxApp here and
        // newObj below.
        assertTrue(labels().contains("fxApp"));
        press(area, KeyCode.ESCAPE, false);
        type(area, "aji");
        typed(area, ".");
        assertTrue(labels().contains("newObj"));
        press(area, KeyCode.ESCAPE, false);
    }

    @Test
    @Order(3)
    void scratchpadCompletesToo() throws Exception {
        AgrAppTest.fx(() -> {
            // The Scratchpad tab is matched by prefix and selected before its editor is used.
            scene.getRoot().lookupAll(".tab-pane").stream().flatMap(t -> ((TabPane) t).getTabs().stream())
                    .filter(t -> t.getText().startsWith("Scratchpad")).forEach(t -> t.getTabPane().getSelectionModel().select(t));
            return null;
        });
        CodeArea area = shell.getScratchArea();
        type(area, DOC + "p");
        typed(area, ".");
        assertEquals(List.of("dist2"), labels());
        press(area, KeyCode.ESCAPE, false);
    }

    @Test
    @Order(4)
    void syntaxErrorIsMarkedWhereTheParserSaysAndGoesWhenFixed() throws Exception {
        CodeArea area = shell.getCodeArea();
        // The parser reports line 2 column 7, the ';' at offset 13.
        type(area, "x = 1;\ny = (2;\nz = 3;\n");
        await(() -> area.getStyleOfChar(13).contains("lsp-error"), "the error is not marked");
        AgrAppTest.fx(() -> {
            area.insertText(13, ")");
            return null;
        });
        await(() -> area.getStyleSpans(0, area.getLength()).stream().noneMatch(s -> s.getStyle().contains("lsp-error")),
                "the mark stays");
    }

    @Test
    @Order(5)
    void withoutTheSettingTheLogSaysTheServerIsUnavailable() throws Exception {
        // Ordered last because it removes the property, which leaves the @AfterAll clear with
        // nothing to do.
        System.clearProperty("agr.lsp.command");
        Shell other = AgrAppTest.field(AgrAppTest.fx(() -> start("b")), "shell");
        await(() -> other.getTranscriptText().contains("Language server unavailable: no server command set"),
                "no notice in the Log");
    }
}
