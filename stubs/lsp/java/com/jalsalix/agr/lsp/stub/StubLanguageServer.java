// Stand-in for the Zenvenex language server, which cannot be had here; it answers from the project's own parser and engine.
package com.jalsalix.agr.lsp.stub;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.jalsalix.zenvenex.ZenvenexLang;
import com.zenvenex.Engine;
import com.zenvenex.Environment;
import com.zenvenex.ParseDiagnostic;
import com.zenvenex.ast.Parser;
import com.zenvenex.ast.astClass;
import com.zenvenex.ast.astFunctDef;
import com.zenvenex.ast.astNode;
import com.zenvenex.ast.zenvenexException;
import com.zenvenex.types.ZenvenexType;

import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.CompletionItemKind;
import org.eclipse.lsp4j.CompletionList;
import org.eclipse.lsp4j.CompletionOptions;
import org.eclipse.lsp4j.CompletionParams;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.DiagnosticSeverity;
import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.DidCloseTextDocumentParams;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.DidSaveTextDocumentParams;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.InitializeResult;
import org.eclipse.lsp4j.InsertTextFormat;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.PublishDiagnosticsParams;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.ServerCapabilities;
import org.eclipse.lsp4j.TextDocumentSyncKind;
import org.eclipse.lsp4j.jsonrpc.Launcher;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.eclipse.lsp4j.launch.LSPLauncher;
import org.eclipse.lsp4j.services.LanguageClient;
import org.eclipse.lsp4j.services.LanguageServer;
import org.eclipse.lsp4j.services.TextDocumentService;
import org.eclipse.lsp4j.services.WorkspaceService;

/**
 * A small language server over stdin/stdout for AGR's LspClient. Each document is parsed in script
 * mode by a fresh engine set up as AGR's session sets up its own; a failed parse is published as
 * the parser's diagnostics, a good one as an empty list. Completion offers the parser's keywords,
 * the names the document assigns, every class the engine knows after loading the document's
 * classes and includes, and the document's methods; after {@code name.} it offers the methods of
 * the class of {@code name} as snippets with tab stops, an extern class's Java methods with them.
 * Modules the client names in its initialization options are loaded as if every document
 * included them.
 */
public final class StubLanguageServer implements LanguageServer, TextDocumentService {

    /** A receiver and the word typed after its dot, at the end of the text before the caret. */
    private static final Pattern MEMBER = Pattern.compile("([A-Za-z_]\\w*)\\.\\w*$");

    private final ZenvenexLang lang = new ZenvenexLang();
    private final Map<String, String> docs = new HashMap<>();
    /** The last outline of each document that parsed, for completion while the text does not. */
    private final Map<String, Outline> good = new HashMap<>();
    /** The modules the client has included for every document, from its initialization options. */
    private final List<String> preset = new ArrayList<>();
    private LanguageClient client;

    /**
     * Runs the server on stdin and stdout until the client closes the stream.
     *
     * @param args unused
     * @throws Exception when the connection fails
     */
    public static void main(String[] args) throws Exception {
        OutputStream rpc = new FileOutputStream(FileDescriptor.out);
        // Stdout carries JSON-RPC alone; anything else printed goes to stderr.
        System.setOut(System.err);
        serve(System.in, rpc).get();
        // lsp4j's worker threads are not daemons, and the client has gone.
        System.exit(0);
    }

    /**
     * Starts a server on the given streams.
     *
     * @param in  what the client sends
     * @param out where the server answers
     * @return the listener, done when the input ends
     */
    public static Future<Void> serve(InputStream in, OutputStream out) {
        StubLanguageServer server = new StubLanguageServer();
        Launcher<LanguageClient> launcher = LSPLauncher.createServerLauncher(server, in, out);
        server.client = launcher.getRemoteProxy();
        return launcher.startListening();
    }

    @Override
    public CompletableFuture<InitializeResult> initialize(InitializeParams params) {
        if (params.getInitializationOptions() instanceof JsonArray modules) {
            for (JsonElement m : modules) preset.add(m.getAsString());
        }
        ServerCapabilities caps = new ServerCapabilities();
        caps.setTextDocumentSync(TextDocumentSyncKind.Full);
        caps.setCompletionProvider(new CompletionOptions(false, List.of(".")));
        return CompletableFuture.completedFuture(new InitializeResult(caps));
    }

    @Override
    public void didOpen(DidOpenTextDocumentParams params) {
        check(params.getTextDocument().getUri(), params.getTextDocument().getText());
    }

    @Override
    public void didChange(DidChangeTextDocumentParams params) {
        check(params.getTextDocument().getUri(), params.getContentChanges().get(0).getText());
    }

    @Override
    public void didClose(DidCloseTextDocumentParams params) {
        // AGR keeps its one document open for as long as it runs.
    }

    @Override
    public void didSave(DidSaveTextDocumentParams params) {
    }

    @Override
    public CompletableFuture<Either<List<CompletionItem>, CompletionList>> completion(CompletionParams params) {
        String uri = params.getTextDocument().getUri();
        String text = docs.getOrDefault(uri, "");
        int line = params.getPosition().getLine();
        String[] lines = text.split("\n", -1);
        String current = line < lines.length ? lines[line] : "";
        String before = current.substring(0, Math.min(params.getPosition().getCharacter(), current.length()));
        Outline outline = good.get(uri);
        if (outline == null || !outline.text.equals(text)) {
            // Text being typed rarely parses; without the caret's line the rest usually does.
            lines[Math.min(line, lines.length - 1)] = "";
            Outline without = analyze(String.join("\n", lines));
            if (without.errors == null) outline = without;
            else if (outline == null) outline = analyze("");
        }
        return CompletableFuture.completedFuture(Either.forRight(new CompletionList(false, items(outline, before))));
    }

    @Override
    public CompletableFuture<Object> shutdown() {
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public void exit() {
        // main ends the process when the client closes the stream.
    }

    @Override
    public TextDocumentService getTextDocumentService() {
        return this;
    }

    @Override
    public WorkspaceService getWorkspaceService() {
        return null;
    }

    /** Parses a new text of a document and publishes its diagnostics, none when it parses. */
    private void check(String uri, String text) {
        docs.put(uri, text);
        Outline outline = analyze(text);
        List<Diagnostic> out = new ArrayList<>();
        if (outline.errors == null) {
            good.put(uri, outline);
        } else {
            for (ParseDiagnostic d : outline.errors) {
                // The parser counts lines and columns from 1, LSP from 0; 0 means unknown.
                Position at = new Position(Math.max(d.getLine() - 1, 0), Math.max(d.getCol() - 1, 0));
                out.add(new Diagnostic(new Range(at, at), d.getMessage(), DiagnosticSeverity.Error, "zenvenex"));
            }
        }
        client.publishDiagnostics(new PublishDiagnosticsParams(uri, out));
    }

    /** Parses a text on a fresh engine; when it parses, loads its includes and classes into that engine. */
    private Outline analyze(String text) {
        Outline o = new Outline(text);
        o.includes.addAll(preset);
        try {
            o.engine = lang.setupEngine();
            // Parse errors reach the client as diagnostics; the engine's log lines would be noise.
            o.engine.setLogger(null);
            if (lang.isRunningJar()) o.engine.addResourceIncludePath("/com/jalsalix/agr/aus");
            else o.engine.addIncludePath("src/com/jalsalix/agr/aus");
            o.engine.setScriptMode(true);
            walk(o.engine.parseScriptLine(text, 1).getStatements(), o);
        } catch (zenvenexException e) {
            o.errors = o.engine.getParseDiagnostics();
            return o;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // The engine's own include runs the modules' definitions; a missing module just adds nothing.
        for (String module : o.includes) {
            try {
                o.engine.evalLine("include " + module + ";", 1);
            } catch (zenvenexException e) {
                // A module name from a parsed include always parses.
            }
        }
        for (astClass c : o.classes) o.engine.defineClass(c);
        return o;
    }

    /**
     * Collects what a parsed tree defines. The tree's node classes are private to the parser's
     * package, so their fields are read reflectively, by the names the parser gives them.
     */
    private static void walk(Object node, Outline o) throws ReflectiveOperationException {
        if (node instanceof Collection<?> list) {
            for (Object n : list) walk(n, o);
            return;
        }
        if (node instanceof Map<?, ?> map) {
            walk(map.values(), o);
            return;
        }
        if (!(node instanceof astNode || node instanceof astClass || node instanceof astFunctDef)) return;
        switch (node.getClass().getSimpleName()) {
            case "Include" -> o.includes.add((String) field(node, "module"));
            case "ClassDecl" -> o.classes.add((astClass) field(node, "cls"));
            case "astClass" -> o.names.addAll(strings(field(node, "memberNames")));
            case "astFunctDef", "Lambda" -> o.names.addAll(strings(field(node, "params")));
            case "ForEach", "Try" -> o.names.add((String) field(node, "var"));
            case "Assign" -> {
                Object target = field(node, "target");
                Object value = field(node, "value");
                if (target.getClass().getSimpleName().equals("Name")) {
                    String name = (String) field(target, "name");
                    o.names.add(name);
                    if (value != null && value.getClass().getSimpleName().equals("New")) {
                        o.types.put(name, (String) field(value, "cls"));
                    }
                }
            }
            default -> { }
        }
        for (Field f : node.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers())) continue;
            f.setAccessible(true);
            walk(f.get(node), o);
        }
    }

    private static Object field(Object node, String name) throws ReflectiveOperationException {
        Field f = node.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(node);
    }

    private static List<String> strings(Object list) {
        List<String> out = new ArrayList<>();
        for (Object s : (Collection<?>) list) out.add((String) s);
        return out;
    }

    /** The completion items for the text before the caret. */
    private static List<CompletionItem> items(Outline o, String before) {
        Map<String, CompletionItem> out = new LinkedHashMap<>();
        Matcher m = MEMBER.matcher(before);
        if (m.find()) {
            // A local hides a class of the same name, as in the language's name lookup.
            astClass c = o.engine.getClassByName(o.types.getOrDefault(m.group(1), m.group(1)));
            if (c != null) methods(c, out);
            return new ArrayList<>(out.values());
        }
        for (String name : o.names) add(out, name, CompletionItemKind.Variable);
        for (astClass c : o.engine.getClasses().values()) add(out, c.getName(), CompletionItemKind.Class);
        for (astClass c : o.classes) methods(c, out);
        for (String k : keywords()) add(out, k, CompletionItemKind.Keyword);
        return new ArrayList<>(out.values());
    }

    private static void add(Map<String, CompletionItem> out, String label, CompletionItemKind kind) {
        CompletionItem item = new CompletionItem(label);
        item.setKind(kind);
        out.putIfAbsent(label, item);
    }

    /**
     * Adds a class's methods, the constructor aside, as calls with a tab stop per parameter; then,
     * for an extern class, the Java methods the interpreter calls on its delegate (public, taking
     * an Environment and an argument list, returning a value), with one tab stop for the arguments.
     */
    private static void methods(astClass c, Map<String, CompletionItem> out) {
        for (astFunctDef f : c.getFunctions().values()) {
            if (f.getName().equals(c.getName())) continue;
            List<String> params = f.getParams();
            StringBuilder snippet = new StringBuilder(f.getName()).append('(');
            for (int i = 0; i < params.size(); i++) {
                snippet.append(i > 0 ? ", " : "").append("${").append(i + 1).append(':').append(params.get(i)).append('}');
            }
            CompletionItem item = new CompletionItem(f.getName());
            item.setKind(CompletionItemKind.Method);
            item.setDetail(c.getName() + "." + f.getName() + "(" + String.join(", ", params) + ")");
            item.setInsertText(snippet.append(")$0").toString());
            item.setInsertTextFormat(InsertTextFormat.Snippet);
            out.putIfAbsent(f.getName(), item);
        }
        try {
            String java = (String) field(c, "externClassName");
            if (java == null) return;
            for (Method m : Class.forName(java).getMethods()) {
                if (!List.of(m.getParameterTypes()).equals(List.of(Environment.class, ArrayList.class))
                        || !ZenvenexType.class.isAssignableFrom(m.getReturnType())) continue;
                CompletionItem item = new CompletionItem(m.getName());
                item.setKind(CompletionItemKind.Method);
                item.setDetail(c.getName() + "." + m.getName() + "(...)");
                item.setInsertText(m.getName() + "($1)$0");
                item.setInsertTextFormat(InsertTextFormat.Snippet);
                out.putIfAbsent(m.getName(), item);
            }
        } catch (ReflectiveOperationException e) {
            // A Java class that cannot be loaded here adds nothing.
        }
    }

    /** The parser's own keyword set, sorted. */
    private static Set<String> keywords() {
        try {
            Field f = Parser.class.getDeclaredField("KEYWORDS");
            f.setAccessible(true);
            return new TreeSet<>(strings(f.get(null)));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What one parse of a document gives: its engine, its parse errors, and what it defines. */
    private static final class Outline {
        final String text;
        Engine engine;
        /** The parser's diagnostics; null when the text parsed. */
        List<ParseDiagnostic> errors;
        final List<String> includes = new ArrayList<>();
        final List<astClass> classes = new ArrayList<>();
        final Set<String> names = new TreeSet<>();
        /** Variable name to the class of a {@code new} assigned to it. */
        final Map<String, String> types = new HashMap<>();

        Outline(String text) {
            this.text = text;
        }
    }
}
