/*
 * Tests start Main with --dap in a child JVM that has the current class path, then drive it with
 * lsp4j's debug client over the child's stdin/stdout or over a TCP socket. Each session follows
 * one order: connect sends initialize and launch and waits for the initialized event, breakpoints
 * are set, and configurationDone lets the program run. Each stop event is then taken from the
 * Client's queue before stack, scope and variable requests use its thread and frame ids. end
 * disconnects, closes the stream and expects the child to exit 0; every wait is bounded at 20
 * seconds and each test at 60.
 */
package com.jalsalix.zenvenex.dap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.lsp4j.debug.ConfigurationDoneArguments;
import org.eclipse.lsp4j.debug.ContinueArguments;
import org.eclipse.lsp4j.debug.DisconnectArguments;
import org.eclipse.lsp4j.debug.EvaluateArguments;
import org.eclipse.lsp4j.debug.ExitedEventArguments;
import org.eclipse.lsp4j.debug.InitializeRequestArguments;
import org.eclipse.lsp4j.debug.NextArguments;
import org.eclipse.lsp4j.debug.OutputEventArguments;
import org.eclipse.lsp4j.debug.ScopesArguments;
import org.eclipse.lsp4j.debug.SetBreakpointsArguments;
import org.eclipse.lsp4j.debug.Source;
import org.eclipse.lsp4j.debug.SourceBreakpoint;
import org.eclipse.lsp4j.debug.StackFrame;
import org.eclipse.lsp4j.debug.StackTraceArguments;
import org.eclipse.lsp4j.debug.StepInArguments;
import org.eclipse.lsp4j.debug.StepOutArguments;
import org.eclipse.lsp4j.debug.StoppedEventArguments;
import org.eclipse.lsp4j.debug.Variable;
import org.eclipse.lsp4j.debug.VariablesArguments;
import org.eclipse.lsp4j.debug.launch.DSPLauncher;
import org.eclipse.lsp4j.debug.services.IDebugProtocolClient;
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer;
import org.eclipse.lsp4j.jsonrpc.Launcher;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The adapter in a child process, driven by lsp4j's client over stdio and TCP.
 */
@Timeout(60)
class DapTest {

    /** Collects the adapter's events. */
    static final class Client implements IDebugProtocolClient {
        /**
         * Callbacks arrive on lsp4j's listener thread: `init` is what connect waits on, `stops`
         * queues stop events for the test thread in arrival order, `out` is a synchronized
         * StringBuffer because the two threads share it, and `exit` completes with the program's
         * exit code.
         */
        final CompletableFuture<Void> init = new CompletableFuture<>();
        final BlockingQueue<StoppedEventArguments> stops = new LinkedBlockingQueue<>();
        final StringBuffer out = new StringBuffer();
        final CompletableFuture<Integer> exit = new CompletableFuture<>();
        public void initialized() { init.complete(null); }
        public void stopped(StoppedEventArguments a) { stops.add(a); }
        public void output(OutputEventArguments a) { out.append(a.getOutput()); }
        public void exited(ExitedEventArguments a) { exit.complete(a.getExitCode()); }
    }

    /**
     * Set by connect; each test opens one session.
     */
    private Client client;
    private IDebugProtocolServer server;

    /**
     * Runs the same JVM binary and class path as the test, with the temp dir as working directory;
     * extra args follow the main class name.
     */
    private static Process start(Path dir, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "--enable-native-access=ALL-UNNAMED",
            "-cp", System.getProperty("java.class.path"), "com.jalsalix.zenvenex.Main"));
        cmd.addAll(List.of(args));
        return new ProcessBuilder(cmd).directory(dir.toFile()).start();
    }

    /**
     * A 20-second bound makes a missing response fail this call instead of waiting for the
     * class-wide timeout.
     */
    private static <T> T get(Future<T> f) throws Exception {
        return f.get(20, TimeUnit.SECONDS);
    }

    /** Connects, initializes and launches; returns once the adapter asks for configuration. */
    private void connect(InputStream in, OutputStream out) throws Exception {
        client = new Client();
        // startListening reads responses and events on a background thread; requests sent before
        // it would have futures that never complete.
        Launcher<IDebugProtocolServer> l = DSPLauncher.createClientLauncher(client, in, out);
        l.startListening();
        server = l.getRemoteProxy();
        InitializeRequestArguments ia = new InitializeRequestArguments();
        ia.setAdapterID("zenvenex");
        // Every test later sends configurationDone, so the adapter must report that it supports
        // it.
        assertTrue(get(server.initialize(ia)).getSupportsConfigurationDoneRequest());
        get(server.launch(Map.of()));
        get(client.init);
    }

    /**
     * Sends a single breakpoint for the file and returns whether the adapter verified it; index 0
     * is that one breakpoint.
     */
    private boolean breakpoint(Path file, int line) throws Exception {
        SetBreakpointsArguments a = new SetBreakpointsArguments();
        Source s = new Source();
        s.setPath(file.toString());
        a.setSource(s);
        SourceBreakpoint b = new SourceBreakpoint();
        b.setLine(line);
        a.setBreakpoints(new SourceBreakpoint[] {b});
        return get(server.setBreakpoints(a)).getBreakpoints()[0].isVerified();
    }

    /** Waits for a stop with the given reason and returns the top frame. */
    private StackFrame stop(String reason) throws Exception {
        // poll gives null after 20 seconds, and comparing the reason with null turns a missing
        // stop into an assertion failure before getThreadId is reached.
        StoppedEventArguments e = client.stops.poll(20, TimeUnit.SECONDS);
        assertEquals(reason, e == null ? null : e.getReason());
        StackTraceArguments a = new StackTraceArguments();
        a.setThreadId(e.getThreadId());
        // Frame 0 is the innermost frame, where execution stopped.
        return get(server.stackTrace(a)).getStackFrames()[0];
    }

    private Variable[] vars(int ref) throws Exception {
        VariablesArguments a = new VariablesArguments();
        a.setVariablesReference(ref);
        return get(server.variables(a)).getVariables();
    }

    /**
     * The first scope is taken as the frame's locals, and its reference is then expanded.
     */
    private Variable[] locals(StackFrame f) throws Exception {
        ScopesArguments a = new ScopesArguments();
        a.setFrameId(f.getId());
        return vars(get(server.scopes(a)).getScopes()[0].getVariablesReference());
    }

    /**
     * Returns the first variable with that name; the AssertionError names the missing one.
     */
    private static Variable named(Variable[] vs, String name) {
        for (Variable v : vs) if (v.getName().equals(name)) return v;
        throw new AssertionError("no variable " + name);
    }

    /** Disconnects and closes the connection, as a client ends a session; the adapter then exits 0. */
    private void end(Process p, Closeable conn) throws Exception {
        get(server.disconnect(new DisconnectArguments()));
        // For stdio this closes the child's stdin and for TCP the socket, ending the adapter's
        // input.
        conn.close();
        // waitFor returns false if the child is still running after 20 seconds.
        assertTrue(p.waitFor(20, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
    }

    @Test
    void stdioBreakpointVariableStepEvaluateOutputExit(@TempDir Path dir) throws Exception {
        Path prog = Files.writeString(dir.resolve("prog.aus"), "class Prog {\n  main(args) {\n    x = 40;\n"
            + "    y = x + 2;\n    println(\"y=\" + y + \" \" + args.join(\",\"));\n  }\n}\n");
        // Arguments after the program path, "a" and "b", become the program's args.
        Process p = start(dir, "--dap", prog.toString(), "a", "b");
        connect(p.getInputStream(), p.getOutputStream());
        assertTrue(breakpoint(prog, 4));
        get(server.configurationDone(new ConfigurationDoneArguments()));
        StackFrame f = stop("breakpoint");
        assertEquals(4, f.getLine());
        assertEquals("Prog.main", f.getName());
        // Both paths are compared in canonical form so that different spellings of the same file
        // still match.
        assertEquals(prog.toFile().getCanonicalPath(), new File(f.getSource().getPath()).getCanonicalPath());
        assertEquals("40", named(locals(f), "x").getValue());
        get(server.next(new NextArguments()));
        f = stop("step");
        assertEquals(5, f.getLine());
        EvaluateArguments ev = new EvaluateArguments();
        ev.setExpression("x * 2 + y");
        ev.setFrameId(f.getId());
        // With x at 40 and y at 42, 40 * 2 + 42 gives 122.
        assertEquals("122", get(server.evaluate(ev)).getResult());
        ev.setExpression("{\"x\": x}");
        // A map result is rendered in the same form println uses.
        assertEquals("{\"x\": 40}", get(server.evaluate(ev)).getResult());
        get(server.continue_(new ContinueArguments()));
        assertEquals(0, get(client.exit));
        // The program's println arrives as output events, with args joined as "a,b".
        assertTrue(client.out.toString().contains("y=42 a,b"), client.out.toString());
        end(p, p.getOutputStream());
    }

    @Test
    void tcpStopOnEntryStepsInAndOutExpandsValuesAndReportsExitOne(@TempDir Path dir) throws Exception {
        Path prog = Files.writeString(dir.resolve("s.auss"),
            "f = fn (n) {\n  r = [n, {\"k\": n}];\n  return r;\n};\nv = f(args.size());\nthrow \"boom\";\n");
        int port;
        // Binding port 0 picks a free port, which is released at once so the adapter can bind it.
        try (ServerSocket ss = new ServerSocket(0)) {
            port = ss.getLocalPort();
        }
        Process p = start(dir, "--dap", "--port", String.valueOf(port), "--stop-on-entry", prog.toString(), "x");
        // The banner on stderr says the port is open.
        BufferedReader err = new BufferedReader(new InputStreamReader(p.getErrorStream()));
        // Reads stderr until the banner line containing "listening" arrives; connecting earlier
        // could find no listener.
        for (String line = err.readLine(); !line.contains("listening"); line = err.readLine()) { }
        try (Socket sock = new Socket("127.0.0.1", port)) {
            connect(sock.getInputStream(), sock.getOutputStream());
            get(server.configurationDone(new ConfigurationDoneArguments()));
            StackFrame f = stop("entry");
            assertEquals(1, f.getLine());
            assertEquals("script.main", f.getName());
            get(server.next(new NextArguments()));
            assertEquals(5, stop("step").getLine());
            get(server.stepIn(new StepInArguments()));
            f = stop("step");
            assertEquals(2, f.getLine());
            assertEquals("script.fn", f.getName());
            get(server.next(new NextArguments()));
            f = stop("step");
            Variable[] vs = locals(f);
            assertEquals("1", named(vs, "n").getValue());
            // The list r expands to children named by index; items[1] is the map {"k": n}, and
            // expanding it gives k = 1.
            Variable[] items = vars(named(vs, "r").getVariablesReference());
            assertEquals("[0]", items[0].getName());
            assertEquals("1", named(vars(items[1].getVariablesReference()), "k").getValue());
            get(server.stepOut(new StepOutArguments()));
            assertEquals(6, stop("step").getLine());
            get(server.continue_(new ContinueArguments()));
            // The uncaught "boom" makes the exit code 1 and reaches the client as output.
            assertEquals(1, get(client.exit));
            assertTrue(client.out.toString().contains("boom"), client.out.toString());
            end(p, sock);
        }
    }

    @Test
    void badPortPrintsUsageAndExitsTwo(@TempDir Path dir) throws Exception {
        // A non-numeric port makes Main print usage on stderr and exit 2 before any session
        // starts.
        Process p = start(dir, "--dap", "--port", "abc", "prog.aus");
        assertTrue(new String(p.getErrorStream().readAllBytes()).contains("Usage: zenvenex"));
        assertEquals(2, p.waitFor());
    }

    @Test
    void testModeStopsInsideATest(@TempDir Path dir) throws Exception {
        Path prog = Files.writeString(dir.resolve("t.aus"),
            "@Test\nclass MathTest {\n  @Test adds() {\n    a = 2 + 3;\n    return a - 5;\n  }\n}\n");
        // -t runs the file's test classes under the debugger instead of a main method.
        Process p = start(dir, "--dap", "-t", prog.toString());
        connect(p.getInputStream(), p.getOutputStream());
        // Whether the breakpoint is verified is not checked here.
        breakpoint(prog, 4);
        get(server.configurationDone(new ConfigurationDoneArguments()));
        // Inside a test, the frame is named by test class and method.
        StackFrame f = stop("breakpoint");
        assertEquals("MathTest.adds", f.getName());
        get(server.continue_(new ContinueArguments()));
        // adds returns 5 - 5, which is 0, so it passes and the run exits 0.
        assertEquals(0, get(client.exit));
        assertTrue(client.out.toString().contains("MathTest.adds ... PASSED"), client.out.toString());
        end(p, p.getOutputStream());
    }
}
