package com.jalsalix.zenvenex.dap;

import com.zenvenex.CallStack;
import com.zenvenex.Engine;
import com.zenvenex.Environment;
import com.zenvenex.Util;
import com.zenvenex.ast.astClass;
import com.zenvenex.ast.astFunctDef;
import com.zenvenex.ast.zenvenexException;
import com.zenvenex.types.Members;
import com.zenvenex.types.ZenvenexException;
import com.zenvenex.types.ZenvenexList;
import com.zenvenex.types.ZenvenexMap;
import com.zenvenex.types.ZenvenexObject;
import com.zenvenex.types.ZenvenexType;
import com.zenvenex.types.cType;
import com.jalsalix.zenvenex.ZenvenexLang;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.eclipse.lsp4j.debug.Breakpoint;
import org.eclipse.lsp4j.debug.BreakpointEventArguments;
import org.eclipse.lsp4j.debug.Capabilities;
import org.eclipse.lsp4j.debug.ConfigurationDoneArguments;
import org.eclipse.lsp4j.debug.ContinueArguments;
import org.eclipse.lsp4j.debug.ContinueResponse;
import org.eclipse.lsp4j.debug.DisconnectArguments;
import org.eclipse.lsp4j.debug.EvaluateArguments;
import org.eclipse.lsp4j.debug.EvaluateResponse;
import org.eclipse.lsp4j.debug.ExitedEventArguments;
import org.eclipse.lsp4j.debug.InitializeRequestArguments;
import org.eclipse.lsp4j.debug.LoadedSourceEventArguments;
import org.eclipse.lsp4j.debug.LoadedSourceEventArgumentsReason;
import org.eclipse.lsp4j.debug.NextArguments;
import org.eclipse.lsp4j.debug.OutputEventArguments;
import org.eclipse.lsp4j.debug.PauseArguments;
import org.eclipse.lsp4j.debug.Scope;
import org.eclipse.lsp4j.debug.ScopesArguments;
import org.eclipse.lsp4j.debug.ScopesResponse;
import org.eclipse.lsp4j.debug.SetBreakpointsArguments;
import org.eclipse.lsp4j.debug.SetBreakpointsResponse;
import org.eclipse.lsp4j.debug.Source;
import org.eclipse.lsp4j.debug.SourceBreakpoint;
import org.eclipse.lsp4j.debug.StackFrame;
import org.eclipse.lsp4j.debug.StackTraceArguments;
import org.eclipse.lsp4j.debug.StackTraceResponse;
import org.eclipse.lsp4j.debug.StepInArguments;
import org.eclipse.lsp4j.debug.StepOutArguments;
import org.eclipse.lsp4j.debug.StoppedEventArguments;
import org.eclipse.lsp4j.debug.TerminatedEventArguments;
import org.eclipse.lsp4j.debug.Thread;
import org.eclipse.lsp4j.debug.ThreadsResponse;
import org.eclipse.lsp4j.debug.Variable;
import org.eclipse.lsp4j.debug.VariablesArguments;
import org.eclipse.lsp4j.debug.VariablesResponse;
import org.eclipse.lsp4j.debug.services.IDebugProtocolClient;
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer;
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException;
import org.eclipse.lsp4j.jsonrpc.messages.ResponseError;
import org.eclipse.lsp4j.jsonrpc.messages.ResponseErrorCode;

/**
 * The debug adapter: runs one program (or its tests) on its own thread under a
 * {@link ZenvenexDebuggerImpl} and answers the client's requests about it.
 */
public class ZenvenexDapServer implements IDebugProtocolServer {

	/**
	 * What to run and how.
	 */
	public static final class ServerConfig {
		final String program;
		final boolean noWait;
		final boolean suspendOnEntry;
		final TestMode testMode;
		final TestRunnerAdapter adapter;
		/** Arguments for the program: main(args) in normal mode, the args global in script mode. */
		public List<String> programArgs = new ArrayList<String>();

		/**
		 * @param Program The program file.
		 * @param NoWait Start without waiting for configurationDone.
		 * @param SuspendOnEntry Stop before the first statement.
		 * @param Mode NONE for a program run, else which tests to run.
		 * @param Adapter Runs the tests when Mode is not NONE.
		 */
		public ServerConfig(String Program, boolean NoWait, boolean SuspendOnEntry, TestMode Mode, TestRunnerAdapter Adapter) {
			this.program = Program;
			this.noWait = NoWait;
			this.suspendOnEntry = SuspendOnEntry;
			this.testMode = Mode;
			this.adapter = Adapter;
		}
	}

	/** The one thread the client sees; every script thread is reported as it. */
	private static final int THREAD_ID = 1;

	private final Engine engine;
	private final ZenvenexDebuggerImpl bridge;
	private final ServerConfig cfg;
	private volatile IDebugProtocolClient client = null;
	private volatile Runnable disconnectHook = null;
	private volatile boolean disconnected = false;
	private final CountDownLatch configured = new CountDownLatch(1);
	private java.lang.Thread runThread = null;
	/** Expandable values and scopes by variablesReference, valid until the run resumes. */
	private final Map<Integer, Object> refs = new ConcurrentHashMap<Integer, Object>();
	private final AtomicInteger nextRef = new AtomicInteger(1);
	/** Breakpoints by normalised path, kept to report them verified once their file loads. */
	private final Map<String, List<Breakpoint>> bps = new ConcurrentHashMap<String, List<Breakpoint>>();
	private final AtomicInteger nextBp = new AtomicInteger(1);
	private final Set<String> notifiedSources = ConcurrentHashMap.newKeySet();

	/**
	 * @param TheEngine The engine, already set up (a test runner in test mode).
	 * @param Bridge The debugger attached to it.
	 * @param Cfg What to run.
	 */
	public ZenvenexDapServer(Engine TheEngine, ZenvenexDebuggerImpl Bridge, ServerConfig Cfg) {
		this.engine = TheEngine;
		this.bridge = Bridge;
		this.cfg = Cfg;
		Bridge.setStopListener(this::stopped);
	}

	/**
	 * Sets what runs when the client disconnects.
	 *
	 * @param Hook The hook.
	 */
	public void setDisconnectHook(Runnable Hook) {
		this.disconnectHook = Hook;
	}

	/**
	 * Sets the client proxy events go to; captured output goes there from now on.
	 *
	 * @param Client The client.
	 */
	public void setClient(IDebugProtocolClient Client) {
		this.client = Client;
		OutputCapture.setSink((cat, text) -> {
			if (this.disconnected) return;
			OutputEventArguments o = new OutputEventArguments();
			o.setCategory(cat);
			o.setOutput(text);
			Client.output(o);
		});
	}

	// ----- session -----

	@Override
	public CompletableFuture<Capabilities> initialize(InitializeRequestArguments Args) {
		Capabilities c = new Capabilities();
		c.setSupportsConfigurationDoneRequest(true);
		c.setSupportsEvaluateForHovers(true);
		return CompletableFuture.completedFuture(c);
	}

	@Override
	public CompletableFuture<Void> launch(Map<String, Object> Args) {
		synchronized (this) {
			if (this.runThread == null) {
				this.runThread = new java.lang.Thread(this::runProgram, "zenvenex-dap-run");
				this.runThread.setDaemon(true);
				// Sent here, after the initialize response: the client may now configure.
				this.client.initialized();
				this.runThread.start();
			}
		}
		return CompletableFuture.completedFuture(null);
	}

	@Override
	public CompletableFuture<Void> configurationDone(ConfigurationDoneArguments Args) {
		this.configured.countDown();
		return CompletableFuture.completedFuture(null);
	}

	@Override
	public CompletableFuture<Void> disconnect(DisconnectArguments Args) {
		this.disconnected = true;
		OutputCapture.setSink(null);
		this.engine.cancel();
		this.bridge.terminate();
		this.configured.countDown();
		synchronized (this) {
			if (this.runThread != null) this.runThread.interrupt();
		}
		Runnable h = this.disconnectHook;
		if (h != null) h.run();
		return CompletableFuture.completedFuture(null);
	}

	private void runProgram() {
		int code;
		try {
			if (!this.cfg.noWait) this.configured.await();
			code = this.cfg.testMode != TestMode.NONE ? this.runTests() : this.runMain();
		} catch (InterruptedException e) {
			code = 1;
		}
		// Output still buffered must reach the client before it learns the run is over.
		System.out.flush();
		System.err.flush();
		IDebugProtocolClient c = this.client;
		if (this.disconnected || c == null) return;
		ExitedEventArguments ex = new ExitedEventArguments();
		ex.setExitCode(code);
		c.exited(ex);
		c.terminated(new TerminatedEventArguments());
	}

	/** Runs the program as ZenvenexLang.runScript does, with the same exit codes. */
	private int runMain() {
		String prog = this.cfg.program;
		try {
			if (ZenvenexLang.isScriptModeFileName(prog) || ZenvenexLang.firstLineStartsWithShebang(new File(prog))) {
				String src = ZenvenexLang.stripShebang(Util.read(prog));
				// The full path, not runScript's base name, so frames name a file the client can open.
				this.engine.setScriptFileName(prog);
				this.engine.setScriptMode(true);
				this.engine.evalLine(ZenvenexLang.buildArgsBindingPrelude(this.cfg.programArgs), 0);
				this.loaded();
				ZenvenexType r = this.engine.evalLine(src, 1);
				if (r != null && r.isEx()) {
					this.engine.getLogger().err(((ZenvenexException) r).getText());
					return 1;
				}
			} else {
				this.engine.addMainArgs(this.cfg.programArgs);
				this.engine.parseFile(prog);
				this.loaded();
				this.engine.run();
			}
		} catch (zenvenexException ex) {
			this.engine.getLogger().err(ex.getZenvenexStackTrace());
			return ex.getZenvenexTrace().isBlank() ? 2 : 1;
		} catch (Exception ex) {
			this.engine.getLogger().err(Util.stackTraceToString(ex));
			return 2;
		}
		return 0;
	}

	private int runTests() {
		try {
			this.cfg.adapter.runTests(this.engine, this.cfg.program, this.cfg.testMode, this::loaded, this::notifyLoadedSources);
			return 0;
		} catch (zenvenexException ex) {
			this.engine.getLogger().err(ex.getZenvenexStackTrace());
			return 1;
		} catch (Exception ex) {
			this.engine.getLogger().err(Util.stackTraceToString(ex));
			return 2;
		}
	}

	/** The program is loaded: report breakpoints whose state changed, and arm stop-on-entry. */
	private void loaded() {
		for (Map.Entry<String, List<Breakpoint>> e : this.bps.entrySet()) {
			for (Breakpoint b : e.getValue()) {
				// Checked again now that the classes are parsed; the client hears of changes only.
				boolean was = b.isVerified();
				this.verify(e.getKey(), b);
				if (was != b.isVerified()) {
					BreakpointEventArguments a = new BreakpointEventArguments();
					a.setReason("changed");
					a.setBreakpoint(b);
					this.client.breakpoint(a);
				}
			}
		}
		if (this.cfg.testMode == TestMode.NONE) this.notifyLoadedSources();
		if (this.cfg.suspendOnEntry) this.bridge.stopOnEntry();
	}

	private void notifyLoadedSources() {
		for (String f : this.loadedFiles()) {
			if (!this.notifiedSources.add(f)) continue;
			LoadedSourceEventArguments a = new LoadedSourceEventArguments();
			a.setReason(LoadedSourceEventArgumentsReason.NEW);
			a.setSource(source(f));
			this.client.loadedSource(a);
		}
	}

	/** The program, the included modules and the files of the defined classes, normalised. */
	private Set<String> loadedFiles() {
		Set<String> out = new LinkedHashSet<String>();
		out.add(ZenvenexDebuggerImpl.norm(this.cfg.program));
		for (String f : this.engine.getIncludes()) out.add(ZenvenexDebuggerImpl.norm(f));
		for (astClass c : this.engine.getClasses().values()) {
			if (!c.getFileName().equals("")) out.add(ZenvenexDebuggerImpl.norm(c.getFileName()));
		}
		return out;
	}

	private static Source source(String Path) {
		Source s = new Source();
		s.setPath(Path);
		s.setName(new File(Path).getName());
		return s;
	}

	// ----- breakpoints -----

	@Override
	public CompletableFuture<SetBreakpointsResponse> setBreakpoints(SetBreakpointsArguments Args) {
		String path = ZenvenexDebuggerImpl.norm(Args.getSource().getPath());
		List<Integer> lines = new ArrayList<Integer>();
		if (Args.getBreakpoints() != null) {
			for (SourceBreakpoint sb : Args.getBreakpoints()) lines.add(sb.getLine());
		}
		List<Breakpoint> list = new ArrayList<Breakpoint>();
		for (int line : lines) {
			Breakpoint b = new Breakpoint();
			b.setId(this.nextBp.getAndIncrement());
			b.setLine(line);
			b.setSource(source(path));
			this.verify(path, b);
			list.add(b);
		}
		// All lines go to the debugger at once: a line of a file not loaded yet simply never runs
		// before the file loads.
		this.bps.put(path, list);
		this.bridge.setBreakpoints(path, lines);
		SetBreakpointsResponse r = new SetBreakpointsResponse();
		r.setBreakpoints(list.toArray(new Breakpoint[0]));
		return CompletableFuture.completedFuture(r);
	}

	/**
	 * Verified means the file is loaded and the line can hold a statement: not blank, not only a
	 * comment or brace, and not a class or method header of the parsed file.
	 */
	private void verify(String Path, Breakpoint B) {
		B.setVerified(false);
		if (!this.loadedFiles().contains(Path)) {
			B.setMessage("Pending: the file is not loaded yet.");
			return;
		}
		List<String> text;
		try {
			text = Files.readAllLines(new File(Path).toPath());
		} catch (Exception e) {
			B.setMessage("Cannot read the file.");
			return;
		}
		int line = B.getLine();
		String t = line >= 1 && line <= text.size() ? text.get(line - 1).trim() : "";
		boolean ok = !t.equals("") && !t.startsWith("//") && !t.startsWith("/*") && !t.startsWith("*")
				&& !t.equals("{") && !t.equals("}") && !t.equals("};");
		Set<Integer> headers = new HashSet<Integer>();
		for (astClass c : this.engine.getClasses().values()) {
			if (!ZenvenexDebuggerImpl.norm(c.getFileName()).equals(Path)) continue;
			headers.add(c.getLineNum());
			for (astFunctDef f : c.getFunctions().values()) headers.add(f.getLineNum());
		}
		if (ok && !headers.contains(line)) {
			B.setVerified(true);
			B.setMessage(null);
		} else {
			B.setMessage("No statement on this line.");
		}
	}

	// ----- threads, stack, variables -----

	@Override
	public CompletableFuture<ThreadsResponse> threads() {
		Thread t = new Thread();
		t.setId(THREAD_ID);
		t.setName("main");
		ThreadsResponse r = new ThreadsResponse();
		r.setThreads(new Thread[] {t});
		return CompletableFuture.completedFuture(r);
	}

	@Override
	public CompletableFuture<StackTraceResponse> stackTrace(StackTraceArguments Args) {
		List<CallStack> frames = this.bridge.frames();
		StackFrame[] out = new StackFrame[frames.size()];
		for (int i = 0; i < out.length; i++) {
			CallStack cs = frames.get(i);
			StackFrame f = new StackFrame();
			// Frame ids are indexes into the stop's frames, plus one, as 0 is not a valid id.
			f.setId(i + 1);
			f.setName(cs.getClassName() + "." + cs.getFunctionName());
			f.setLine(cs.getLineNumber());
			f.setColumn(1);
			if (!cs.getFileName().equals("")) f.setSource(source(ZenvenexDebuggerImpl.norm(cs.getFileName())));
			out[i] = f;
		}
		StackTraceResponse r = new StackTraceResponse();
		r.setStackFrames(out);
		r.setTotalFrames(out.length);
		return CompletableFuture.completedFuture(r);
	}

	@Override
	public CompletableFuture<ScopesResponse> scopes(ScopesArguments Args) {
		Environment env = this.bridge.frameEnv(Args.getFrameId() - 1);
		List<Scope> out = new ArrayList<Scope>();
		if (env != null) {
			out.add(scope("Locals", "locals", this.ref(env.getLocals())));
			if (env.getClassInstance() != null) out.add(scope("This", null, this.ref(env.getClassInstance())));
		}
		ScopesResponse r = new ScopesResponse();
		r.setScopes(out.toArray(new Scope[0]));
		return CompletableFuture.completedFuture(r);
	}

	private static Scope scope(String Name, String Hint, int Ref) {
		Scope s = new Scope();
		s.setName(Name);
		s.setPresentationHint(Hint);
		s.setVariablesReference(Ref);
		return s;
	}

	private int ref(Object Value) {
		int id = this.nextRef.getAndIncrement();
		this.refs.put(id, Value);
		return id;
	}

	@Override
	public CompletableFuture<VariablesResponse> variables(VariablesArguments Args) {
		Object v = this.refs.get(Args.getVariablesReference());
		// Children as InspectorModel.childrenOf lists them: list items by index, map entries and
		// members by sorted name.
		Map<String, ZenvenexType> kids = new TreeMap<String, ZenvenexType>();
		List<Variable> out = new ArrayList<Variable>();
		if (v instanceof ZenvenexList) {
			List<ZenvenexType> items = ((ZenvenexList) v).getValue();
			for (int i = 0; i < items.size(); i++) out.add(this.variable("[" + i + "]", items.get(i)));
		} else if (v instanceof ZenvenexMap) {
			kids.putAll(((ZenvenexMap) v).getValue());
		} else if (v instanceof ZenvenexObject) {
			Members m = ((ZenvenexObject) v).getMembersOrNull();
			if (m != null) kids.putAll(m.getMap());
		} else if (v instanceof Members) {
			kids.putAll(((Members) v).getMap());
		}
		for (Map.Entry<String, ZenvenexType> e : kids.entrySet()) out.add(this.variable(e.getKey(), e.getValue()));
		VariablesResponse r = new VariablesResponse();
		r.setVariables(out.toArray(new Variable[0]));
		return CompletableFuture.completedFuture(r);
	}

	private Variable variable(String Name, ZenvenexType Value) {
		Variable var = new Variable();
		var.setName(Name);
		var.setValue(Value == null ? "null" : Value.getReprString());
		var.setType(typeLabel(Value));
		var.setVariablesReference(expandable(Value) ? this.ref(Value) : 0);
		return var;
	}

	private static boolean expandable(ZenvenexType Value) {
		if (Value instanceof ZenvenexList) return !((ZenvenexList) Value).getValue().isEmpty();
		if (Value instanceof ZenvenexMap) return !((ZenvenexMap) Value).getValue().isEmpty();
		return Value instanceof ZenvenexObject && ((ZenvenexObject) Value).getMembersOrNull() != null;
	}

	/** The type as the inspector shows it: the class name for objects, else int, str, list... */
	private static String typeLabel(ZenvenexType Value) {
		if (Value == null) return "null";
		if (Value.getType() == cType.cObject && ((ZenvenexObject) Value).getClassDef() != null) {
			return ((ZenvenexObject) Value).getClassDef().getName();
		}
		return Value.getType().name().substring(1).toLowerCase(Locale.ROOT);
	}

	// ----- execution control -----

	private <T> CompletableFuture<T> resume(int Mode, T Response) {
		this.refs.clear();
		// lsp4j writes the response in thenAccept on a completed future, so the program resumes
		// only after it: its next stopped event cannot reach the client first.
		CompletableFuture<T> f = new CompletableFuture<T>() {
			@Override
			public CompletableFuture<Void> thenAccept(Consumer<? super T> Action) {
				CompletableFuture<Void> sent = super.thenAccept(Action);
				ZenvenexDapServer.this.bridge.resume(Mode);
				return sent;
			}
		};
		f.complete(Response);
		return f;
	}

	@Override
	public CompletableFuture<ContinueResponse> continue_(ContinueArguments Args) {
		ContinueResponse r = new ContinueResponse();
		r.setAllThreadsContinued(true);
		return this.resume(ZenvenexDebuggerImpl.RUN, r);
	}

	@Override
	public CompletableFuture<Void> next(NextArguments Args) {
		return this.resume(ZenvenexDebuggerImpl.STEP_OVER, null);
	}

	@Override
	public CompletableFuture<Void> stepIn(StepInArguments Args) {
		return this.resume(ZenvenexDebuggerImpl.STEP_IN, null);
	}

	@Override
	public CompletableFuture<Void> stepOut(StepOutArguments Args) {
		return this.resume(ZenvenexDebuggerImpl.STEP_OUT, null);
	}

	@Override
	public CompletableFuture<Void> pause(PauseArguments Args) {
		this.bridge.pause();
		return CompletableFuture.completedFuture(null);
	}

	private void stopped(String Reason) {
		IDebugProtocolClient c = this.client;
		if (c == null || this.disconnected) return;
		StoppedEventArguments a = new StoppedEventArguments();
		a.setReason(Reason);
		a.setThreadId(THREAD_ID);
		a.setAllThreadsStopped(true);
		c.stopped(a);
	}

	@Override
	public CompletableFuture<EvaluateResponse> evaluate(EvaluateArguments Args) {
		Environment env = Args.getFrameId() == null ? this.bridge.frameEnv(0) : this.bridge.frameEnv(Args.getFrameId() - 1);
		if (env == null) return failed("Evaluate needs a stopped frame.");
		String src = Args.getExpression().trim();
		// Every statement ends in ';', which an expression typed by a user usually lacks; an if,
		// while, for or try ends in its block instead, but a map or fn ending in '}' needs one.
		if (!src.endsWith(";") && !(src.endsWith("}") && src.matches("(?s)(if|while|for|try)\\b.*"))) src += ";";
		ZenvenexType v;
		try {
			v = this.engine.evalInEnvironment(src, env);
		} catch (zenvenexException e) {
			return failed(e.getMessage());
		}
		if (v != null && v.isEx()) return failed(((ZenvenexException) v).getId() + ": " + ((ZenvenexException) v).getText());
		EvaluateResponse r = new EvaluateResponse();
		r.setResult(v == null ? "" : v.getReprString());
		r.setType(v == null ? null : typeLabel(v));
		r.setVariablesReference(expandable(v) ? this.ref(v) : 0);
		return CompletableFuture.completedFuture(r);
	}

	private static <T> CompletableFuture<T> failed(String Message) {
		CompletableFuture<T> f = new CompletableFuture<T>();
		f.completeExceptionally(new ResponseErrorException(new ResponseError(ResponseErrorCode.InvalidRequest, Message, null)));
		return f;
	}
}
