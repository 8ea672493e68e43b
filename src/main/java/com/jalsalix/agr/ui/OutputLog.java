package com.jalsalix.agr.ui;

import com.zenvenex.LoggingInt;

import javafx.application.Platform;

/**
 * A {@link LoggingInt} that prints Zenvenex script output into the Output pane,
 * so the script's print / log / info / warn / err text appears there.
 * Trace and debug output are dropped.
 *
 * <p>All output is moved onto the JavaFX Application Thread before it touches
 * {@link Shell#output}, so callers may be on any thread.
 */
public final class OutputLog implements LoggingInt {

	private final Shell shell;

	public OutputLog(Shell shell) {
		this.shell = shell;
	}

	@Override
	public void log(String str) {
		// log, info, warn, err and println add a newline; print does not.
		emit(str + "\n", "out-log");
	}

	@Override
	public void trc(String str) {
		// Trace output is suppressed in the Output pane.
	}

	@Override
	public void dbg(String str) {
		// Debug output is suppressed in the Output pane.
	}

	@Override
	public void info(String str) {
		emit(str + "\n", "out-info");
	}

	@Override
	public void warn(String str) {
		emit(str + "\n", "out-warn");
	}

	@Override
	public void err(String str) {
		emit(str + "\n", "out-err");
	}

	@Override
	public void print(String text) {
		emit(text, "out-print");
	}

	@Override
	public void println(String text) {
		emit(text + "\n", "out-print");
	}

	/** Appends {@code text} to the Output pane on the FX Application Thread. */
	private void emit(String text, String styleClass) {
		Runnable r = () -> shell.output(text, styleClass);
		// On the FX thread the text is written at once. Other threads queue it with runLater,
		// which runs tasks in the order they were submitted.
		if (Platform.isFxApplicationThread()) {
			r.run();
		} else {
			Platform.runLater(r);
		}
	}

}
