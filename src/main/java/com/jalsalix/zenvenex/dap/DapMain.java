package com.jalsalix.zenvenex.dap;

import com.zenvenex.DefaultLoggingImpl;
import com.zenvenex.Engine;
import com.jalsalix.zenvenex.ZenvenexLang;
import com.jalsalix.zenvenex.stdlib.CliUnitTestRunner;

import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.eclipse.lsp4j.debug.launch.DSPLauncher;
import org.eclipse.lsp4j.debug.services.IDebugProtocolClient;
import org.eclipse.lsp4j.jsonrpc.Launcher;

/**
 * DAP launcher. Wraps an already-prepared {@link Engine} in an
 * {@link ZenvenexDapServer} and hands it to the Eclipse LSP4J
 * {@link DSPLauncher} for JSON-RPC framing.
 *
 * <p>Two transports are supported:</p>
 * <ul>
 *   <li>stdio (default) &mdash; JSON-RPC frames go to the original
 *       stdout captured by {@link OutputCapture}.</li>
 *   <li>TCP via a debug port &mdash; opens a {@link ServerSocket}
 *       on that port, blocks on {@code accept()}, and pipes the accepted
 *       socket through {@link DSPLauncher} bidirectionally.</li>
 * </ul>
 *
 * <p>This class owns only the lifecycle wiring; the executor pool is
 * cancelled on exit.</p>
 */
public final class DapMain {

	private DapMain() {}

	/**
	 * Parses the program source, loads the test classes (all of them or only
	 * those of the program file), notifies the server and then calls
	 * {@link CliUnitTestRunner#runTests()}.
	 */
	private static final class CliTestRunnerAdapter implements TestRunnerAdapter {
		public void runTests(Engine engine, String programPath, TestMode mode,
				Runnable applyPendingAndNotify, Runnable notifyLoadedSources) throws Exception {
			// The cast relies on run() building the engine with setupTestRunner whenever testMode
			// is not NONE.
			CliUnitTestRunner tr = (CliUnitTestRunner) engine;
			tr.parseFile(programPath);
			if (mode == TestMode.ALL) {
				tr.loadAllTestClasses();
			} else {
				tr.loadTestClasses(programPath);
			}
			// Runs after all test classes are loaded and before any test executes, so the client
			// learns of the loaded sources before execution starts.
			applyPendingAndNotify.run();
			notifyLoadedSources.run();
			tr.runTests();
		}
	}

	/**
	 * Bundle of options consumed by {@link #run}.
	 */
	public static final class Options {
		public String program;
		public List<String> programArgs = new ArrayList<String>();
		public int debugPort = -1; // > 0 = TCP, otherwise stdio
		public boolean noWait = false;
		public boolean suspendOnEntry = false;
		public String tracePath = null;
		/**
		 * Test mode handed off by the launcher. NONE = normal script
		 * run; ALL = load all test classes; otherwise only the test
		 * classes of the program file are loaded.
		 */
		public TestMode testMode = TestMode.NONE;
		public Set<String> includeTags = Collections.emptySet();
		public Set<String> excludeTags = Collections.emptySet();
	}

	/**
	 * Builds the engine + server, runs the DAP loop on the selected
	 * transport, and blocks until the client disconnects.
	 *
	 * @param opts populated DAP options.
	 * @return exit code for {@code System.exit}.
	 */
	public static int run(Options opts) {
		// Install the output capture before any engine/DAP machinery
		// prints anything.
		OutputCapture.install();

		DefaultLoggingImpl logger = new DefaultLoggingImpl();
		logger.setLevel(DefaultLoggingImpl.INFO);

		Engine engine;
		try {
			ZenvenexLang lang = new ZenvenexLang();
			lang.setLogger(logger);
			// Test mode uses a CliUnitTestRunner as the engine instead of
			// a plain script engine.
			if (opts.testMode != TestMode.NONE) {
				engine = lang.setupTestRunner(opts.program, opts.includeTags, opts.excludeTags);
			} else {
				engine = lang.setupEngine();
			}
		} catch (Exception e) {
			System.err.println("Failed to set up engine: " + e.getMessage());
			return 2;
		}

		ZenvenexDebuggerImpl bridge = new ZenvenexDebuggerImpl();
		try {
			engine.setDebugger(bridge);
		} catch (Exception e) {
			System.err.println("Failed to attach debugger: " + e.getMessage());
			return 2;
		}

		ZenvenexDapServer.ServerConfig cfg = new ZenvenexDapServer.ServerConfig(
				opts.program, opts.noWait, opts.suspendOnEntry,
				opts.testMode, new CliTestRunnerAdapter());
		cfg.programArgs = opts.programArgs;

		ZenvenexDapServer server = new ZenvenexDapServer(engine, bridge, cfg);

		try {
			if (opts.debugPort > 0) {
				return runTcp(server, opts);
			} else {
				return runStdio(server, opts);
			}
		} catch (Exception e) {
			System.err.println("DAP launcher failed: " + e.getMessage());
			return 2;
		}
	}

	private static int runStdio(ZenvenexDapServer server, Options opts) throws Exception {
		InputStream in = System.in;
		// Protocol frames go to the original stdout saved by OutputCapture.
		OutputStream out = OutputCapture.getOriginalOut();
		// On disconnect, close System.in after a short delay. This unblocks
		// the LSP4J reader thread parked on System.in so the JVM can exit
		// cleanly.
		server.setDisconnectHook(() -> new Thread(() -> {
			try {
				Thread.sleep(50);
			} catch (InterruptedException ignored) {}
			try { System.in.close(); } catch (Exception ignored) {}
		}, "dap-disconnect-close").start());

		return runLauncher(server, in, out, opts);
	}

	private static int runTcp(ZenvenexDapServer server, Options opts) throws Exception {
		// Binds to loopback only, with a backlog of 50, so only local clients can connect.
		ServerSocket ss = new ServerSocket(opts.debugPort, 50, InetAddress.getLoopbackAddress());
		// Banners go to the original stderr saved by OutputCapture.
		PrintStream term = OutputCapture.getOriginalErr();
		if (term != null) {
			term.println("zenvenex dap: listening on port " + opts.debugPort + " (waiting for client)...");
		}
		// Exactly one client is served. The server socket closes when that session ends, so no
		// second client can attach to this run.
		try (Socket client = ss.accept()) {
			if (term != null) {
				term.println("zenvenex dap: client connected from "
						+ client.getInetAddress() + ":" + client.getPort());
			}
			return runLauncher(server, client.getInputStream(), client.getOutputStream(), opts);
		} finally {
			try { ss.close(); } catch (IOException ignored) {}
		}
	}

	private static int runLauncher(ZenvenexDapServer server, InputStream in, OutputStream out,
			Options opts) throws Exception {
		ExecutorService exec = Executors.newCachedThreadPool();
		PrintWriter trace = null;
		if (opts.tracePath != null) {
			try {
				// Append mode with auto-flush, so repeated sessions add to one file and lines
				// already written survive an abrupt exit.
				trace = new PrintWriter(new FileWriter(opts.tracePath, true), true);
			} catch (IOException ignored) {
				// Tracing is best-effort.
			}
		}
		try {
			Launcher<IDebugProtocolClient> launcher;
			if (trace != null) {
				// The trace launcher takes no executor, so exec serves only the non-trace path. It
				// is still shut down in finally either way.
				launcher = DSPLauncher.createServerLauncher(server, in, out, true, trace);
			} else {
				launcher = DSPLauncher.createServerLauncher(server, in, out, exec, msg -> msg);
			}
			IDebugProtocolClient client = launcher.getRemoteProxy();
			// The client proxy is set before listening starts, so the server can send events as
			// soon as the first request arrives.
			server.setClient(client);
			Future<Void> done = launcher.startListening();
			// Block until the loop terminates (client disconnect, error).
			done.get();
			// Any normal end of the message loop exits with 0. Exceptions from get() reach run(),
			// which returns 2.
			return 0;
		} finally {
			exec.shutdownNow();
			if (trace != null) {
				trace.close();
			}
		}
	}
}
