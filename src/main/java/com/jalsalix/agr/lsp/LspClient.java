package com.jalsalix.agr.lsp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javafx.application.Platform;

import org.eclipse.lsp4j.ClientCapabilities;
import org.eclipse.lsp4j.CompletionCapabilities;
import org.eclipse.lsp4j.CompletionItemCapabilities;
import org.eclipse.lsp4j.CompletionParams;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.DiagnosticSeverity;
import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.InitializeResult;
import org.eclipse.lsp4j.InitializedParams;
import org.eclipse.lsp4j.MessageActionItem;
import org.eclipse.lsp4j.MessageParams;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.PublishDiagnosticsCapabilities;
import org.eclipse.lsp4j.PublishDiagnosticsParams;
import org.eclipse.lsp4j.ShowMessageRequestParams;
import org.eclipse.lsp4j.TextDocumentClientCapabilities;
import org.eclipse.lsp4j.TextDocumentContentChangeEvent;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.eclipse.lsp4j.TextDocumentItem;
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier;
import org.eclipse.lsp4j.jsonrpc.Launcher;
import org.eclipse.lsp4j.launch.LSPLauncher;
import org.eclipse.lsp4j.services.LanguageClient;
import org.eclipse.lsp4j.services.LanguageServer;
import org.eclipse.lsp4j.services.TextDocumentService;
import org.fxmisc.richtext.CodeArea;

/**
 * Client of the Zenvenex language server for one editor. The server runs as a
 * child process speaking JSON-RPC on its stdin and stdout; its command line
 * comes from the system property {@code agr.lsp.command} or else the
 * environment variable {@code AGR_LSP_COMMAND}. The editor's text is one
 * document, always sent whole. Diagnostics the server publishes are drawn on
 * the editor as the style classes {@code lsp-error} and {@code lsp-warning},
 * added to whatever classes the text already has.
 */
public final class LspClient implements CompletionSource {

    private static final String URI = "untitled:agr.aus";
    private static final String ERROR = "lsp-error";
    private static final String WARNING = "lsp-warning";
    private static final long INIT_SECONDS = 10;

    private final CodeArea area;
    private boolean renderDiagnostics = true;
    /** Modules the editor's code has included without writing them; none by default. */
    private List<String> includes = List.of();
    private LanguageServer server;
    private int version;
    /** The text the server has; null until the document is opened. */
    private String sent;
    /** Whether the area carries marks of ours that the next publish must clear. */
    private boolean marked;

    /**
     * @param area the editor whose diagnostics this client draws
     */
    public LspClient(CodeArea area) {
        this.area = area;
    }

    /**
     * Turns drawing the server's diagnostics on the editor on or off (on by default).
     *
     * @param render false to leave the editor unmarked
     */
    public void setRenderDiagnostics(boolean render) {
        renderDiagnostics = render;
    }

    /**
     * Names modules that the editor's code has included without writing them, as AGR's session
     * includes its own; the server is told them at initialize. Call before {@link #start()}.
     *
     * @param modules module names, as written after {@code include}
     */
    public void setIncludes(List<String> modules) {
        includes = modules;
    }

    /**
     * Starts the language server and completes its initialize handshake.
     *
     * @throws Exception when no command is set, the process cannot start, or it does not initialize
     */
    public void start() throws Exception {
        String command = System.getProperty("agr.lsp.command");
        if (command == null || command.isBlank()) command = System.getenv("AGR_LSP_COMMAND");
        if (command == null || command.isBlank()) {
            throw new IllegalStateException("no server command set; set the system property agr.lsp.command"
                    + " or the environment variable AGR_LSP_COMMAND to the server's command line");
        }
        // The server's own log goes to AGR's stderr, where a failing server can be read.
        Process process = new ProcessBuilder(command.trim().split("\\s+"))
                .redirectError(ProcessBuilder.Redirect.INHERIT)
                .start();
        try {
            start(process.getInputStream(), process.getOutputStream());
        } catch (Exception e) {
            process.destroy();
            throw e;
        }
    }

    /** Connects to a server over the given streams and initializes it; the seam the tests use. */
    void start(InputStream in, OutputStream out) throws Exception {
        // Daemon threads, so a client that is never closed does not keep the JVM alive.
        ExecutorService threads = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "agr-lsp");
            t.setDaemon(true);
            return t;
        });
        Launcher<LanguageServer> launcher = LSPLauncher.createClientLauncher(new Client(), in, out, threads, null);
        Future<Void> listening = launcher.startListening();
        server = launcher.getRemoteProxy();
        TextDocumentClientCapabilities text = new TextDocumentClientCapabilities();
        text.setCompletion(new CompletionCapabilities(new CompletionItemCapabilities(true)));
        text.setPublishDiagnostics(new PublishDiagnosticsCapabilities());
        InitializeParams params = new InitializeParams();
        params.setProcessId((int) ProcessHandle.current().pid());
        params.setCapabilities(new ClientCapabilities(null, text, null));
        params.setInitializationOptions(includes);
        CompletableFuture<InitializeResult> init = server.initialize(params);
        // A server that quits ends the listener without ever answering, so the wait ends with it.
        threads.execute(() -> {
            try {
                listening.get();
            } catch (Exception e) {
                // Ended either way.
            }
            init.completeExceptionally(new IOException("the server quit before it initialized"));
        });
        try {
            init.get(INIT_SECONDS, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            throw new IOException("the server did not answer initialize within " + INIT_SECONDS + " s");
        } catch (ExecutionException e) {
            throw new IOException(e.getCause().getMessage(), e.getCause());
        }
        server.initialized(new InitializedParams());
    }

    /**
     * Sends the whole document: opened by the first call, changed by later ones.
     * Text the server already has is not sent again.
     *
     * @param fullText the editor's whole text
     */
    public synchronized void setDocument(String fullText) {
        if (fullText.equals(sent)) return;
        TextDocumentService docs = server.getTextDocumentService();
        if (sent == null) {
            docs.didOpen(new DidOpenTextDocumentParams(new TextDocumentItem(URI, "zenvenex", ++version, fullText)));
        } else {
            docs.didChange(new DidChangeTextDocumentParams(new VersionedTextDocumentIdentifier(URI, ++version),
                    List.of(new TextDocumentContentChangeEvent(fullText))));
        }
        sent = fullText;
    }

    @Override
    public CompletableFuture<CompletionResult> complete(String fullText, int line, int column) {
        // The debounced document update may still be pending, so the server first gets the text
        // the caret is in.
        setDocument(fullText);
        CompletionParams params = new CompletionParams(new TextDocumentIdentifier(URI), new Position(line, column));
        return server.getTextDocumentService().completion(params).thenApply(answer -> {
            if (answer == null) return new CompletionResult(List.of(), false);
            if (answer.isLeft()) return new CompletionResult(answer.getLeft(), false);
            return new CompletionResult(answer.getRight().getItems(), answer.getRight().isIncomplete());
        });
    }

    /** Replaces the marks of the previous publish with these; runs on the FX thread. */
    private void mark(List<Diagnostic> diagnostics) {
        // Old marks go from wherever the text has moved them; other style classes stay.
        if (marked && area.getLength() > 0) {
            area.setStyleSpans(0, area.getStyleSpans(0, area.getLength()).mapStyles(s -> {
                List<String> kept = new ArrayList<>(s);
                kept.removeAll(List.of(ERROR, WARNING));
                return kept;
            }));
        }
        marked = false;
        for (Diagnostic d : diagnostics) {
            int start = offset(d.getRange().getStart());
            int end = offset(d.getRange().getEnd());
            if (end <= start) {
                // An empty range (say, a missing brace at the end) still marks one character, and
                // at the end of the text that is the last one that is drawn, not a line break.
                if (start == area.getLength()) start = Math.max(0, start - 1);
                while (start > 0 && area.getText(start, area.getLength()).isBlank()) start--;
                end = Math.min(start + 1, area.getLength());
            }
            if (start >= end) continue;
            // A diagnostic without a severity is taken as an error.
            DiagnosticSeverity severity = d.getSeverity();
            String mark = severity == null || severity == DiagnosticSeverity.Error ? ERROR : WARNING;
            area.setStyleSpans(start, area.getStyleSpans(start, end).mapStyles(s -> with(s, mark)));
            marked = true;
        }
    }

    private static Collection<String> with(Collection<String> style, String mark) {
        if (style.contains(mark)) return style;
        List<String> out = new ArrayList<>(style);
        out.add(mark);
        return out;
    }

    /** Maps a server position into the area, clamped, since the text may have changed since. */
    private int offset(Position p) {
        if (p.getLine() >= area.getParagraphs().size()) return area.getLength();
        int column = Math.min(p.getCharacter(), area.getParagraph(p.getLine()).length());
        return area.getAbsolutePosition(p.getLine(), column);
    }

    /** Receives what the server sends; only diagnostics are used. */
    private final class Client implements LanguageClient {

        @Override
        public void publishDiagnostics(PublishDiagnosticsParams params) {
            // Diagnostics for other documents (included files) have no place in this editor.
            if (renderDiagnostics && URI.equals(params.getUri())) {
                Platform.runLater(() -> mark(params.getDiagnostics()));
            }
        }

        @Override
        public void telemetryEvent(Object object) {
        }

        @Override
        public void showMessage(MessageParams params) {
        }

        @Override
        public CompletableFuture<MessageActionItem> showMessageRequest(ShowMessageRequestParams params) {
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public void logMessage(MessageParams params) {
        }
    }
}
