package com.jalsalix.agr.session;

import com.almasb.fxgl.app.FXGLPane;
import com.almasb.fxgl.dsl.FXGL;
import com.zenvenex.Engine;
import com.zenvenex.Environment;
import com.zenvenex.ParseDiagnostic;
import com.zenvenex.SecurityManagerImpl;
import com.zenvenex.ast.astStatementList;
import com.zenvenex.ast.zenvenexException;
import com.zenvenex.types.ZenvenexException;
import com.zenvenex.types.ZenvenexObject;
import com.zenvenex.types.ZenvenexType;
import com.zenvenex.types.Members;
import com.jalsalix.zenvenex.ZenvenexLang;
import com.jalsalix.zenvenex.stdlib.ZenvenexJavaObject;
import com.jalsalix.zenvenex.stdlib.fxgl.ZenvenexFxglApp;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.paint.Color;

/**
 * One live run of AGR: an Zenvenex engine, with FXGL embedded on demand.
 */
public final class Session {

    /**
     * evaluate compares the engine's message to this text for exact equality. If the engine's
     * wording changes, the short summary stops showing and the raw message is shown instead.
     */
    private static final String PARSE_ERROR_SUMMARY = "Engine.parseScriptLine: parse error.";

    /** Tick rate FXGL is set to once the game app exists. */
    private static final int FXGL_TICKS_PER_SECOND = 60;

    private final boolean drawPaneVisible;
    private final Engine eng;
    private FXGLPane fxglPane;
    private boolean fxglReady = false;
    /**
     * Starts at 1 and only ever grows. Every submission and every evalRaw call moves it on, so no
     * two runs share a line number.
     */
    private int nextLine = 1;
    /**
     * Holds one cell per non-blank submission, numbered from 1, with the first and last line it
     * took. ErrorFormat uses these to map engine line numbers back to submissions.
     */
    private final List<ErrorFormat.Cell> cells = new ArrayList<>();

    /**
     * @param drawPaneVisible whether the draw pane should be shown
     * @throws Exception if the engine cannot be constructed
     */
    public Session(boolean drawPaneVisible) throws Exception {
        this(drawPaneVisible, null);
    }

    /**
     * @param drawPaneVisible whether the draw pane should be shown
     * @param secMan optional security manager; null leaves the engine's own default in place
     * @throws Exception if the engine cannot be constructed
     */
    public Session(boolean drawPaneVisible, SecurityManagerImpl secMan) throws Exception {
        this.drawPaneVisible = drawPaneVisible;

        // A default ZenvenexLang is built first and replaced only when a security manager is given.
        ZenvenexLang lang = new ZenvenexLang();
        if (secMan != null) {
            lang = new ZenvenexLang(secMan);
        }
        this.eng = lang.setupEngine();

        // Pick up the agr wrapper libs. A jar reads them from the jar;
        // otherwise they sit on the source tree.
        if (lang.isRunningJar()) {
            this.eng.addResourceIncludePath("/com/jalsalix/agr/aus");
        } else {
            this.eng.addIncludePath("src/com/jalsalix/agr/aus");
        }

        // Run submissions in script mode under the name "agr".
        this.eng.setScriptFileName("agr");
        this.eng.setScriptMode(true);
    }

    public boolean isDrawPaneVisible() {
        return this.drawPaneVisible;
    }

    public Engine getEngine() {
        return this.eng;
    }

    /** The locals of the script environment, or null before there is one. */
    public Members getScriptScope() {
        Environment env = this.eng.getScriptEnvironment();
        if (env == null) {
            return null;
        }
        return env.getLocals();
    }

    public boolean isFxglReady() {
        return this.fxglReady;
    }

    /**
     * Bring FXGL up in embedded mode and return the pane the scene view mounts.
     *
     * @return the FXGL canvas/pane
     * @throws Exception if FXGL fails to start
     */
    public FXGLPane startFxgl() throws Exception {
        // These lines move nextLine on but get no cell. The string has six '\n', so countLines
        // returns 7, and the next submission starts 7 lines later.
        evalRaw(
            "include fx;\n" +
                "include agr;\n" +
                "include fxgl;\n" +
                "include fxgl.GameScene;\n" +
                "include aji;\n" +
                "game = fxgl.gameApp(\"agr\", 400, 300);\n"
        );

        // Fix FXGL's tick rate before launching it.
        extractFxglApp(evalRaw("game;")).setTicksPerSecond(FXGL_TICKS_PER_SECOND);

        evalRaw("pane = game.embeddedLaunch();\n");

        // Fetch the wrapped pane and unwrap it down to the FXGLPane.
        ZenvenexType paneObj = evalRaw("pane.obj;");

        // Any of the checks below may throw. fxglReady then stays false, so shutdownFxgl leaves a
        // half-started FXGL alone.
        this.fxglPane = extractFxglPane(paneObj);
        this.fxglPane.setRenderFill(Color.TRANSPARENT);
        useSystemCursor(this.fxglPane);

        // This is set only after launch and unwrapping have both succeeded.
        this.fxglReady = true;
        return this.fxglPane;
    }

    // Keep the default cursor on every node of the pane, including nodes
    // added later.
    private static void useSystemCursor(FXGLPane pane) {
        ObservableList<Node> children = pane.getAllChildren();
        applySystemCursor(children);
        // Any change, including a removal, re-applies the cursor to the whole list, not just to
        // the added nodes.
        children.addListener((ListChangeListener<Node>) change -> {
            applySystemCursor(children);
        });
    }

    private static void applySystemCursor(List<Node> nodes) {
        for (Node node : nodes) {
            node.setCursor(Cursor.DEFAULT);
        }
    }

    public FXGLPane getFxglPane() {
        return this.fxglPane;
    }

    /** Tear FXGL down. Safe to call more than once. */
    public void shutdownFxgl() {
        if (!this.fxglReady) {
            return;
        }

        // Failures are swallowed so the flag is always cleared.
        try {
            evalRaw("game.embeddedShutdown();");
        } catch (Exception e) {
            // Closing anyway.
        }

        this.fxglReady = false;
    }

    /**
     * Evaluate a submission against this session's engine.
     *
     * @param source the Zenvenex source the user submitted
     * @return what the view should surface
     */
    public EvalResult evaluate(String source) {
        // Blank input takes no cell and no line numbers.
        if (source == null || source.isBlank()) {
            return EvalResult.empty();
        }

        int start = this.nextLine;
        // The cell is recorded before parsing, so a failing submission still owns its range.
        // nextLine itself moves on in parseAndRun. For example, with nextLine at 8, "a\nb" becomes
        // the cell (n, 8, 9).
        this.cells.add(new ErrorFormat.Cell(this.cells.size() + 1, start, start + countLines(source) - 1));

        // This is paired with resumeFxglLoop in finally, so every exit path lets the loop run
        // again.
        pauseFxglLoop();
        try {
            ZenvenexType result = parseAndRun(source, start);

            if (result == null || result.isNull()) {
                return EvalResult.empty();
            }
            // The engine can hand back an exception as a value rather than throwing it.
            if (result.isEx()) {
                return EvalResult.error(ErrorFormat.format((ZenvenexException) result, this.eng.getScriptFileName(), this.cells));
            }
            String shown = ResultFormat.format(result);
            // ResultFormat may return null for a value that has nothing to show.
            return shown == null ? EvalResult.empty() : EvalResult.value(shown);
        } catch (ParseReport e) {
            return EvalResult.error(e.getMessage());
        } catch (zenvenexException e) {
            // A non-blank trace marks a runtime error; show its stack trace.
            String trace = e.getZenvenexTrace();
            if (trace != null && !trace.isBlank()) {
                return EvalResult.error(e.getZenvenexStackTrace());
            }

            // Otherwise fall back to the message, with the engine's generic
            // parse failure turned into a short plain summary.
            String msg = e.getMessage();
            // The message can be null, so the exception's own toString is shown instead.
            if (msg == null) {
                return EvalResult.error(e.toString());
            }
            if (msg.equals(PARSE_ERROR_SUMMARY)) {
                return EvalResult.error("Parse error: the submission was not run.");
            }
            return EvalResult.error(msg);
        } catch (Exception e) {
            String msg = e.getMessage();
            return EvalResult.error(msg == null ? e.toString() : msg);
        } finally {
            // The submission is done - FXGL may run again until the next one.
            resumeFxglLoop();
        }
    }

    /*
     * Hold the FXGL loop while a submission runs, and let it run again
     * afterwards.
     */
    private void pauseFxglLoop() {
        // FXGL's game controller is only touched once FXGL is up.
        if (this.fxglReady) {
            FXGL.getGameController().pauseEngine();
        }
    }

    private void resumeFxglLoop() {
        if (this.fxglReady) {
            FXGL.getGameController().resumeEngine();
        }
    }

    /*
     * Parse, then run. A parse failure with diagnostics becomes one combined
     * report instead of the parser's own log lines.
     */
    private ZenvenexType parseAndRun(String source, int start) throws Exception {
        // Lines are consumed before parsing, so a failed parse still advances numbering to match
        // the cell that evaluate recorded.
        this.nextLine += countLines(source);

        // Hold back the parser's log output until it is known whether a
        // combined report replaces it.
        ParseLogCapture capture = ParseLogCapture.install(this.eng);

        astStatementList body;
        try {
            // The start line is passed in so diagnostics carry session-wide line numbers, which
            // the cells can resolve.
            body = this.eng.parseScriptLine(source, start);
        } catch (Exception e) {
            List<ParseDiagnostic> diags = this.eng.getParseDiagnostics();

            String report = ErrorFormat.formatDiagnostics(diags,
                this.eng.getScriptFileName(), this.cells, capture.remainder(diags, this.eng.getScriptFileName()));
            // When no report can be built, the original exception is rethrown and handled by
            // evaluate's zenvenexException branch.
            if (report == null) {
                // No report could be built: show the captured output as is.
                capture.replay();
                throw e;
            }
            // The captured log is not replayed here. The part not covered by the diagnostics has
            // already been folded into the report.
            throw new ParseReport(report);
        } finally {
            // This runs on every path, including before the replay below.
            capture.release();
        }

        // On a successful parse, the held-back parser output is shown before the script runs.
        capture.replay();
        return this.eng.evalParsedScript(body);
    }

    /** A parse failure already formatted by {@link #parseAndRun}. */
    private static final class ParseReport extends Exception {
        private static final long serialVersionUID = 1L;

        private ParseReport(String report) {
            super(report);
        }
    }

    /**
     * Engine-internal setup goes through here. It consumes line numbers but records no cell,
     * unlike evaluate.
     */
    private ZenvenexType evalRaw(String source) throws Exception {
        int line = this.nextLine;
        this.nextLine += countLines(source);
        return this.eng.evalLine(source, line);
    }

    /**
     * This returns the count of '\n' plus one, so a trailing newline counts as an extra line.
     * "a\nb\n" gives 3, and "" gives 1.
     */
    private static int countLines(String s) {
        int n = 1;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '\n') {
                n++;
            }
        }
        return n;
    }

    /**
     * The pane sits three layers deep: ZenvenexObject, then an ZenvenexJavaObject extern, then the
     * FXGLPane.
     */
    private static FXGLPane extractFxglPane(ZenvenexType paneObj) throws Exception {
        if (!(paneObj instanceof ZenvenexObject)) {
            throw new Exception("FXGL shim: expected ZenvenexObject for pane.obj, got " + describe(paneObj));
        }
        Object ext = ((ZenvenexObject) paneObj).getExternObject();
        if (!(ext instanceof ZenvenexJavaObject)) {
            throw new Exception("FXGL shim: expected ZenvenexJavaObject extern, got " + describe(ext));
        }
        Object obj = ((ZenvenexJavaObject) ext).getObj();
        if (!(obj instanceof FXGLPane)) {
            throw new Exception("FXGL shim: expected FXGLPane, got " + describe(obj));
        }
        return (FXGLPane) obj;
    }

    /**
     * Unlike the pane, the game's extern is the ZenvenexFxglApp itself.
     */
    private static ZenvenexFxglApp extractFxglApp(ZenvenexType gameObj) throws Exception {
        if (!(gameObj instanceof ZenvenexObject)) {
            throw new Exception("FXGL shim: expected ZenvenexObject for game, got " + describe(gameObj));
        }
        Object ext = ((ZenvenexObject) gameObj).getExternObject();
        if (!(ext instanceof ZenvenexFxglApp)) {
            throw new Exception("FXGL shim: expected ZenvenexFxglApp extern, got " + describe(ext));
        }
        return (ZenvenexFxglApp) ext;
    }

    private static String describe(Object o) {
        return o == null ? "null" : o.getClass().getName();
    }

    /**
     * Backslashes are doubled first, so the backslash added before a quote is not doubled again.
     * a"b becomes a\"b.
     */
    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
