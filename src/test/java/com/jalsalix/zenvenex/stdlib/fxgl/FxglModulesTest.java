/*
 * Runs the fxgl script modules end to end. FXGL games, the spike and the session reboot each run
 * in a separate JVM through child(), which polls the merged output file until a marker appears or
 * the process ends, and then kills the process. script() runs Main on a test resource and filters
 * out log lines, so each test compares only what the script printed. The last three tests use an
 * in-process engine to check the Java bridge: constructor choice by argument count, a dialogue
 * function handler backed by a script fn, and a sub-scene's content root.
 */
package com.jalsalix.zenvenex.stdlib.fxgl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.almasb.fxgl.core.collection.PropertyMap;
import com.almasb.fxgl.cutscene.dialogue.DialogueScriptRunner;
import com.almasb.fxgl.cutscene.dialogue.FunctionCallHandler;
import com.jalsalix.agr.session.Session;
import com.jalsalix.zenvenex.ZenvenexLang;
import com.jalsalix.zenvenex.stdlib.ZenvenexJavaObject;
import com.zenvenex.Engine;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The fxgl modules as scripts use them. FXGL starts once per JVM (and
 * standalone takes the toolkit), so each game runs in a child JVM under the test's display.
 */
class FxglModulesTest {

    /**
     * Runs a main class in a child JVM and returns its output; stops it once Until shows up
     * (null: waits for it to end).
     */
    private static String child(Path dir, String until, String... mainAndArgs) throws Exception {
        Path out = dir.resolve("out.txt");
        // The java binary is taken from java.home, so the child runs on the same JDK as the test
        // rather than whatever is on PATH.
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "--enable-native-access=ALL-UNNAMED", "-cp", System.getProperty("java.class.path")));
        cmd.addAll(List.of(mainAndArgs));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out.toFile()).start();
        // The deadline is 90 seconds in nanoseconds; System.nanoTime is monotonic, so a wall-clock
        // change cannot shorten or stretch it.
        long end = System.nanoTime() + 90_000_000_000L;
        // The file is reread every 200 ms while the process lives, the deadline is not past and
        // the marker is still missing; with until null, only exit or the deadline ends the loop.
        while (p.isAlive() && System.nanoTime() < end && (until == null || !Files.readString(out).contains(until))) {
            Thread.sleep(200);
        }
        // The process is killed even if it has already exited, and waitFor makes sure it is gone
        // before the output is read.
        p.destroyForcibly().waitFor();
        return Files.readString(out);
    }

    /** Script output lines, without the FXGL and JavaFX log lines. */
    private static List<String> script(Path dir, String name) throws Exception {
        // The filter drops lines that start with two digits and a colon, indented "at" stack
        // frames, lines that start with a word, a number, a comma and a four-digit number, WARNING
        // lines, and empty lines.
        return child(dir, null, "com.jalsalix.zenvenex.Main", "src/test/resources/fxgl/" + name).lines()
            .filter(l -> !l.matches("^(\\d\\d:|\\s+at |\\S+ \\d+, \\d{4} |WARNING: ).*|^$")).toList();
    }

    @Test
    void phase0SpikePassesEveryStep(@TempDir Path dir) throws Exception {
        // The spike is stopped once its last expected pass line appears, and only the PASS and
        // FAIL lines are kept.
        List<String> steps = child(dir, "[PASS] session 2 drive", "com.jalsalix.agr.Phase0Spike").lines()
            .filter(l -> l.startsWith("[PASS]") || l.startsWith("[FAIL]")).toList();
        // Exactly six steps are required and every one must pass; the joined lines serve as the
        // failure message.
        assertEquals(6, steps.size(), String.join("\n", steps));
        assertTrue(steps.stream().allMatch(l -> l.startsWith("[PASS]")), String.join("\n", steps));
    }

    @Test
    void sessionBootStringsEmbedAndShutDown(@TempDir Path dir) throws Exception {
        assertTrue(child(dir, null, FxglModulesTest.class.getName()).contains("session ok object <fxglApp> again"));
    }

    /** Child of sessionBootStringsEmbedAndShutDown: AGR's session boots, shuts down and boots again. */
    public static void main(String[] args) {
        // Platform.startup starts the toolkit and runs the body on the FX thread; System.exit is
        // needed because the toolkit would keep the JVM alive. It also runs after a caught
        // exception, whose trace then stands in the output instead of the expected line.
        Platform.startup(() -> {
            try {
                Session s = new Session(false);
                s.startFxgl();
                // The game's text is read before shutdownFxgl, while the first session is still
                // running.
                String game = s.evaluate("game;").getText();
                s.shutdownFxgl();
                Session again = new Session(false);
                // "ok" means the second startFxgl returned a different pane from the first
                // session's, and " again" is added only when the second session reports FXGL
                // ready.
                System.out.println("session " + (again.startFxgl() != s.getFxglPane() ? "ok " : "same pane ") + game
                    + (again.isFxglReady() ? " again" : ""));
                again.shutdownFxgl();
            } catch (Exception e) {
                e.printStackTrace();
            }
            System.exit(0);
        });
    }

    @Test
    void standaloneGameRunsItsHooksAndMovesTheSpawnedEntity(@TempDir Path dir) throws Exception {
        // The hooks print in order settings, input, game, ui; then the spawned entity has moved,
        // launch has returned, and a later fx.fxApp call is refused because the standalone game
        // ended JavaFX in that process.
        assertEquals(List.of("settings", "input", "game Zen game 100.0", "ui", "moved true true", "after launch",
            "fx.fxApp(): JavaFX ended with the FXGL standalone game in this process. Use embeddedLaunch instead."),
            script(dir, "game.auss"));
    }

    @Test
    void embeddedLaunchAndWaitEndsOnExitTwice(@TempDir Path dir) throws Exception {
        // The wait script launches embedded twice and prints 10 after each exit.
        assertEquals(List.of("first 10", "second 10"), script(dir, "wait.auss"));
    }

    @Test
    void collisionHandlerSeesTheUserActionMoveThePlayer(@TempDir Path dir) throws Exception {
        assertEquals(List.of("hits 2"), script(dir, "collide.auss"));
    }

    @Test
    void bridgeInjectsTheEnvironmentAndRejectsArgumentsThatDoNotFit() throws Exception {
        Engine eng = new ZenvenexLang().setupEngine();
        eng.setScriptMode(true);
        // State(true, false) matches a constructor, while State(1, 2) matches none, so its error
        // text is caught into t; the last expression joins isSubState, the IntegerComponent's
        // value and that text.
        String r = eng.evalLine("include fxgl;\n"
            + "s = new State(true, false);\n"
            + "try { new State(1, 2); } catch (e) { t = e.getText(); }\n"
            + "s.obj.invoke(\"isSubState\") + \" \" + new IntegerComponent(5).obj.invoke(\"getValue\") + \" \" + t;\n", 1)
            .getValueString();
        assertEquals("true 5 fxgl.bridge(): no constructor of ZenvenexState takes these 2 argument(s).", r);
    }

    @Test
    void dialogueBranchTakesTheBooleanAScriptFunctionReturns() throws Exception {
        Engine eng = new ZenvenexLang().setupEngine();
        eng.setScriptMode(true);
        // The script fn returns 3 for "gold" and otherwise whether exactly one argument came;
        // unwrap yields the Java FunctionCallHandler behind the script object.
        FunctionCallHandler h = (FunctionCallHandler) ZenvenexJavaObject.unwrap(eng.evalLine("include fxgl;\n"
            + "new FunctionCallHandler().onHandle(fn (name, args) { if (name == \"gold\") { return 3; } return args.size() == 1; });\n", 1));
        DialogueScriptRunner runner = new DialogueScriptRunner(new PropertyMap(), new PropertyMap(), h);
        // The handler is expected to receive hasKey with the single argument door, so the fn
        // returns true.
        assertTrue(runner.callBooleanFunction("hasKey door"));
        assertEquals(3, runner.callFunction("gold"));
    }

    @Test
    void subSceneHoldsTheNodesAddedToItsContentRoot() throws Exception {
        Engine eng = new ZenvenexLang().setupEngine();
        eng.setScriptMode(true);
        // One Text node is added to the content root's children, so size() gives 1.
        assertEquals("1", eng.evalLine("include fxgl;\nkids = new fxglSubScene().obj.invoke(\"getContentRoot\").invoke(\"getChildren\");\n"
            + "kids.invoke(\"add\", aji.newObj(\"javafx.scene.text.Text\", \"n\"));\nkids.invoke(\"size\");\n", 1).getValueString());
    }
}
