package com.jalsalix.zenvenex.dap;

import com.zenvenex.CallStack;
import com.zenvenex.DebuggerInt;
import com.zenvenex.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * The engine side of the debug adapter: breakpoints by file and line, stepping by call depth,
 * pause, and suspension of the interpreter thread while the client inspects its frames.
 */
public class ZenvenexDebuggerImpl implements DebuggerInt {

	/** Resume modes. */
	static final int RUN = 0, STEP_IN = 1, STEP_OVER = 2, STEP_OUT = 3;

	private final Object lock = new Object();
	/** Normalised path to breakpoint lines. */
	private final Map<String, Set<Integer>> breakpoints = new ConcurrentHashMap<String, Set<Integer>>();
	/** Engine file name to normalised path, as the hook asks for every statement. */
	private final Map<String, String> paths = new ConcurrentHashMap<String, String>();
	/**
	 * The environment last seen at each call depth of a thread, so a stop can show the locals of
	 * the callers too (a CallStack frame does not know its environment).
	 */
	private final ThreadLocal<ArrayList<Environment>> envs = ThreadLocal.withInitial(() -> new ArrayList<Environment>());
	private volatile Consumer<String> stopListener = null;
	private volatile boolean entry = false;
	private volatile boolean pauseRequested = false;
	private volatile boolean terminated = false;
	private int mode = RUN;
	private int stepDepth = 0;
	private boolean suspended = false;
	private int stoppedDepth = 0;
	private List<CallStack> stoppedFrames = new ArrayList<CallStack>();
	private List<Environment> stoppedEnvs = new ArrayList<Environment>();

	/**
	 * Creates a debugger with no breakpoints that runs freely.
	 */
	public ZenvenexDebuggerImpl() {}

	/**
	 * Sets who is told of a stop; it gets the reason (entry, breakpoint, step, pause).
	 *
	 * @param Listener The listener.
	 */
	void setStopListener(Consumer<String> Listener) {
		this.stopListener = Listener;
	}

	/**
	 * Replaces the breakpoints of a file.
	 *
	 * @param Path The file.
	 * @param Lines Its breakpoint lines.
	 */
	void setBreakpoints(String Path, Collection<Integer> Lines) {
		String key = norm(Path);
		if (Lines.isEmpty()) {
			this.breakpoints.remove(key);
		} else {
			this.breakpoints.put(key, new HashSet<Integer>(Lines));
		}
	}

	/**
	 * Stops before the next statement with reason "entry".
	 */
	void stopOnEntry() {
		this.entry = true;
	}

	/**
	 * Stops before the next statement with reason "pause".
	 */
	void pause() {
		this.pauseRequested = true;
	}

	/**
	 * Resumes a stopped run.
	 *
	 * @param Mode RUN, STEP_IN, STEP_OVER or STEP_OUT.
	 */
	void resume(int Mode) {
		synchronized (this.lock) {
			if (!this.suspended) return;
			this.mode = Mode;
			this.stepDepth = this.stoppedDepth;
			this.suspended = false;
			this.lock.notifyAll();
		}
	}

	/**
	 * Ends debugging: a stopped run goes on, and no further stop happens.
	 */
	void terminate() {
		synchronized (this.lock) {
			this.terminated = true;
			this.suspended = false;
			this.lock.notifyAll();
		}
	}

	/**
	 * Gets the frames of the stop, innermost first; empty while running.
	 *
	 * @return List
	 */
	List<CallStack> frames() {
		synchronized (this.lock) {
			return this.suspended ? this.stoppedFrames : new ArrayList<CallStack>();
		}
	}

	/**
	 * Gets the environment of a frame of the stop.
	 *
	 * @param Index Index into frames().
	 * @return Environment, or null when running or not known.
	 */
	Environment frameEnv(int Index) {
		synchronized (this.lock) {
			return this.suspended && Index >= 0 && Index < this.stoppedEnvs.size() ? this.stoppedEnvs.get(Index) : null;
		}
	}

	/**
	 * Normalises a file name so a client's path and an engine file name compare equal.
	 *
	 * @param FileName The name.
	 * @return Absolute normalised path.
	 */
	static String norm(String FileName) {
		if (FileName == null || FileName.equals("")) return "";
		return new File(FileName).toPath().toAbsolutePath().normalize().toString();
	}

	@Override
	public void onStatement(Environment Env) {
		if (this.terminated) return;
		CallStack cs = Env.getCallStack();
		int depth = 0;
		for (CallStack c = cs; c != null; c = c.getParent()) depth++;
		ArrayList<Environment> seen = this.envs.get();
		while (seen.size() > depth) seen.remove(seen.size() - 1);
		while (seen.size() < depth) seen.add(null);
		if (depth > 0) seen.set(depth - 1, Env);

		String reason = null;
		int m;
		int sd;
		synchronized (this.lock) {
			m = this.mode;
			sd = this.stepDepth;
		}
		if (this.entry) {
			this.entry = false;
			reason = "entry";
		} else if (this.pauseRequested) {
			reason = "pause";
		} else if (m == STEP_IN || (m == STEP_OVER && depth <= sd) || (m == STEP_OUT && depth < sd)) {
			reason = "step";
		} else if (cs != null && !this.breakpoints.isEmpty()) {
			String p = this.paths.computeIfAbsent(cs.getFileName(), ZenvenexDebuggerImpl::norm);
			Set<Integer> lines = this.breakpoints.get(p);
			if (lines != null && lines.contains(cs.getLineNumber())) reason = "breakpoint";
		}
		if (reason != null) this.suspend(cs, depth, seen, reason);
	}

	private void suspend(CallStack Top, int Depth, ArrayList<Environment> Seen, String Reason) {
		List<CallStack> frames = new ArrayList<CallStack>();
		List<Environment> fenvs = new ArrayList<Environment>();
		int d = Depth - 1;
		// The blank root frame (no class or function) ends the chain, as in CallStack's traces.
		for (CallStack c = Top; c != null && !c.getClassName().equals(""); c = c.getParent(), d--) {
			Environment e = d >= 0 && d < Seen.size() ? Seen.get(d) : null;
			frames.add(c);
			fenvs.add(e != null && e.getCallStack() == c ? e : null);
		}
		synchronized (this.lock) {
			this.mode = RUN;
			this.pauseRequested = false;
			this.stoppedDepth = Depth;
			this.stoppedFrames = frames;
			this.stoppedEnvs = fenvs;
			this.suspended = true;
		}
		Consumer<String> l = this.stopListener;
		if (l != null) l.accept(Reason);
		synchronized (this.lock) {
			while (this.suspended) {
				try {
					this.lock.wait();
				} catch (InterruptedException e) {
					// A cancel or test timeout interrupts the thread: let it run on and unwind.
					this.suspended = false;
					Thread.currentThread().interrupt();
				}
			}
		}
	}
}
