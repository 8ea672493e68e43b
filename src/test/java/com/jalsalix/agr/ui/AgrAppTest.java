/*
 * Exercises one AgrApp that launch starts once on the FX thread, using home and workspace
 * directories under a temp directory seeded with a saved buffer, scratchpad, history and two
 * themes. Shell, scene and key bindings are pulled from the app's private fields by reflection.
 * Helpers run work on the FX thread through fx, fire key events, fire menu items and drive modal
 * dialogs. The tests run in Order sequence against that one app, so later tests rely on state left
 * by earlier ones, such as history entries, the theme and the key bindings. The last test runs
 * main in a child JVM to check that File > Exit persists the workspace.
 */
package com.jalsalix.agr.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.almasb.fxgl.dsl.FXGL;
import com.jalsalix.agr.keys.AgrAction;
import com.jalsalix.agr.keys.KeyBindings;
import com.jalsalix.agr.session.InspectorModel;
import com.jalsalix.agr.session.Workspace;
import com.jalsalix.agr.store.AgrPaths;
import com.jalsalix.agr.store.Config;
import com.jalsalix.zenvenex.Main;
import com.jalsalix.zenvenex.ZenvenexLang;
import com.zenvenex.Engine;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TabPane;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * AGR's jobs through its own wiring: one AgrApp on the FX thread of this JVM, with home and
 * workspace in a temp directory, driven through its controls, keys and accelerators.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AgrAppTest {

    /**
     * Static, so one directory serves the whole class and the app started in launch.
     */
    @TempDir
    static Path tmp;
    /**
     * Set once in launch and read by every test; in the child JVM, main sets app, shell and scene
     * itself.
     */
    static AgrPaths paths;
    static AgrApp app;
    static Shell shell;
    static Scene scene;
    static KeyBindings keys;

    /** A scripted theme for the theme jobs: a light stylesheet, an onLoad decoration. */
    static void installTheme(AgrPaths paths, String name) throws Exception {
        Path dir = paths.themesDir().resolve(name);
        Files.createDirectories(dir);
        // The manifest names one script run on switching to the theme and one run on switching
        // away; the order-10 test checks both effects.
        Files.writeString(dir.resolve(ThemeManifest.FILE), "onLoad: load.auss\nonUnload: unload.auss\n");
        Files.writeString(dir.resolve("theme.css"), ".root { -fx-base: #f0f0f0; }");
        Files.writeString(dir.resolve("load.auss"), "theme.getDecorationLayer().add(aji.newObj(\"javafx.scene.control.Label\", \"deco\"));");
        Files.writeString(dir.resolve("unload.auss"), "theme.getDecorationLayer().obj.invoke(\"setId\", \"unloaded\");");
    }

    /** Starts AgrApp on these paths (AgrApp keeps its own default paths otherwise). */
    static AgrApp start(AgrPaths paths) throws Exception {
        AgrApp a = new AgrApp();
        // The field is set before start so the app's startup already reads and writes under these
        // paths; start and new Stage need the FX thread, so callers run this inside fx or inside a
        // startup runnable.
        Field f = AgrApp.class.getDeclaredField("paths");
        f.setAccessible(true);
        f.set(a, paths);
        a.start(new Stage());
        return a;
    }

    @BeforeAll
    static void launch() throws Exception {
        paths = new AgrPaths(tmp.resolve("home/.agr"), tmp.resolve("ws/.agr"));
        // A saved workspace, restored on start.
        Files.createDirectories(paths.workspace());
        // The restored theme is Printing, whose onLoad script prints the text the order-1 test
        // looks for in the Log.
        Files.writeString(paths.workspaceConfigFile(), "windowMaximized: false\ntheme: Printing\n");
        Files.writeString(paths.bufferFile(), "restored = 1;");
        Files.writeString(paths.scratchpadFile(), "scratch text");
        // One JSON object per line; the order-1 test expects the history list in file order, h1
        // then h2.
        Files.writeString(paths.historyFile(), "{\"ts\":1,\"source\":\"h1 = 1;\"}\n{\"ts\":2,\"source\":\"h2 = 2;\"}\n");
        installTheme(paths, "Light");
        // The saved theme, whose onLoad output must outlive the restore of the Log.
        Path printing = Files.createDirectories(paths.themesDir().resolve("Printing"));
        Files.writeString(printing.resolve(ThemeManifest.FILE), "onLoad: load.auss\n");
        Files.writeString(printing.resolve("load.auss"), "println(\"theme loaded\");");
        try {
            // startup throws IllegalStateException when the toolkit already runs in this JVM, and
            // that case is ignored.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyRunning) {
            // Another test started the toolkit.
        }
        // Keeps the FX runtime alive when the last window closes, such as a dialog or another test
        // class's stage.
        Platform.setImplicitExit(false);
        // app is assigned inside the callable, so it is set once fx returns.
        fx(() -> app = start(paths));
        shell = field("shell");
        scene = field("scene");
        keys = field("keyBindings");
    }

    static <T> T field(String name) throws Exception {
        return field(app, name);
    }

    @SuppressWarnings("unchecked")
    static <T> T field(AgrApp a, String name) throws Exception {
        Field f = AgrApp.class.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(a);
    }

    static void call(String method) throws Exception {
        // Only no-argument methods are found this way.
        Method m = AgrApp.class.getDeclaredMethod(method);
        m.setAccessible(true);
        fx(() -> m.invoke(app));
    }

    /** Runs on the FX thread and waits for it. */
    static <T> T fx(Callable<T> c) throws Exception {
        // Anything thrown on the FX thread goes into the future, so get rethrows it wrapped in
        // ExecutionException, and work taking over 30 s throws TimeoutException. Called from the
        // FX thread itself, get would block the thread the queued work needs, until the timeout.
        CompletableFuture<T> f = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                f.complete(c.call());
            } catch (Throwable t) {
                f.completeExceptionally(t);
            }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    static void key(Node target, KeyCode code, boolean ctrl) throws Exception {
        fx(() -> {
            // The four flags are shift, control, alt and meta, so ctrl only sets control;
            // character and text stay empty.
            target.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, false, ctrl, false, false));
            return null;
        });
    }

    static String log() throws Exception {
        return fx(() -> shell.getTranscriptText());
    }

    static MenuItem menuItem(String text) {
        MenuBar bar = (MenuBar) scene.lookup(".agr-menu-bar");
        // Only the top-level items of each menu are searched; an unknown text throws
        // NoSuchElementException.
        return bar.getMenus().stream().flatMap(m -> m.getItems().stream()).filter(i -> text.equals(i.getText())).findFirst().orElseThrow();
    }

    /** Opens a modal dialog by its menu item, then runs Inside in the dialog's nested loop. */
    static <T> T inDialog(String item, String title, Callable<T> inside) throws Exception {
        return inDialog(() -> menuItem(item).fire(), title, inside);
    }

    /** Opens a modal dialog by Open, then runs Inside in the dialog's nested loop. */
    static <T> T inDialog(Runnable open, String title, Callable<T> inside) throws Exception {
        // Queued without waiting, because a modal dialog shown with showAndWait keeps the handler
        // from returning; later fx calls still run in the dialog's nested event loop.
        Platform.runLater(open);
        // Polls up to 100 times 50 ms, about 5 s, for the window with that title to appear.
        for (int i = 0; i < 100 && fx(() -> dialog(title)) == null; i++) {
            Thread.sleep(50);
        }
        return fx(() -> {
            T r = inside.call();
            // Closing the dialog ends its nested loop; if it never appeared, dialog(title) is null
            // and the resulting NullPointerException reaches the caller through fx.
            dialog(title).close();
            return r;
        });
    }

    static Stage dialog(String title) {
        // The first Stage whose title matches exactly, or null when none is open.
        return (Stage) Window.getWindows().stream()
                .filter(w -> w instanceof Stage s && title.equals(s.getTitle())).findFirst().orElse(null);
    }

    static List<String> texts(Parent root) {
        List<String> out = new ArrayList<>();
        // Every node with the label style class is cast to Label.
        for (Node n : root.lookupAll(".label")) out.add(((Label) n).getText());
        return out;
    }

    @Test
    @Order(1)
    void launchShowsTheWindowAndRestoresTheWorkspace() throws Exception {
        assertTrue(((Stage) scene.getWindow()).isShowing());
        Workspace ws = field("workspace");
        // The restored workspace's current session has FXGL ready before any FXGL test runs.
        assertTrue(ws.current().isFxglReady());
        assertEquals("restored = 1;", fx(() -> shell.getBufferText()));
        // The items are copied on the FX thread so the comparison doesn't read the live list from
        // the test thread.
        assertEquals(List.of("h1 = 1;", "h2 = 2;"), fx(() -> List.copyOf(shell.getHistoryList().getItems())));
        assertEquals("scratch text", fx(() -> shell.getScratchText()));
        assertTrue(log().contains("theme loaded"), log());
    }

    @Test
    @Order(2)
    void runShowsTheValueOrTheErrorWithItsCellAndLine() throws Exception {
        fx(() -> {
            // Worked value: a = 6 * 7 = 42, then a + 0.5 = 42.5, reported as a double.
            shell.setBufferText("a = 6 * 7;\na + 0.5;");
            ((Button) scene.lookup(".agr-run")).fire();
            return null;
        });
        assertTrue(log().contains("=> double 42.5"), log());
        // A successful run empties the buffer.
        assertEquals("", fx(() -> shell.getBufferText()));

        fx(() -> {
            shell.setBufferText("b = 1;\nnoSuchFn(b);");
            return null;
        });
        // Ctrl+Enter runs the buffer the same way as the Run button.
        key(shell.getCodeArea(), KeyCode.ENTER, true);
        // The error must name the cell and line where it occurred, together with the engine's
        // error code.
        assertTrue(log().contains("cell 2 line 2") && log().contains("FUNCTION_NOT_FOUND"), log());
        // A failed run keeps its code.
        assertEquals("b = 1;\nnoSuchFn(b);", fx(() -> shell.getBufferText()));
        // Failed runs are written to the history file as well.
        assertTrue(Files.readString(paths.historyFile()).contains("noSuchFn(b)"));
    }

    @Test
    @Order(3)
    void clearLogKeyEmptiesTheLog() throws Exception {
        fx(() -> {
            // The accelerator is fetched by the combo currently bound to OUTPUT_CLEAR and run
            // directly, without a key event.
            scene.getAccelerators().get(keys.combo(AgrAction.OUTPUT_CLEAR)).run();
            return null;
        });
        assertEquals("", log());
    }

    @Test
    @Order(4)
    void historyRecallStepAndContextMenu() throws Exception {
        // Relies on the two runs of the order-2 test being the newest history entries.
        ListView<String> list = shell.getHistoryList();
        fx(() -> {
            shell.setBufferText("");
            list.getSelectionModel().select("h1 = 1;");
            return null;
        });
        // Enter on a selected history entry copies it into the buffer.
        key(list, KeyCode.ENTER, false);
        assertEquals("h1 = 1;", fx(() -> shell.getBufferText()));

        // Ctrl+Up steps from the newest entry (the failed run) to the older one, and Ctrl+Down
        // steps back.
        key(shell.getCodeArea(), KeyCode.UP, true);
        assertEquals("b = 1;\nnoSuchFn(b);", fx(() -> shell.getBufferText()));
        key(shell.getCodeArea(), KeyCode.UP, true);
        assertEquals("a = 6 * 7;\na + 0.5;", fx(() -> shell.getBufferText()));
        key(shell.getCodeArea(), KeyCode.DOWN, true);
        assertEquals("b = 1;\nnoSuchFn(b);", fx(() -> shell.getBufferText()));

        fx(() -> {
            // The context menu item is found by its text, so renaming it breaks this lookup.
            list.getContextMenu().getItems().stream().filter(i -> i.getText().equals("Append to Scratchpad")).findFirst().orElseThrow().fire();
            return null;
        });
        assertTrue(fx(() -> shell.getScratchText()).contains("h1 = 1;"));
    }

    @Test
    @Order(5)
    void scratchpadSaveAndClear() throws Exception {
        Path file = tmp.resolve("scratch.aus");
        Field f = AgrApp.class.getDeclaredField("scratchFile");
        f.setAccessible(true);
        // With a file already set, Save writes straight to it.
        f.set(app, file);
        // The toolbar's children are copied once; the children at indices 1 and 3 are used as Save
        // and Clear, so reordering the toolbar breaks this test.
        List<Node> bar = fx(() -> List.copyOf(((Parent) scene.lookup(".agr-scratch-toolbar")).getChildrenUnmodifiable()));
        fx(() -> {
            shell.setScratchText("saved text");
            ((Button) bar.get(1)).fire();
            return null;
        });
        assertEquals("saved text", Files.readString(file));
        assertFalse(fx(() -> shell.isScratchDirty()));
        fx(() -> {
            ((Button) bar.get(3)).fire();
            return null;
        });
        assertEquals("", fx(() -> shell.getScratchText()));
        // Clear also forgets the scratch file.
        assertNull(f.get(app));
    }

    @Test
    @Order(10)
    void themeSwitchRestylesAndRunsTheThemeScripts() throws Exception {
        // The first combo box in the scene is taken to be the theme chooser.
        ComboBox<String> combo = fx(() -> (ComboBox<String>) scene.lookup(".combo-box"));
        GraphicsPane g = shell.getGraphics();
        fx(() -> {
            combo.setValue("Light");
            return null;
        });
        // The chosen theme's stylesheet is expected first in the scene's list, loaded from its
        // directory under themesDir.
        assertTrue(scene.getStylesheets().get(0).endsWith("/Light/theme.css"), scene.getStylesheets().toString());
        assertEquals("deco", fx(() -> ((Label) g.getDecorationLayer().getChildren().get(0)).getText()));
        fx(() -> {
            combo.setValue("Zenvenex");
            return null;
        });
        assertTrue(scene.getStylesheets().get(0).endsWith("/Zenvenex/theme.css"));
        // Switching away ran Light's onUnload script, which set the layer's id, and the layer's
        // children were then removed.
        assertEquals("unloaded", g.getDecorationLayer().getId());
        assertTrue(g.getDecorationLayer().getChildren().isEmpty());
    }

    @Test
    @Order(11)
    void styleEditorAppliesTheChosenTheme() throws Exception {
        inDialog("Style Editor", "Style Editor", () -> {
            ListView<?> list = (ListView<?>) dialog("Style Editor").getScene().lookup(".list-view");
            // Index 1 in the dialog's list is expected to be Light, and index 0 in the combo box
            // below is expected to be Zenvenex.
            list.getSelectionModel().select(1);
            dialog("Style Editor").getScene().getRoot().lookupAll(".button").stream()
                    .filter(b -> "Apply".equals(((Button) b).getText())).findFirst().map(b -> (Button) b).orElseThrow().fire();
            return null;
        });
        // The choice is checked in the app's Config after the dialog has closed.
        assertEquals("Light", ((Config) field("config")).getTheme());
        fx(() -> {
            ((ComboBox<?>) scene.lookup(".combo-box")).getSelectionModel().select(0);
            return null;
        });
        assertEquals("Zenvenex", ((Config) field("config")).getTheme());
    }

    @Test
    @Order(12)
    void themeImageToggleIsSaved() throws Exception {
        Config config = field("config");
        // Read before the toggle so the test holds whichever value the earlier tests left.
        boolean before = config.isShowThemeImage();
        fx(() -> {
            ((Button) scene.lookup(".agr-image-button")).fire();
            return null;
        });
        assertNotEquals(before, config.isShowThemeImage());
        // The toggle is written to the workspace config file at once, as a YAML key: value line.
        assertTrue(Files.readString(paths.workspaceConfigFile()).contains("showThemeImage: " + !before));
    }

    @Test
    @Order(13)
    void buttonAddedWithGetPaneAppearsInTheDrawPane() throws Exception {
        fx(() -> {
            // The script builds a Button through aji.newObj and adds it to the pane returned by
            // agr.getPane.
            shell.setBufferText("b = aji.newObj(\"javafx.scene.control.Button\", \"Hi\");\nagr.getPane().add(b);");
            return null;
        });
        key(shell.getCodeArea(), KeyCode.ENTER, true);
        List<Node> drawn = shell.getGraphics().getDrawPane().getChildren();
        // The new button is expected as the last child of the draw pane.
        assertEquals("Hi", ((Button) drawn.get(drawn.size() - 1)).getText());
    }

    @Test
    @Order(14)
    void fxglEntityAppearsInTheGraphicsPane() throws Exception {
        // Counted first, so the check is one more entity than before, whatever earlier tests
        // created.
        int before = fx(() -> FXGL.getGameWorld().getEntities().size());
        fx(() -> {
            // The script chains FXGL.entityBuilder().at(10, 20).view(r).buildAndAttach() through
            // aji's reflective calls and hands the result to fxgl.entity.
            shell.setBufferText("r = aji.newObj(\"javafx.scene.shape.Rectangle\", 40.0, 30.0);\n"
                    + "e = fxgl.entity(aji.invokeStatic(\"com.almasb.fxgl.dsl.FXGL\", \"entityBuilder\").invoke(\"at\", 10.0, 20.0)"
                    + ".invoke(\"view\", r).invoke(\"buildAndAttach\"));");
            return null;
        });
        key(shell.getCodeArea(), KeyCode.ENTER, true);
        assertEquals(before + 1, (int) fx(() -> FXGL.getGameWorld().getEntities().size()), log());
    }

    @Test
    @Order(15)
    void inspectorShowsDeletesAndResets() throws Exception {
        fx(() -> {
            shell.setBufferText("inspected = 5;\ndoomed = [1, 2];");
            return null;
        });
        // Defines an int and a two-element list for the Inspector to show.
        key(shell.getCodeArea(), KeyCode.ENTER, true);
        // Bringing up the Inspector tab refreshes it.
        fx(() -> {
            scene.getRoot().lookupAll(".tab-pane").stream().flatMap(t -> ((TabPane) t).getTabs().stream())
                    .filter(t -> t.getText().equals("Inspector")).forEach(t -> t.getTabPane().getSelectionModel().select(t));
            return null;
        });
        TreeView<InspectorModel.Entry> tree = fx(() -> (TreeView<InspectorModel.Entry>) scene.lookup(".agr-inspector-tree"));
        // Rows read as name : type = value, and lists show their size in brackets.
        assertTrue(fx(() -> rows(tree)).containsAll(List.of("inspected : int = 5", "doomed : list [2]")), fx(() -> rows(tree)).toString());
        // The value menu deletes the selected variable.
        fx(() -> {
            // Selects the doomed row and fires the first item of the tree's context menu, which is
            // expected to delete it.
            tree.getRoot().getChildren().stream().filter(i -> i.getValue().getLabel().equals("doomed")).forEach(tree.getSelectionModel()::select);
            tree.getContextMenu().getItems().get(0).fire();
            return null;
        });
        assertFalse(fx(() -> rows(tree)).stream().anyMatch(r -> r.startsWith("doomed")), fx(() -> rows(tree)).toString());

        // resetEngine is private, so it is invoked by reflection on the FX thread.
        call("resetEngine");
        assertFalse(fx(() -> rows(tree)).contains("inspected : int = 5"));
        // The reset also empties the draw pane, so the single child after the next run is the new
        // button.
        assertTrue(shell.getGraphics().getDrawPane().getChildren().isEmpty());
        // The new engine has the draw pane too.
        fx(() -> {
            shell.setBufferText("agr.getPane().add(aji.newObj(\"javafx.scene.control.Button\", \"After\"));");
            return null;
        });
        key(shell.getCodeArea(), KeyCode.ENTER, true);
        assertEquals(1, shell.getGraphics().getDrawPane().getChildren().size(), log());

        // A class with no file (an engine with no script name) is deleted alone, not with every other such class.
        Engine eng = new ZenvenexLang().setupEngine();
        eng.setScriptMode(true);
        eng.evalLine("class Alone {}\nclass Other {}\n", 1);
        // Of the two classes defined, only Alone is in the plan's removed list.
        assertEquals(List.of("Alone"), new InspectorModel(eng, null).planDelete("Alone").getRemoved());
    }

    static List<String> rows(TreeView<InspectorModel.Entry> tree) {
        List<String> out = new ArrayList<>();
        // Only the root's direct children are read, not nested entries.
        for (TreeItem<InspectorModel.Entry> i : tree.getRoot().getChildren()) out.add(i.getValue().getText());
        return out;
    }

    @Test
    @Order(16)
    void fontKeysZoomThePane() throws Exception {
        Config config = field("config");
        // 0 means the theme's size, 13 for the code window.
        key(shell.getCodeArea(), KeyCode.EQUALS, true);
        // Ctrl+= must grow the code font above 13.
        assertTrue(config.getCodeFontSize() > 13, String.valueOf(config.getCodeFontSize()));
    }

    @Test
    @Order(17)
    void changedKeyBindingWorksAtOnceAndAfterARestart() throws Exception {
        KeyCombination ctrlR = new KeyCodeCombination(KeyCode.R, KeyCombination.CONTROL_DOWN);
        fx(() -> {
            keys.setBinding(AgrAction.EDITOR_RUN, ctrlR);
            // save writes the bindings under paths, which the fresh KeyBindings below reads back.
            keys.save();
            shell.setBufferText("40 + 2;");
            return null;
        });
        // Ctrl+R now runs the buffer: 40 + 2 gives the int 42, unlike the double result of the
        // order-2 run.
        key(shell.getCodeArea(), KeyCode.R, true);
        assertTrue(log().contains("=> int 42"), log());
        // The menu accelerators stay in the scene after a rebind.
        assertTrue(scene.getAccelerators().containsKey(keys.combo(AgrAction.APP_EXIT)));
        KeyBindings restarted = new KeyBindings(paths);
        restarted.init();
        assertEquals(ctrlR, restarted.combo(AgrAction.EDITOR_RUN));
        fx(() -> {
            // Back to the defaults so later tests find the usual keys.
            keys.reset();
            return null;
        });
    }

    @Test
    @Order(18)
    void menuChordSetWhereThereWasNoneWorksAtOnce() throws Exception {
        KeyCombination f2 = new KeyCodeCombination(KeyCode.F2);
        fx(() -> {
            // DIALOG_ABOUT had no key before, so this also checks that a newly set chord reaches
            // the scene at once.
            keys.setBinding(AgrAction.DIALOG_ABOUT, f2);
            return null;
        });
        // Built on the test thread and fired on the FX thread by inDialog's opener.
        KeyEvent press = new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.F2, false, false, false, false);
        // true comes back only when the About window appeared and was closed; otherwise inDialog
        // throws.
        assertTrue(inDialog(() -> shell.getCodeArea().fireEvent(press), "About AGR", () -> true));
        // Clear Log held F1 ("Move it"); Reset to Defaults gives it back to Documentation in one change.
        fx(() -> {
            keys.setBinding(AgrAction.DIALOG_HELP, null);
            keys.setBinding(AgrAction.OUTPUT_CLEAR, new KeyCodeCombination(KeyCode.F1));
            keys.reset();
            return null;
        });
        // After reset, DIALOG_HELP's default combo is registered in the scene again.
        assertTrue(scene.getAccelerators().containsKey(keys.combo(AgrAction.DIALOG_HELP)));
    }

    /**
     * Shares order 18 with the previous test, so the annotations don't fix which of the two runs
     * first.
     */
    @Test
    @Order(18)
    void aboutShowsTheVersion() throws Exception {
        // Collects every label's text in the About dialog.
        List<String> lines = inDialog("About", "About AGR", () -> texts(dialog("About AGR").getScene().getRoot()));
        assertTrue(lines.contains("Zenvenex version: " + Main.version), lines.toString());
    }

    @Test
    @Order(19)
    void exitPersistsTheWorkspaceAndEnds() throws Exception {
        // Separate directories, so the child neither reads nor overwrites this class's workspace.
        AgrPaths child = new AgrPaths(tmp.resolve("home2/.agr"), tmp.resolve("ws2/.agr"));
        // Starts java from the same JDK with this JVM's class path and runs this class's main with
        // home and workspace as arguments, writing stdout and stderr together to child.txt.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "--enable-native-access=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"),
                AgrAppTest.class.getName(), child.home().toString(), child.workspace().toString())
                .redirectErrorStream(true).redirectOutput(tmp.resolve("child.txt").toFile()).start();
        // Up to 60 s; the child's output is the failure message.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS), Files.readString(tmp.resolve("child.txt")));
        // 0 is expected, while main exits with 3 when startup fails.
        assertEquals(0, p.exitValue(), Files.readString(tmp.resolve("child.txt")));
        assertEquals("kept = 1;", Files.readString(child.bufferFile()));
        // Exit also saves the workspace config, where the parent expects the theme Zenvenex.
        assertTrue(Files.readString(child.workspaceConfigFile()).contains("theme: Zenvenex"));
    }

    /** The child of exitPersistsTheWorkspaceAndEnds: AGR on the given paths, left by File > Exit. */
    public static void main(String[] args) {
        // The runnable already runs on the FX thread, so start and field are called directly;
        // going through fx here would block that thread.
        Platform.startup(() -> {
            try {
                app = start(new AgrPaths(Path.of(args[0]), Path.of(args[1])));
                shell = field("shell");
                scene = field("scene");
                shell.setBufferText("kept = 1;");
                // The parent expects this to persist the buffer and end the process with exit code
                // 0.
                menuItem("Exit").fire();
            } catch (Exception e) {
                e.printStackTrace();
                // A nonzero code tells the parent that startup failed, and the stack trace is left
                // in child.txt.
                System.exit(3);
            }
        });
    }
}
