/*
 * Runs the AGR app end to end with a tiny model that a Python script in stubs/gguf builds, served
 * from a loopback HttpServer whose one-entry registry gives ModelRegistry the model's size and
 * SHA-256. The tests run in @Order and share static state: the first downloads the model into
 * home, the second chats with it and leaves one .state file in chat-cache, the third swaps in
 * scripted HoganLoop turns through reflection, and the fifth restarts the app on the same home and
 * checks that file is untouched. UI reads and writes go through AgrAppTest.fx or
 * Platform.runLater, and waits go through until.
 */
package com.jalsalix.agr.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.jalsalix.agr.ai.HoganLoop;
import com.jalsalix.agr.ai.LlamaNative;
import com.jalsalix.agr.ai.LoopResult;
import com.jalsalix.agr.model.ModelRegistry;
import com.jalsalix.agr.sandbox.Sandbox;
import com.jalsalix.agr.store.AgrPaths;
import com.jalsalix.agr.store.Config;
import com.jalsalix.agr.ui.help.DocSearchIndex;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Hogan's jobs in AGR with the tiny generated model (stubs/gguf): the model downloaded through the
 * Hogan Configuration dialog from a loopback server, a streamed chat reply, loop requests through
 * routing and the sandbox, and the warm cache reused by a second start.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HoganChatTest {

    /**
     * Static, so every test shares it: it holds the generated model, the registry file, home and
     * both workspaces.
     */
    @TempDir
    static Path tmp;
    /**
     * Serves the model bytes at /tiny.gguf on a free port until stop.
     */
    static HttpServer server;
    /**
     * The reference bytes a download must reproduce exactly, and the source of the registry's size
     * and hash.
     */
    static byte[] model;
    /**
     * AGR home under tmp, and later tests read config.yaml, models/ and chat-cache/ from it.
     */
    static Path home;
    /**
     * Reassigned by secondStartReusesTheWarmCache, so helpers called after it act on the second
     * instance.
     */
    static AgrApp app;
    static Shell shell;

    @BeforeAll
    static void launch() throws Exception {
        // The whole class is skipped, not failed, when resolveLibraryDir(null) finds no library
        // directory.
        assumeTrue(LlamaNative.resolveLibraryDir(null) != null, "llama.cpp libraries not installed (bash native/install-llama.sh)");
        Path gguf = tmp.resolve("tiny.gguf");
        // The script must exit with 0, and inheritIO sends its output to the test console.
        assertEquals(0, new ProcessBuilder("python3", "stubs/gguf/make_tiny_gguf.py", gguf.toString()).inheritIO().start().waitFor());
        model = Files.readAllBytes(gguf);
        // Port 0 lets the OS pick a free port, read back below for the registry URL, and backlog 0
        // takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tiny.gguf", ex -> {
            // The declared length is the whole array, and each request gets the same bytes.
            ex.sendResponseHeaders(200, model.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(model);
            }
        });
        server.start();
        Path registry = tmp.resolve("models.json");
        // The registry's bytes and sha256 match the served file, so a correct download passes its
        // checks, and the name "Tiny model" is saved as models/Tiny-model.gguf.
        Files.writeString(registry, "[{\"name\": \"Tiny model\", \"description\": \"random weights\", \"bytes\": " + model.length
                + ", \"sha256\": \"" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(model))
                + "\", \"url\": \"http://127.0.0.1:" + server.getAddress().getPort() + "/tiny.gguf\"}]");
        // The registry is found through this system property, which stop clears so later test
        // classes see the default.
        System.setProperty(ModelRegistry.PROPERTY, registry.toString());
        try {
            // Platform.startup throws IllegalStateException when the toolkit already runs in this
            // JVM, and that case is tolerated.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyRunning) {
            // Another test started the toolkit.
        }
        // Without this, closing the dialog as the last open window could end the FX toolkit for
        // the rest of the JVM.
        Platform.setImplicitExit(false);
        home = tmp.resolve("home/.agr");
        // The app starts on the FX thread with workspace "ws", and its private shell field is read
        // so the tests can drive the controls.
        app = AgrAppTest.fx(() -> start("ws"));
        shell = AgrAppTest.field(app, "shell");
    }

    @AfterAll
    static void stop() {
        System.clearProperty(ModelRegistry.PROPERTY);
        // server is still null when the assumption skipped launch before it was created.
        if (server != null) server.stop(0);
    }

    @Test
    @Order(1)
    void dialogDownloadsChecksAndUsesTheModel() throws Exception {
        // The registry name "Tiny model" becomes this file under home/models.
        Path file = home.resolve("models/Tiny-model.gguf");
        pressInDialog("Download");
        // The dialog shows a "Turn off" button once the model is downloaded, verified and in use,
        // and until polls for up to a minute.
        until(() -> buttons().contains("Turn off"));
        assertTrue(labels().contains("In use"), labels().toString());
        AgrAppTest.fx(() -> { dialog().close(); return null; });
        // The dialog writes both the model path and the loop switch to config.yaml.
        assertTrue(Files.readString(home.resolve("config.yaml")).contains("hoganModelPath: " + file), Files.readString(home.resolve("config.yaml")));
        assertTrue(Files.readString(home.resolve("config.yaml")).contains("hoganLoopEnabled: true"));

        // Same size, one byte changed: offered again, fetched and checked.
        byte[] damaged = Files.readAllBytes(file);
        // Flips the low bit of byte 1000 so the length stays equal, which needs a model larger
        // than 1000 bytes.
        damaged[1000] ^= 1;
        Files.write(file, damaged);
        // Moves the modification time five seconds past now, so it no longer equals the time the
        // download wrote.
        Files.setLastModifiedTime(file, FileTime.fromMillis(System.currentTimeMillis() + 5000));
        pressInDialog("Re-download");
        until(() -> buttons().contains("Turn off"));
        AgrAppTest.fx(() -> { dialog().close(); return null; });
        // The re-download must restore exactly the served bytes.
        assertArrayEquals(model, Files.readAllBytes(file));
    }

    @Test
    @Order(2)
    void chatQuestionStreamsAReply() throws Exception {
        Config config = AgrAppTest.field(app, "globalConfig");
        // With the loop off, the message goes straight to the chat model set on the next line.
        config.setHoganLoopEnabled(false);
        config.setChatModelPath(home.resolve("models/Tiny-model.gguf").toString());
        AgrAppTest.fx(() -> {
            // Searches every tab pane in the scene for one that holds a "Hogan Chat" tab, and
            // orElseThrow fails the test when there is none.
            TabPane tabs = (TabPane) shell.getChatArea().getScene().getRoot().lookupAll(".tab-pane").stream()
                    .filter(t -> ((TabPane) t).getTabs().stream().anyMatch(x -> x.getText().equals("Hogan Chat"))).findFirst().orElseThrow();
            Tab chat = tabs.getTabs().stream().filter(x -> x.getText().equals("Hogan Chat")).findFirst().orElseThrow();
            tabs.getSelectionModel().select(chat);
            return null;
        });
        // Waits for the ready message before anything is sent.
        until(() -> chat().contains("Hogan is ready"));
        AtomicInteger writes = new AtomicInteger();
        // The listener counts each change of the chat text from now on, so the count covers only
        // the reply to the next message.
        AgrAppTest.fx(() -> { shell.getChatArea().textProperty().addListener((o, a, b) -> writes.incrementAndGet()); return null; });
        send("Hello, who are you?");
        // Starts at the last echo of the question, so the slice holds the question, the "Hogan:"
        // label and the reply.
        String reply = chat().substring(chat().lastIndexOf("Hello, who are you?"));
        // The stripped slice must be longer than the question plus a blank line plus "Hogan:",
        // that is, at least one reply character.
        assertTrue(reply.strip().length() > "Hello, who are you?\n\nHogan:".length(), reply);
        // More than four text changes shows the tokens were appended as they came, not in one
        // write.
        assertTrue(writes.get() > 4, "the reply arrives in pieces: " + writes.get());
        // Exactly one saved state is in chat-cache after the first reply, and the fifth test reads
        // this file.
        assertEquals(1, Files.list(home.resolve("chat-cache")).filter(p -> p.toString().endsWith(".state")).count());
    }

    @Test
    @Order(3)
    void loopRequestIsRoutedAndEndsDeliveredOrExplained() throws Exception {
        Config config = AgrAppTest.field(app, "globalConfig");
        // The same Config object the app holds, so switching the loop on takes effect at once.
        config.setHoganLoopEnabled(true);
        // The tiny model's routing word is gibberish, so the request goes on to the single-turn chat.
        send("Run a loop that prints 1 to 5");
        // Only the acknowledgement is checked, since what the tiny model produces cannot be
        // predicted.
        assertTrue(chat().contains("Working on it"));

        // A scripted model gives each route; the rest is AGR's own loop, sandbox and delivery.
        setLoop(prompt -> prompt.startsWith("Classify") ? "WRITE" : "Here:\n```\nprintln(\"from hogan\");\n```\n");
        send("Run a program that prints a greeting");
        // The code ran in the engine, so its println output shows in the transcript.
        assertTrue(log().contains("from hogan"), log());
        assertTrue(chat().contains("Checked: it parsed and ran headless") && chat().contains("Code executed in the current Engine"), chat());

        setLoop(prompt -> prompt.startsWith("Classify") ? "WRITE" : "```\nb = aji.newObj(\"java.lang.StringBuilder\");\n```");
        send("Put a string builder in the code window");
        // The buffer holds just the fenced line, without the backtick fences.
        assertEquals("b = aji.newObj(\"java.lang.StringBuilder\");", AgrAppTest.fx(() -> shell.getBufferText()));
        String reply = chat().substring(chat().lastIndexOf("Put a string builder"));
        // The delivery note counts the single line written.
        assertTrue(reply.contains("Checked: it parsed and ran headless") && reply.contains("Wrote 1 line, checked in the sandbox"), reply);

        // On the ANSWER route the reply is shown as given, as the last text in the chat.
        setLoop(prompt -> prompt.startsWith("Classify") ? "ANSWER" : "Zenvenex runs on the JVM.");
        send("What is Zenvenex?");
        assertTrue(chat().endsWith("Zenvenex runs on the JVM."), chat());

        // The SEARCH route needs the documentation index, which builds in the background, to be
        // ready first.
        until(() -> ((DocSearchIndex) AgrAppTest.field(app, "loopDocs")).isReady());
        // Every prompt, including the classify prompt, gets SEARCH.
        setLoop(prompt -> "SEARCH");
        send("Hogan guide");
        String text = chat();
        // Finds the guide's link text after the last "Documentation for that:", so links from
        // earlier messages are ignored.
        int at = text.indexOf("The Hogan guide", text.lastIndexOf("Documentation for that:"));
        // Resolves the chat character at that offset to the page it links to.
        String target = AgrAppTest.fx(() -> shell.linkTargetForTest(at));
        assertEquals("agr-hogan-guide.md.html", target);
        // showDocPage is private, so reflection calls it with the link's target.
        Method show = AgrApp.class.getDeclaredMethod("showDocPage", String.class);
        show.setAccessible(true);
        AgrAppTest.fx(() -> show.invoke(app, target));
        // The documentation window loads asynchronously, so this polls until its WebView location
        // ends with the page name.
        until(() -> AgrAppTest.fx(() -> docLocation()).endsWith(target));
    }

    @Test
    @Order(4)
    void sandboxDeniesHomePathAndReportsParseErrorsAndTimeouts() {
        // homePath is refused by the sandbox, the empty assignment does not parse, and the endless
        // loop runs past the limit of 1500 that assertFailed passes to HoganLoop.
        assertFailed("x = sys.homePath();", "SECURITY_DENIED");
        assertFailed("x = ;", "does not parse");
        assertFailed("while (true) { }", "time limit");
    }

    @Test
    @Order(5)
    void secondStartReusesTheWarmCache() throws Exception {
        // The state file written by the second test, whose timestamp is the baseline.
        Path state = Files.list(home.resolve("chat-cache")).filter(p -> p.toString().endsWith(".state")).findFirst().orElseThrow();
        FileTime written = Files.getLastModifiedTime(state);
        // Overwrites config.yaml so the new instance starts with the chat model set and the loop
        // off.
        Files.writeString(home.resolve("config.yaml"), "chatModelPath: " + home.resolve("models/Tiny-model.gguf") + "\nhoganLoopEnabled: false\n");
        // The second instance uses workspace ws2 but the same home, so it sees the same
        // chat-cache, and app and shell now refer to it.
        app = AgrAppTest.fx(() -> start("ws2"));
        shell = AgrAppTest.field(app, "shell");
        // Repeats the second test's steps, including its check that chat-cache still holds exactly
        // one .state file.
        chatQuestionStreamsAReply();
        // An unchanged timestamp shows the cached state was not written again.
        assertEquals(written, Files.getLastModifiedTime(state));
    }

    @Test
    @Order(6)
    void aCharacterSplitAcrossTokensComesOutWhole() {
        // The tiny model's byte-level vocabulary gives each UTF-8 byte its own token.
        LlamaNative llama = new LlamaNative(LlamaNative.resolveLibraryDir(null), Arena.global());
        // Backends are loaded before any model is loaded.
        llama.backendLoadAll();
        MemorySegment tiny = llama.loadModel(home.resolve("models/Tiny-model.gguf"), 0);
        MemorySegment vocab = llama.vocabOf(tiny);
        StringBuilder text = new StringBuilder();
        // The confined arena frees the native buffers that tokenize and tokenText use when the
        // block ends.
        try (Arena call = Arena.ofConfined()) {
            // é is two UTF-8 bytes and € is three, so each token holds only part of a character,
            // yet the appended pieces must still read as both characters.
            for (int token : llama.tokenize(vocab, "é€", false, call)) text.append(llama.tokenText(vocab, token, call));
        }
        // The model is freed before the assertion, so a failing check still leaves no model
        // loaded.
        llama.freeModel(tiny);
        assertEquals("é€", text.toString());
    }

    /** A write through HoganLoop, Sandbox and the sandbox manager that must fail with this message. */
    private static void assertFailed(String program, String message) {
        // The Turn lambda ignores its arguments and always returns the program in a fence, the
        // sandbox gets the aus stdlib source directory, and 1500 is the limit given to HoganLoop.
        HoganLoop loop = new HoganLoop((s, p, n) -> "```\n" + program + "\n```", new Sandbox(),
                List.of(Path.of("src/com/jalsalix/zenvenex/stdlib/aus")), 1500);
        LoopResult r = loop.write("run it in the engine");
        // The result must be FAILED and not executable, and errorText appears only in the failure
        // message.
        assertEquals(LoopResult.Outcome.FAILED, r.getOutcome());
        assertFalse(r.mayExecute());
        assertTrue(r.getCheckMessage().contains(message), r.getCheckMessage() + " / " + r.getErrorText());
    }

    /** Replaces AGR's loop with one over a scripted model: prompt in, reply out, streamed whole. */
    private static void setLoop(Function<String, String> script) throws Exception {
        // Both ask forms answer from the script, and the streaming form passes the whole reply as
        // one token.
        HoganLoop.Turn turn = new HoganLoop.Turn() {
            @Override
            public String ask(String system, String prompt, int maxTokens) {
                return script.apply(prompt);
            }

            @Override
            public String ask(String system, String prompt, int maxTokens, Consumer<String> onToken) {
                String reply = ask(system, prompt, maxTokens);
                onToken.accept(reply);
                return reply;
            }
        };
        // Replaces AgrApp's private hoganLoop, so every later send uses the script, with a limit
        // of 15000 instead of assertFailed's 1500.
        Field f = AgrApp.class.getDeclaredField("hoganLoop");
        f.setAccessible(true);
        f.set(app, new HoganLoop(turn, new Sandbox(), List.of(Path.of("src/com/jalsalix/zenvenex/stdlib/aus")), 15000));
    }

    /** Sends a chat message with the send key and waits for the turn to end. */
    private static void send(String message) throws Exception {
        AgrAppTest.fx(() -> {
            shell.getChatInput().replaceText(message);
            // A KEY_PRESSED Enter fired at the input field triggers the send.
            shell.getChatInput().fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
            return null;
        });
        // Gives the turn time to start, so isChatBusy is not read before it has turned true.
        Thread.sleep(200);
        until(() -> !AgrAppTest.fx(() -> shell.isChatBusy()));
        // Pieces posted before the end are written by now; a last runLater round settles the view.
        AgrAppTest.fx(() -> null);
    }

    /**
     * The menu item is fired with runLater without waiting for it to finish, and the next line
     * then polls until the dialog window appears.
     */
    private static void pressInDialog(String text) throws Exception {
        Platform.runLater(() -> ((MenuBar) shell.getChatArea().getScene().lookup(".agr-menu-bar")).getMenus().stream()
                .flatMap(m -> m.getItems().stream()).filter(i -> "Hogan Configuration".equals(i.getText())).findFirst().orElseThrow().fire());
        until(() -> AgrAppTest.fx(HoganChatTest::dialog) != null);
        AgrAppTest.fx(() -> {
            dialog().getScene().getRoot().lookupAll(".button").stream().map(b -> (Button) b)
                    .filter(b -> text.equals(b.getText())).findFirst().orElseThrow().fire();
            return null;
        });
    }

    /**
     * Returns the open Hogan Configuration stage or null, and buttons and labels assume it is
     * open.
     */
    private static Stage dialog() {
        return (Stage) Window.getWindows().stream()
                .filter(w -> w instanceof Stage s && "Hogan Configuration".equals(s.getTitle())).findFirst().orElse(null);
    }

    /** Starts AgrApp with home and this workspace under the temp directory. */
    private static AgrApp start(String workspace) throws Exception {
        // Home is shared across starts, and each workspace gets its own .agr under tmp.
        return AgrAppTest.start(new AgrPaths(home, tmp.resolve(workspace + "/.agr")));
    }

    private static List<String> buttons() throws Exception {
        return AgrAppTest.fx(() -> dialog().getScene().getRoot().lookupAll(".button").stream().map(b -> ((Button) b).getText()).toList());
    }

    private static List<String> labels() throws Exception {
        return AgrAppTest.fx(() -> dialog().getScene().getRoot().lookupAll(".label").stream().map(b -> ((Label) b).getText()).toList());
    }

    /**
     * Returns an empty string when no documentation window is open, so an endsWith poll simply
     * keeps waiting.
     */
    private static String docLocation() {
        return Window.getWindows().stream().filter(w -> w instanceof Stage s && "AGR Documentation".equals(s.getTitle()))
                .map(w -> ((WebView) w.getScene().lookup(".web-view")).getEngine().getLocation()).findFirst().orElse("");
    }

    private static String chat() throws Exception {
        // The text is stripped, so endsWith checks ignore trailing newlines.
        return AgrAppTest.fx(() -> shell.getChatArea().getText().strip());
    }

    private static String log() throws Exception {
        return AgrAppTest.fx(() -> shell.getTranscriptText());
    }

    /** Polls until the condition holds, for at most a minute. */
    private static void until(Callable<Boolean> condition) throws Exception {
        // Tries 600 times at 100 ms intervals, then checks the condition once more so a success at
        // the last moment still passes.
        for (int i = 0; i < 600 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.call(), "timed out");
    }
}
