/*
 * Checks the agr and theme script modules against JavaFX panes and contexts bound to single
 * engines. Each engine draws only into its own pane, an unbound engine or context yields a script
 * exception, and the sandbox preamble makes agr available in headless runs. engine() builds every
 * headless engine the same way, with the agr module directory on its include path and script mode
 * on.
 */
package com.jalsalix.agr.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalsalix.agr.sandbox.Sandbox;
import com.jalsalix.agr.sandbox.SandboxRequest;
import com.jalsalix.agr.sandbox.SandboxResult;
import com.jalsalix.zenvenex.ZenvenexLang;
import com.zenvenex.Engine;
import com.zenvenex.types.ZenvenexException;
import com.zenvenex.types.ZenvenexType;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.scene.layout.Pane;
import javafx.scene.shape.Rectangle;

import org.junit.jupiter.api.Test;

/** agr.getPane() in headless engines on worker threads, as the sandbox runs them. */
class AgrBridgeTest {

    static Engine engine() throws Exception {
        Engine eng = new ZenvenexLang().setupEngine();
        eng.addIncludePath("src/com/jalsalix/agr/aus");
        eng.setScriptMode(true);
        return eng;
    }

    @Test
    void eachEngineAddsToItsOwnDetachedPane() throws Exception {
        // Runs on a pool thread, not the JavaFX thread, with panes that are in no scene; checked
        // exceptions are wrapped so that done.get rethrows them and fails the test.
        CompletableFuture<Void> done = CompletableFuture.runAsync(() -> {
            try {
                Engine one = engine();
                Engine two = engine();
                Pane a = new Pane();
                Pane b = new Pane();
                AgrBridge.bindDrawPane(one, a);
                AgrBridge.bindDrawPane(two, b);
                String add = "include agr;\nagr.getPane().add(aji.newObj(\"javafx.scene.shape.Rectangle\", 3.0, 4.0));\n";
                one.evalLine(add, 1);
                // obj.invoke calls setId on the pane itself, so b's own id becomes "two".
                two.evalLine(add + "agr.getPane().obj.invoke(\"setId\", \"two\");\n", 1);
                assertEquals(3.0, ((Rectangle) a.getChildren().get(0)).getWidth());
                assertEquals(1, b.getChildren().size());
                assertEquals("two", b.getId());
                // Not a node: a script exception, nothing added.
                ZenvenexType r = one.evalLine("agr.getPane().add(5);", 10);
                // Script errors come back from evalLine as an exception value, not as a thrown
                // Java exception.
                assertTrue(r.isEx() && ((ZenvenexException) r).getText().contains("JavaFX Node"), r.getValueString());
                assertEquals(1, a.getChildren().size());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        done.get(30, TimeUnit.SECONDS);
    }

    @Test
    void unboundEngineGetsAScriptError() throws Exception {
        ZenvenexType r = engine().evalLine("include agr;\nagr.getPane();", 1);
        assertTrue(r.isEx() && ((ZenvenexException) r).getText().contains("no draw pane"), r.getValueString());
    }

    @Test
    void sandboxPreambleLoadsAgrHeadless() {
        // The script uses agr without an include, so the preamble must supply it; printing the
        // pane shows its AgrPane text.
        SandboxResult r = new Sandbox().run(new SandboxRequest("println(agr.getPane());",
                null, null, 15_000, SandboxRequest.Mode.HEADLESS));
        assertTrue(r.isOk(), r.getFlattenedErrorText());
        assertTrue(r.getConsoleOutput().contains("AgrPane"), r.getConsoleOutput());
    }

    @Test
    void themeModuleReachesTheBoundContext() throws Exception {
        Engine eng = engine();
        Pane layer = new Pane();
        ThemeContext ctx = new ThemeContext(layer, null);
        ThemeBridge.bindContext(eng, ctx);
        eng.evalLine("include theme;\ntheme.onGraphicsReady(fn () { theme.getDecorationLayer().obj.invoke(\"setId\", \"ready \" + theme.getThemeDir()); });", 1);
        // The callback registered by onGraphicsReady is called by hand with its own environment
        // and an empty argument list. The id "ready null" shows that it reached the decoration
        // layer and that the theme dir concatenated as null.
        ctx.getGraphicsReadyCallback().call(ctx.getGraphicsReadyCallback().getEnv(), new com.zenvenex.types.ZenvenexList());
        assertEquals("ready null", layer.getId());
        // After ThemeHooks.clear the context no longer holds the callback. Once the engine is
        // unbound, theme calls fail while the context keeps its layer.
        ThemeHooks.clear();
        assertEquals(null, ctx.getGraphicsReadyCallback());
        ThemeBridge.bindContext(eng, null);
        ZenvenexType r = eng.evalLine("theme.getThemeDir();", 5);
        assertTrue(r.isEx(), r.getValueString());
        assertSame(layer, ctx.getDecorationLayer());
    }
}
