package com.jalsalix.agr.sandbox;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Immutable description of a sandboxed execution.
 *
 * <p>The {@code program} is the Zenvenex script text; {@code includePaths} are
 * extra include directories exposed to the engine. The {@code preamble} is
 * evaluated before the program; {@code timeoutMillis} is the wall-clock budget
 * enforced by the cancel watchdog; {@code mode} selects a parse-only check
 * versus a full headless run.
 */
public final class SandboxRequest {

    /** How much of the pipeline to exercise. */
    public enum Mode {
        /** Parse only: catches grammar/syntax errors, never executes the program. */
        PARSE_ONLY,
        /** Evaluate the preamble and execute the program headless. */
        HEADLESS
    }

    private final String program;
    private final List<Path> includePaths;
    private final String preamble;
    private final long timeoutMillis;
    private final Mode mode;

    /**
     * @param program      the full Zenvenex source to sandbox (required).
     * @param includePaths extra include directories to expose to the engine (may be null or empty).
     * @param preamble     prefix evaluated before the program. Null uses the
     *                     default {@code include fx; include agr;}.
     * @param timeoutMillis wall-clock budget in milliseconds; must be > 0.
     * @param mode         parse-only vs headless execution.
     */
    public SandboxRequest(String program,
                          List<Path> includePaths,
                          String preamble,
                          long timeoutMillis,
                          Mode mode) {
        // An empty program is accepted; only null is rejected.
        if (program == null) {
            throw new IllegalArgumentException("program is required");
        }
        // A zero budget would make the latch wait return at once, so every run would time out.
        if (timeoutMillis <= 0) {
            throw new IllegalArgumentException("timeoutMillis must be > 0, got " + timeoutMillis);
        }
        if (mode == null) {
            throw new IllegalArgumentException("mode is required");
        }
        this.program = program;
        // The paths are copied, so later changes to the caller's list do not reach this request.
        // Null becomes an empty list, so callers can iterate without a null check.
        this.includePaths = new ArrayList<>();
        if (includePaths != null) {
            this.includePaths.addAll(includePaths);
        }
        // Null is kept as given; the runner substitutes the default includes, and a blank value
        // means no preamble.
        this.preamble = preamble;
        this.timeoutMillis = timeoutMillis;
        this.mode = mode;
    }

    /** @return the Zenvenex source. */
    public String getProgram() {
        return program;
    }

    /** @return the extra include directories exposed to the engine. */
    public List<Path> getIncludePaths() {
        return includePaths;
    }

    /** @return the preamble, or null to use the runner default. */
    public String getPreamble() {
        return preamble;
    }

    /** @return the wall-clock budget in milliseconds. */
    public long getTimeoutMillis() {
        return timeoutMillis;
    }

    /** @return the run mode. */
    public Mode getMode() {
        return mode;
    }
}
