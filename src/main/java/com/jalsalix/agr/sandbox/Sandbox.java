package com.jalsalix.agr.sandbox;

import com.zenvenex.Engine;
import com.zenvenex.LoggingInt;
import com.jalsalix.agr.bridge.AgrBridge;
import com.jalsalix.agr.session.EvalResult;
import com.jalsalix.agr.session.Session;
import com.jalsalix.zenvenex.sandbox.ZenvenexSandboxSecurityManager;

import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javafx.scene.layout.Pane;

/**
 * Compiles and runs an Zenvenex program on an isolated engine, under a cancel
 * timeout, capturing its console output, and reports how it ended.
 *
 * <p>The engine's session is built with the sandbox security manager. A
 * preamble (by default {@code include fx; include agr;}) is evaluated first,
 * then the program is either only parsed or fully evaluated.
 */
public final class Sandbox {

    /**
     * Used only when the request's preamble is null; a blank preamble skips this and evaluates
     * nothing before the program.
     */
    private static final String DEFAULT_PREAMBLE = "include fx;\ninclude agr;\n";
    /**
     * Extra wait after cancelling, so a timed-out run can block the caller for about the timeout
     * plus 2000 ms.
     */
    private static final long CANCEL_GRACE_MILLIS = 2000L;

    /** Live worker count and a thread-name sequence, for tests and diagnostics. */
    private static final AtomicInteger LIVE = new AtomicInteger();
    /**
     * Gives each worker thread a distinct name suffix, starting at 1.
     */
    private static final AtomicInteger SEQ = new AtomicInteger();

    /** @return number of sandbox worker threads currently executing (test/diagnostic hook). */
    public static int liveWorkers() { return LIVE.get(); }

    /**
     * Runs the program to completion or timeout. Failures are returned as a
     * failed {@link SandboxResult}. Blocks the caller up to the timeout (plus a
     * short cancel grace period).
     */
    public SandboxResult run(SandboxRequest req) {
        // Taken before the worker starts, so every elapsed time includes session setup.
        long started = System.currentTimeMillis();
        Capture capture = new Capture();
        AtomicReference<SandboxResult> out = new AtomicReference<>();
        // Stays null until the worker has built its session, so a very early timeout has no engine
        // to cancel.
        AtomicReference<Engine> engineRef = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);

        // Any Throwable from the worker becomes a RUN failure. The finally always releases the
        // latch, so an early failure never makes the caller wait out the whole timeout.
        Thread worker = new Thread(() -> {
            LIVE.incrementAndGet();
            try {
                out.set(execute(req, capture, engineRef, started));
            } catch (Throwable t) {
                out.set(SandboxResult.failed(SandboxResult.Stage.RUN, String.valueOf(t),
                        capture.text(), System.currentTimeMillis() - started));
            } finally {
                LIVE.decrementAndGet();
                done.countDown();
            }
        }, "agr-sandbox-" + SEQ.incrementAndGet());
        // A daemon thread, so a worker abandoned after a timeout cannot keep the JVM alive.
        worker.setDaemon(true);
        worker.start();

        boolean finished;
        try {
            // True only if the worker released the latch within the budget; a false result is
            // handled as a timeout.
            finished = done.await(req.getTimeoutMillis(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller and reports the run as timed out.
            Thread.currentThread().interrupt();
            finished = false;
        }
        if (finished) {
            SandboxResult r = out.get();
            // Fallback for a finished worker that left no result, so the caller never receives
            // null.
            return r != null ? r : SandboxResult.failed(SandboxResult.Stage.RUN,
                    "The sandbox produced no result.", capture.text(),
                    System.currentTimeMillis() - started);
        }

        // Timeout: cancel the engine, give it a brief grace period to unwind,
        // then abandon the worker.
        Engine eng = engineRef.get();
        // Without an engine there is nothing to cancel, and the grace wait is skipped.
        if (eng != null) {
            eng.cancel();
            try {
                // The outcome of this wait is ignored: a worker that unwinds during the grace
                // period is still reported as TIMEOUT.
                done.await(CANCEL_GRACE_MILLIS, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // The console text holds whatever the program printed before it was cancelled.
        return SandboxResult.failed(SandboxResult.Stage.TIMEOUT,
                "The program did not finish within " + req.getTimeoutMillis()
                        + "ms and was cancelled.", capture.text(),
                System.currentTimeMillis() - started);
    }

    /**
     * Worker body: build the engine, load the preamble, then parse or evaluate.
     *
     * @param engineRef receives the engine so the watchdog can cancel it on timeout.
     */
    private SandboxResult execute(SandboxRequest req, Capture capture,
                                   AtomicReference<Engine> engineRef, long started) {
        Session session;
        try {
            session = new Session(false, new ZenvenexSandboxSecurityManager());
        } catch (Exception e) {
            // Console output is empty here because the capture logger is not installed yet.
            return SandboxResult.failed(SandboxResult.Stage.RUN,
                    "Could not build a sandbox session: " + e, "",
                    System.currentTimeMillis() - started);
        }
        Engine eng = session.getEngine();
        // Published before the preamble runs, so a timeout can cancel the preamble as well as the
        // program.
        engineRef.set(eng);

        // Bind a draw pane that is never shown, before anything is evaluated.
        AgrBridge.bindDrawPane(eng, new Pane());

        // Expose the request's extra include directories to the engine.
        for (Path p : req.getIncludePaths()) {
            eng.addIncludePath(p.toString());
        }

        // Capture console output; the prior logger is restored before leaving
        // the worker.
        LoggingInt prior = eng.getLogger();
        // Everything the preamble and the program print goes to the capture; the finally block
        // puts the prior logger back on every return path.
        eng.setLogger(capture);
        try {
            // 1) Preamble: null means the default includes; a blank one is skipped.
            String preamble = req.getPreamble();
            if (preamble == null) preamble = DEFAULT_PREAMBLE;
            if (!preamble.isBlank()) {
                EvalResult pre = session.evaluate(preamble);
                // A preamble error is classified like a program error, and the program is never
                // run.
                if (pre.isError()) return classify(pre.getText(), capture.text(), started);
            }

            // The preamble has already been evaluated even in parse-only mode.
            if (req.getMode() == SandboxRequest.Mode.PARSE_ONLY) {
                // Parse only: surface a grammar error without executing anything.
                try {
                    // Parses the program as starting at line 1 and does not execute it.
                    eng.parseScriptLine(req.getProgram(), 1);
                } catch (Exception parseFail) {
                    // A null exception message becomes the text "null".
                    return SandboxResult.failed(SandboxResult.Stage.PARSE,
                            String.valueOf(parseFail.getMessage()), capture.text(),
                            System.currentTimeMillis() - started);
                }
                return SandboxResult.ok(capture.text(), System.currentTimeMillis() - started);
            }

            // 2) The program itself.
            EvalResult r = session.evaluate(req.getProgram());
            if (r.isError()) return classify(r.getText(), capture.text(), started);
            return SandboxResult.ok(capture.text(), System.currentTimeMillis() - started);
        } finally {
            eng.setLogger(prior);
        }
    }

    /** Map an engine error string to the stage that most likely produced it. */
    private SandboxResult classify(String text, String consoleOut, long started) {
        long elapsed = System.currentTimeMillis() - started;
        String t = text == null ? "" : text;
        SandboxResult.Stage stage = SandboxResult.Stage.RUN;
        // The checks run in a fixed order: cancellation beats denial, which beats a parse error.
        // For example, text that contains both SECURITY_DENIED and PARSE_ERROR gives DENIED.
        // Anything unmatched counts as RUN.
        if (t.contains("EXECUTION_CANCELLED")) stage = SandboxResult.Stage.TIMEOUT;
        else if (t.contains("SECURITY_DENIED")) stage = SandboxResult.Stage.DENIED;
        else if (t.contains("PARSE_ERROR") || t.startsWith("Parse error")) stage = SandboxResult.Stage.PARSE;
        return SandboxResult.failed(stage, t, consoleOut, elapsed);
    }

    /**
     * LoggingInt that appends everything the script prints into one buffer.
     * Trace and debug messages are ignored; print is recorded as-is and the
     * other methods are recorded with a trailing newline.
     */
    private static final class Capture implements LoggingInt {
        private final StringBuilder sb = new StringBuilder();
        /**
         * Only print(null) is dropped. The other methods append "\n" first, so null arrives as
         * "null\n".
         */
        private synchronized void add(String s) { if (s != null) sb.append(s); }
        /**
         * Synchronized because the caller reads the buffer on timeout while the worker may still
         * be writing to it.
         */
        synchronized String text() { return sb.toString(); }

        @Override public void log(String s) { add(s + "\n"); }
        @Override public void trc(String s) { }
        @Override public void dbg(String s) { }
        @Override public void info(String s) { add(s + "\n"); }
        @Override public void warn(String s) { add(s + "\n"); }
        @Override public void err(String s) { add(s + "\n"); }
        @Override public void print(String s) { add(s); }
        @Override public void println(String s) { add(s + "\n"); }
    }
}
