package com.jalsalix.zenvenex.dap;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BiConsumer;

/**
 * Redirects System.out and System.err, so that prints of the script and the engine cannot corrupt
 * the JSON-RPC stream on stdout; while a session has a sink they become DAP output events.
 */
public final class OutputCapture {

	private static PrintStream originalOut = null;
	private static PrintStream originalErr = null;
	/** Gets (category, text); null sends the text to the original stderr. */
	private static volatile BiConsumer<String, String> sink = null;
	/** Set while the sink runs, so anything the protocol layer prints meanwhile cannot loop back. */
	private static final ThreadLocal<boolean[]> busy = ThreadLocal.withInitial(() -> new boolean[1]);

	private OutputCapture() {}

	/**
	 * Saves the real streams and installs the capturing ones; a second call does nothing.
	 */
	public static synchronized void install() {
		if (originalOut != null) return;
		originalOut = System.out;
		originalErr = System.err;
		System.setOut(new PrintStream(new Line("stdout"), true, StandardCharsets.UTF_8));
		System.setErr(new PrintStream(new Line("stderr"), true, StandardCharsets.UTF_8));
	}

	/**
	 * Gets the stdout the process started with, where stdio mode writes protocol frames.
	 *
	 * @return PrintStream, null before install.
	 */
	public static PrintStream getOriginalOut() {
		return originalOut;
	}

	/**
	 * Gets the stderr the process started with.
	 *
	 * @return PrintStream, null before install.
	 */
	public static PrintStream getOriginalErr() {
		return originalErr;
	}

	/**
	 * Sets where captured text goes.
	 *
	 * @param Sink Gets (category, text), or null for the original stderr.
	 */
	static void setSink(BiConsumer<String, String> Sink) {
		sink = Sink;
	}

	/** Collects bytes up to a line end or flush and hands the text on. */
	private static final class Line extends OutputStream {
		private final String category;
		private final ByteArrayOutputStream buf = new ByteArrayOutputStream();

		Line(String Category) {
			this.category = Category;
		}

		@Override
		public synchronized void write(int B) {
			this.buf.write(B);
			if (B == '\n') this.flush();
		}

		@Override
		public synchronized void write(byte[] B, int Off, int Len) {
			this.buf.write(B, Off, Len);
			for (int i = Off; i < Off + Len; i++) {
				if (B[i] == '\n') {
					this.flush();
					return;
				}
			}
		}

		@Override
		public synchronized void flush() {
			if (this.buf.size() == 0) return;
			String text = this.buf.toString(StandardCharsets.UTF_8);
			this.buf.reset();
			BiConsumer<String, String> s = sink;
			boolean[] b = busy.get();
			if (s == null || b[0]) {
				originalErr.print(text);
				originalErr.flush();
				return;
			}
			b[0] = true;
			try {
				s.accept(this.category, text);
			} finally {
				b[0] = false;
			}
		}
	}
}
