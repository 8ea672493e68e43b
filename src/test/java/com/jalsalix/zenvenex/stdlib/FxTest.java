/*
 * Tests the script fx module in three setups: a child JVM running Main with DISPLAY removed,
 * engines in this JVM that open a window and drive it, and a child JVM with a display that calls
 * fx.shutdown. The in-process tests build an engine from the shared WINDOW script and start
 * app.show() on a worker thread through show(). They then find the stage by its title with
 * showing() and read or click its nodes through onFx, so every scene access runs on the JavaFX
 * application thread. The future from show() completes only when show() returns, and its
 * "returned" value is checked after the window closes.
 */
package com.jalsalix.zenvenex.stdlib;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalsalix.zenvenex.Main;
import com.jalsalix.zenvenex.ZenvenexLang;
import com.jalsalix.zenvenex.stdlib.fxgl.ZenvenexFxglApp;
import com.zenvenex.Engine;
import com.zenvenex.Environment;
import com.zenvenex.ast.zenvenexException;
import com.zenvenex.types.ZenvenexCallback;
import com.zenvenex.types.ZenvenexList;
import com.zenvenex.types.ZenvenexType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListView;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The fx module loads with no display, fx.fxApp opens a framed window whose
 * show() lasts until its close button or fx.shutdown(), and a program using it ends.
 */
class FxTest {

    /**
     * A format string whose single %s is the window title, so each test can find its own stage by
     * title; it creates a 320 by 200 app, wraps a Label and a Button in FxObj holders through
     * their obj field, and adds both with chained add calls.
     */
    private static final String WINDOW = "include fx;\napp = fx.fxApp(\"%s\", 320, 200);\n"
        + "l = new FxObj();\nl.obj = aji.newObj(\"javafx.scene.control.Label\", \"Hello\");\n"
        + "b = new FxObj();\nb.obj = aji.newObj(\"javafx.scene.control.Button\", \"Press\");\napp.add(l).add(b);\n";

    private static Engine engine(String src) throws Exception {
        Engine eng = new ZenvenexLang().setupEngine();
        eng.setScriptMode(true);
        eng.evalLine(src, 1);
        return eng;
    }

    /** Runs show() on a worker thread; the future completes when show() returns. */
    private static CompletableFuture<String> show(Engine eng) {
        // show() blocks until the window closes, so it runs on the common pool; a script exception
        // becomes its string, so the future still completes and a failing assertion prints the
        // error instead of hanging.
        return CompletableFuture.supplyAsync(() -> {
            try {
                // The string literal is the last expression, so the future holds "returned" only
                // when app.show() itself came back without an exception.
                return eng.evalLine("app.show();\n\"returned\";", 50).getValueString();
            } catch (zenvenexException e) {
                return e.toString();
            }
        });
    }

    /**
     * Platform.runLater needs the JavaFX toolkit to be running already. An exception from c comes
     * back out of get as an ExecutionException, and a stall shows up as a TimeoutException after
     * 10 seconds.
     */
    private static <T> T onFx(Callable<T> c) throws Exception {
        FutureTask<T> t = new FutureTask<>(c);
        Platform.runLater(t);
        return t.get(10, SECONDS);
    }

    /**
     * The stage appears asynchronously after show() starts on another thread. The window list is
     * therefore read on the FX thread up to 100 times with 100 ms pauses, roughly 10 seconds
     * before the AssertionError.
     */
    private static Stage showing(String title) throws Exception {
        for (int i = 0; i < 100; i++) {
            Stage s = onFx(() -> (Stage) Window.getWindows().stream()
                .filter(w -> w instanceof Stage && title.equals(((Stage) w).getTitle()) && w.isShowing()).findFirst().orElse(null));
            if (s != null) return s;
            Thread.sleep(100);
        }
        throw new AssertionError("no window " + title);
    }

    /** The non-empty texts of the labeled nodes matching sel. */
    private static String texts(Scene sc, String sel) {
        // Nodes are selected by CSS class and each match is cast to Labeled; empty texts are
        // dropped, and List.toString gives the "[a, b]" form that the test compares.
        return sc.getRoot().lookupAll(sel).stream().map(n -> ((Labeled) n).getText()).filter(t -> !t.isEmpty()).toList().toString();
    }

    /** Runs a script through Main in a child JVM; returns the exit code and the output. */
    private static String child(Path dir, String src, boolean display) throws Exception {
        Path f = Files.writeString(dir.resolve("s.auss"), src), out = dir.resolve("out.txt");
        // Uses the current process's java executable when it is known and "java" otherwise, with
        // this JVM's class path so Main and the fx module resolve; stderr is merged into out.txt.
        ProcessBuilder pb = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"),
            "--enable-native-access=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"), Main.class.getName(), f.toString())
            .redirectErrorStream(true).redirectOutput(out.toFile());
        // Only the child's environment loses DISPLAY, which makes the child headless without
        // changing this JVM.
        if (!display) pb.environment().remove("DISPLAY");
        Process p = pb.start();
        // A script still running after 60 seconds means JavaFX kept the child JVM alive, so it is
        // killed and reported.
        if (!p.waitFor(60, SECONDS)) {
            p.destroyForcibly();
            throw new AssertionError("the script did not end");
        }
        // The result is the exit code, a space, then the output, for example "0 held" plus a
        // newline, which is why the tests check startsWith("0 ").
        return p.exitValue() + " " + Files.readString(out);
    }

    @Test
    void includeLoadsWithoutDisplayAndFxObjHoldsANode(@TempDir Path dir) throws Exception {
        String r = child(dir, "include fx;\nn = new FxObj();\nn.obj = aji.newObj(\"javafx.scene.text.Text\", \"held\");\n"
            + "println(n.obj.invoke(\"getText\"));\n", false);
        assertTrue(r.startsWith("0 ") && r.contains("held"), r);
    }

    @Test
    void windowShowsWithTitleBarUntilItsCloseButton() throws Exception {
        Engine eng = engine(String.format(WINDOW, "fx test window") + "v = aji.newObj(\"javafx.scene.layout.VBox\");\n"
            + "v.invoke(\"getChildren\").invoke(\"add\", aji.newObj(\"javafx.scene.control.Label\", \"Boxed\"));\n"
            + "lv = aji.newObj(\"javafx.scene.control.ListView\");\nlv.invoke(\"setItems\", [\"Item\"]);\napp.add(v).add(lv);\n");
        // Evaluating include fx while setting up the engine has already instantiated
        // FxApplication.
        assertTrue(FxApplication.isInstantiated());
        // With the fx application already up in this JVM, launching the FXGL app must be refused
        // with a message that names fx.fxApp.
        zenvenexException refused = assertThrows(zenvenexException.class, () -> new ZenvenexFxglApp().launch((Environment) null, null));
        assertTrue(refused.getMessage().contains("fx.fxApp"), refused.getMessage());
        CompletableFuture<String> shown = show(eng);
        Stage stage = showing("fx test window");
        Scene sc = stage.getScene();
        // The title label's direct parent is the title bar node, so the window draws its own title
        // bar.
        assertTrue(onFx(() -> sc.lookup(".fx-titlebar-title").getParent() == sc.lookup(".fx-titlebar")));
        // Labels come in scene order: the title text, Hello, then Boxed inside the VBox, followed
        // by the Press button and the ListView items built from the one-element script list.
        assertEquals("[fx test window, Hello, Boxed] [Press] [Item]",
            onFx(() -> texts(sc, ".label") + " " + texts(sc, ".button") + " " + ((ListView<?>) sc.lookup(".list-view")).getItems()));
        // Firing and then checking inside the same FX task shows that maximizing takes effect
        // synchronously.
        assertTrue(onFx(() -> {
            ((Button) sc.lookup("#fx-titlebar-maximize")).fire();
            return stage.isMaximized();
        }));
        // show() is still blocked while the window is open.
        assertFalse(shown.isDone());
        onFx(() -> {
            ((Button) sc.lookup("#fx-titlebar-close")).fire();
            return null;
        });
        assertEquals("returned", shown.get(10, SECONDS));
        assertFalse(stage.isShowing());
    }

    @Test
    void shutdownFromACallbackEndsShow() throws Exception {
        Engine eng = engine(String.format(WINDOW, "fx shutdown window") + "stop = fn () { fx.shutdown(); return \"stopped\"; };\n");
        ZenvenexCallback stop = (ZenvenexCallback) eng.evalLine("stop;", 40);
        CompletableFuture<String> shown = show(eng);
        Stage stage = showing("fx shutdown window");
        // A Java event handler calls script callbacks on the JavaFX thread, as this does.
        ZenvenexType r = onFx(() -> stop.call(null, new ZenvenexList()));
        // The callback returns its value normally, even though the shutdown it triggers ends
        // show() on the worker thread.
        assertEquals("stopped", r.getValueString());
        assertEquals("returned", shown.get(10, SECONDS));
        assertFalse(stage.isShowing());
    }

    @Test
    void programEndsAfterFxShutdown(@TempDir Path dir) throws Exception {
        // A display is kept here; exit code 0 together with "ended" shows that the script went on
        // after fx.shutdown and that the JVM then exited.
        String r = child(dir, String.format(WINDOW, "child") + "fx.shutdown();\nprintln(\"ended\");\n", true);
        assertTrue(r.startsWith("0 ") && r.contains("ended"), r);
    }
}
