package com.jalsalix.agr.sandbox;

/**
 * The outcome of one sandboxed execution: whether it succeeded, the raw error
 * text on failure, the console output the program produced, and the wall-clock
 * time.
 *
 * <p>{@link #getErrorText()} returns the error text unchanged; a flattened
 * single-line variant is provided for prompts or logs that want one line.
 */
public final class SandboxResult {

    /** Which stage ended the run, or {@link #NONE} on success. */
    public enum Stage { NONE, PARSE, RUN, TIMEOUT, DENIED }

    private final Stage failedStage;
    private final String errorText;
    private final String consoleOutput;
    private final long elapsedMillis;

    /**
     * Instances come only from ok and failed.
     */
    private SandboxResult(Stage failedStage, String errorText, String consoleOutput, long elapsedMillis) {
        this.failedStage = failedStage;
        this.errorText = errorText;
        this.consoleOutput = consoleOutput;
        this.elapsedMillis = elapsedMillis;
    }

    /** A passing result carrying the program's console output. */
    public static SandboxResult ok(String consoleOutput, long elapsedMillis) {
        // Error text is "" on success, so the flattened text is "" as well.
        return new SandboxResult(Stage.NONE, "", consoleOutput, elapsedMillis);
    }

    /** A failing result for the given stage with its raw error text. */
    public static SandboxResult failed(Stage stage, String errorText, String consoleOutput, long elapsedMillis) {
        // The error text may be null; the flattened form then returns "".
        return new SandboxResult(stage, errorText, consoleOutput, elapsedMillis);
    }

    /** @return true if the run completed with no error. */
    public boolean isOk() {
        // Success depends only on the stage, so failed(Stage.NONE, ...) also reports ok.
        return failedStage == Stage.NONE;
    }

    /** @return the stage that failed, or {@link Stage#NONE} on success. */
    public Stage getFailedStage() {
        return failedStage;
    }

    /**
     * @return the raw error text exactly as it was recorded (multi-line, no
     *         truncation). Empty on success.
     */
    public String getErrorText() {
        return errorText;
    }

    /** @return everything the program printed to the engine console during the run. */
    public String getConsoleOutput() {
        return consoleOutput;
    }

    /** @return wall-clock time the sandbox run took, in milliseconds. */
    public long getElapsedMillis() {
        return elapsedMillis;
    }

    /**
     * @return the error text with line breaks collapsed to " | " for a one-line
     *         prompt or log. Whitespace-only; no semantic reformatting.
     */
    public String getFlattenedErrorText() {
        if (errorText == null || errorText.isEmpty()) return "";
        // CRLF is normalised first so no stray \r remains. For example, "a\r\nb\nc" becomes "a | b
        // | c". A lone \r is left as it is.
        return errorText.replace("\r\n", "\n").replace("\n", " | ");
    }
}
