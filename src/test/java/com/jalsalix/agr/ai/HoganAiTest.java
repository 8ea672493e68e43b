/*
 * Tests the assistant helpers: splitting think-tagged text from visible text across streamed
 * pieces, reading the router's one-word reply, taking the first fenced code block, classifying a
 * request's destination and a program's flavour, and letting only a sandbox-passed LoopResult run.
 * The two model tests build a tiny GGUF file with a Python script and drive LoopChatModel and
 * ChatModel through the native llama.cpp libraries. They are skipped when that platform's library
 * directory is absent, and each closes its model in a finally block.
 */
package com.jalsalix.agr.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.jalsalix.agr.ai.HoganPrompts.Destination;
import com.jalsalix.agr.ai.HoganPrompts.Flavour;
import com.jalsalix.agr.ai.HoganPrompts.Intent;
import com.jalsalix.agr.sandbox.SandboxResult;

import java.lang.foreign.MemorySegment;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HoganAiTest {

    @Test
    void thinkTagsSplitAcrossPiecesAreHeldAndDropped() {
        ThinkSplitter s = new ThinkSplitter();
        StringBuilder thinking = new StringBuilder();
        StringBuilder visible = new StringBuilder();
        // The tags are cut at awkward places: "<th" plus "ink>" opens the think block, so "plan"
        // and " more" go to thinking; "</thi" plus "nk>" closes it; then "answer " is visible, and
        // the lone "<" waits until "b>" shows it is not a think tag.
        for (String piece : new String[]{"Hi <th", "ink>plan", " more</thi", "nk>answer <", "b> <t"}) {
            s.accept(piece, thinking::append, visible::append);
        }
        // "<t" could still become "<think>", so it waits for the end of the reply.
        assertEquals("Hi answer <b> ", visible.toString());
        // flush ends the reply, so the held "<t" comes out as visible text and nothing more
        // reaches thinking.
        s.flush(thinking::append, visible::append);
        assertEquals("plan more", thinking.toString());
        assertEquals("Hi answer <b> <t", visible.toString());
    }

    @Test
    void routeIsTheFirstWordOfTheReply() {
        // Only the first word counts, and case, a leading space, bold markers and a trailing
        // period are ignored; a route word later in the sentence, or an empty reply, gives no
        // route.
        assertEquals(Optional.of(Intent.WRITE), HoganPrompts.parseRoute("WRITE"));
        assertEquals(Optional.of(Intent.SEARCH), HoganPrompts.parseRoute(" **Search**."));
        assertEquals(Optional.of(Intent.ANSWER), HoganPrompts.parseRoute("answer\nbecause"));
        assertEquals(Optional.empty(), HoganPrompts.parseRoute("I would WRITE"));
        assertEquals(Optional.empty(), HoganPrompts.parseRoute(""));
    }

    @Test
    void firstCodeBlockTakesTheFirstFencedBody() {
        // The language tag after the opening fence is dropped and the body stops before the
        // closing fence, so the second block is never reached.
        String reply = "Here:\n```zenvenex\nx = 1;\nprintln(x);\n```\nand\n```\ny = 2;\n```";
        assertEquals(Optional.of("x = 1;\nprintln(x);"), HoganPrompts.firstCodeBlock(reply));
        // An unclosed fence still yields its body, while a body of only whitespace counts as no
        // code.
        assertEquals(Optional.of("z = 3;"), HoganPrompts.firstCodeBlock("```\nz = 3;"));
        assertEquals(Optional.empty(), HoganPrompts.firstCodeBlock("No code, just words."));
        assertEquals(Optional.empty(), HoganPrompts.firstCodeBlock("```\n  \n```"));
    }

    @Test
    void destinationComesFromPlainWords() {
        assertEquals(Destination.ENGINE, HoganPrompts.destinationOf("Run a loop that prints 1 to 5"));
        assertEquals(Destination.ENGINE, HoganPrompts.destinationOf("make a clock in the engine"));
        assertEquals(Destination.CODE_WINDOW, HoganPrompts.destinationOf("put a counter in the code window"));
        // A named place wins over the verb.
        assertEquals(Destination.CODE_WINDOW, HoganPrompts.destinationOf("open it in the editor and run it"));
        // A description containing "runs" and a how-to question both stay in CHAT.
        assertEquals(Destination.CHAT, HoganPrompts.destinationOf("a program that runs forever"));
        assertEquals(Destination.CHAT, HoganPrompts.destinationOf("how do I write a loop?"));
    }

    @Test
    void fxglFlavourNeedsAnIncludeOrACall() {
        // An include of fxgl or of one of its members, or a call on fxgl, marks FXGL; fxgl inside
        // a longer name or inside a line comment does not.
        assertEquals(Flavour.FXGL, HoganPrompts.flavourOfProgram("include fxgl;\nx = 1;"));
        assertEquals(Flavour.FXGL, HoganPrompts.flavourOfProgram("include fxgl.GameScene;"));
        assertEquals(Flavour.FXGL, HoganPrompts.flavourOfProgram("s = fxgl.getGameScene();"));
        assertEquals(Flavour.PLAIN, HoganPrompts.flavourOfProgram("myfxgl.x = 1; // no fxgl here"));
    }

    @Test
    void onlyAPassedProgramMayRunAndTextsAreNeverNull() {
        // Only a result built from a passed sandbox run may execute. A DENIED failure is FAILED,
        // names SECURITY_DENIED in its check message and reads its error text as empty. An
        // unverified FXGL program may not run, and an error result has an empty program.
        LoopResult passed = LoopResult.from(SandboxResult.ok("", 3), "x = 1;", "", Flavour.PLAIN, Destination.ENGINE, 10);
        assertTrue(passed.mayExecute());
        LoopResult failed = LoopResult.from(SandboxResult.failed(SandboxResult.Stage.DENIED, null, "", 3),
                "x = 1;", "", Flavour.PLAIN, Destination.ENGINE, 10);
        assertEquals(LoopResult.Outcome.FAILED, failed.getOutcome());
        assertFalse(failed.mayExecute());
        assertEquals("", failed.getErrorText());
        assertTrue(failed.getCheckMessage().contains("SECURITY_DENIED"));
        LoopResult unverified = LoopResult.unverified("include fxgl;", "", Flavour.FXGL, Destination.ENGINE, null, "FXGL", 10);
        assertFalse(unverified.mayExecute());
        assertEquals("", LoopResult.error("boom", 1).getProgram());
    }

    @Test
    void tinyModelAnswersThroughLoopChatModel(@TempDir Path dir) throws Exception {
        Path libs = Path.of("native", "llama", LlamaNative.platformDirectory());
        assumeTrue(Files.isDirectory(libs), "llama.cpp libraries not installed (bash native/install-llama.sh)");
        Path gguf = dir.resolve("tiny.gguf");
        // The Python script writes a tiny GGUF model into the temp directory; a non-zero exit
        // fails the test before the model is loaded.
        Process p = new ProcessBuilder("python3", "stubs/gguf/make_tiny_gguf.py", gguf.toString()).inheritIO().start();
        assertEquals(0, p.waitFor());

        LoopChatModel model = new LoopChatModel(gguf, libs.toString());
        try {
            CompletableFuture<Double> ready = new CompletableFuture<>();
            // warmUp reports through callbacks, so they are bridged into a future; a failure
            // completes it exceptionally, and get then throws instead of waiting out the 120
            // seconds.
            model.warmUp(ready::complete, failure -> ready.completeExceptionally(new IllegalStateException(failure)));
            assertTrue(ready.get(120, TimeUnit.SECONDS) >= 0);
            StringBuilder streamed = new StringBuilder();
            // The pieces streamed to the sink must join into exactly the returned reply.
            String reply = model.askBlocking("Be brief.", "Say hello.", 24, streamed::append);
            assertFalse(reply.isEmpty());
            assertEquals(reply, streamed.toString());
        } finally {
            model.close();
        }
    }

    @Test
    void chatModelDecodesTheTemplatesClosingMarkupAfterAReply(@TempDir Path dir) throws Exception {
        Path libs = Path.of("native", "llama", LlamaNative.platformDirectory());
        assumeTrue(Files.isDirectory(libs), "llama.cpp libraries not installed (bash native/install-llama.sh)");
        Path gguf = dir.resolve("tiny.gguf");
        assertEquals(0, new ProcessBuilder("python3", "stubs/gguf/make_tiny_gguf.py", gguf.toString()).inheritIO().start().waitFor());

        ChatModel model = new ChatModel(gguf, libs.toString(), null);
        try {
            // The reply is stopped at its first piece, whose token is decoded after the sink hears
            // it (on the model's thread, where the cached positions can be read).
            int[] atFirstPiece = {-1};
            // The one-element array lets the anonymous sink record a value it could not assign to
            // a local. failed completes atDone exceptionally, so the wait below throws instead of
            // timing out.
            CompletableFuture<Integer> atDone = new CompletableFuture<>();
            model.send("Say hello.", new ChatModel.TokenSink() {
                public void token(String piece) {
                    if (atFirstPiece[0] < 0) {
                        atFirstPiece[0] = cached(model);
                        model.cancelReply();
                    }
                }
                public void thinking(String piece) {
                }
                public void done() {
                    atDone.complete(cached(model));
                }
                public void failed(String message) {
                    atDone.completeExceptionally(new IllegalStateException(message));
                }
            });
            // Blocks up to 120 seconds for done or failed; if the first piece saw 20 cached
            // positions, done must see 23.
            int done = atDone.get(120, TimeUnit.SECONDS);
            // That token, then the ChatML turn's closing "<|im_end|>" and "\n".
            assertEquals(atFirstPiece[0] + 1 + 2, done);
        } finally {
            model.close();
        }
    }

    /** The positions cached in a chat model's context; read on its thread. */
    private static int cached(ChatModel model) {
        // Reads the private llama and context fields by reflection, so renaming either field makes
        // this helper throw IllegalStateException.
        try {
            Field llama = ChatModel.class.getDeclaredField("llama");
            Field context = ChatModel.class.getDeclaredField("context");
            llama.setAccessible(true);
            context.setAccessible(true);
            LlamaNative l = (LlamaNative) llama.get(model);
            // Adds one to the highest position held for sequence 0 to turn it into a count: a
            // highest position of 41 gives 42.
            return l.sequenceMaxPosition(l.memoryOf((MemorySegment) context.get(model)), 0) + 1;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
