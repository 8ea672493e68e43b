/*
 * Connects LspClient to an in-process lsp4j server over two crossed pipe pairs and checks how the
 * client keeps the server's copy of the document. The first text opens it, each new text is sent
 * whole as a change with the next version, and a completion request first sends its text when that
 * text is newer. Server records every open and change it gets and answers a completion with the
 * current line up to the cursor, so the test can see which text the server held when asked.
 */
package com.jalsalix.agr.lsp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.CompletionList;
import org.eclipse.lsp4j.CompletionParams;
import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.DidCloseTextDocumentParams;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.DidSaveTextDocumentParams;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.InitializeResult;
import org.eclipse.lsp4j.ServerCapabilities;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.eclipse.lsp4j.launch.LSPLauncher;
import org.eclipse.lsp4j.services.LanguageServer;
import org.eclipse.lsp4j.services.TextDocumentService;
import org.eclipse.lsp4j.services.WorkspaceService;
import org.junit.jupiter.api.Test;

class LspClientTest {

    @Test
    void syncsFullTextAndPassesCompletionsOn() throws Exception {
        // Each output stream feeds the other side's input: the client writes into serverIn and the
        // server writes into clientIn.
        PipedInputStream clientIn = new PipedInputStream();
        PipedInputStream serverIn = new PipedInputStream();
        PipedOutputStream clientOut = new PipedOutputStream(serverIn);
        PipedOutputStream serverOut = new PipedOutputStream(clientIn);
        Server server = new Server();
        // startListening serves the server side on its own thread, which is why seen is a
        // thread-safe list that the test thread reads.
        LSPLauncher.createServerLauncher(server, serverIn, serverOut).startListening();
        LspClient client = new LspClient(null);
        client.start(clientIn, clientOut);

        client.setDocument("a");
        client.setDocument("a\nb");
        // The text completion is asked for is newer than the last update, so it is sent first.
        CompletionResult result = client.complete("a\nbc", 1, 2).get(5, TimeUnit.SECONDS);
        assertEquals("bc@1:2", result.getItems().get(0).getLabel());
        assertTrue(result.isIncomplete());
        // Unchanged text is not sent again.
        client.complete("a\nbc", 1, 2).get(5, TimeUnit.SECONDS);
        // Versions 1 to 3 for three distinct texts, and no fourth entry from the repeated
        // completion.
        assertEquals(List.of("open 1 a", "change 2 a\nb", "change 3 a\nbc"), server.seen);
    }

    /** Records the document it is sent and names the word and position it is asked about. */
    static final class Server implements LanguageServer, TextDocumentService {
        final List<String> seen = new CopyOnWriteArrayList<>();
        private String text;

        @Override
        public CompletableFuture<InitializeResult> initialize(InitializeParams params) {
            return CompletableFuture.completedFuture(new InitializeResult(new ServerCapabilities()));
        }

        @Override
        public void didOpen(DidOpenTextDocumentParams p) {
            text = p.getTextDocument().getText();
            seen.add("open " + p.getTextDocument().getVersion() + " " + text);
        }

        @Override
        public void didChange(DidChangeTextDocumentParams p) {
            // Takes the first content change as the whole new document, which holds only while the
            // client sends full text.
            text = p.getContentChanges().get(0).getText();
            seen.add("change " + p.getTextDocument().getVersion() + " " + text);
        }

        @Override
        public CompletableFuture<Either<List<CompletionItem>, CompletionList>> completion(CompletionParams p) {
            int line = p.getPosition().getLine();
            int column = p.getPosition().getCharacter();
            String word = text.split("\n")[line].substring(0, column);
            CompletionItem item = new CompletionItem(word + "@" + line + ":" + column);
            return CompletableFuture.completedFuture(Either.forRight(new CompletionList(true, List.of(item))));
        }

        @Override
        public void didClose(DidCloseTextDocumentParams p) {
        }

        @Override
        public void didSave(DidSaveTextDocumentParams p) {
        }

        @Override
        public CompletableFuture<Object> shutdown() {
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public void exit() {
        }

        @Override
        public TextDocumentService getTextDocumentService() {
            return this;
        }

        @Override
        public WorkspaceService getWorkspaceService() {
            return null;
        }
    }
}
