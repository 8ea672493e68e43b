package com.jalsalix.agr.ai;

import com.jalsalix.agr.sandbox.SandboxResult;

/**
 * What one write of the Hogan loop came to: the program, where it goes, whether it may run, and
 * the texts reported with it. Every text getter returns a non-null string.
 */
public final class LoopResult {

    /** How the write ended. */
    public enum Outcome {
        /** The program passed the sandbox: it parsed and ran headless without error. */
        PASSED,
        /** The sandbox rejected the program (parse, run, time-out or a denied action). */
        FAILED,
        /** The program was checked only in part (it parsed), so it is neither passed nor failed. */
        UNVERIFIED,
        /** Chat-bound code, which is shown and never checked. */
        UNCHECKED,
        /** The reply held no program. */
        NO_PROGRAM,
        /** The write itself failed. */
        ERROR
    }

    private final Outcome outcome;
    private final String program;
    private final HoganPrompts.Destination destination;
    private final String note;
    private final String checkMessage;
    private final String errorText;
    private final String workSummary;

    private LoopResult(Outcome outcome, String program, HoganPrompts.Destination destination, String note,
                       String checkMessage, String errorText, String workSummary) {
        this.outcome = outcome;
        this.program = program == null ? "" : program;
        this.destination = destination == null ? HoganPrompts.Destination.CHAT : destination;
        this.note = note == null ? "" : note;
        this.checkMessage = checkMessage == null ? "" : checkMessage;
        this.errorText = errorText == null ? "" : errorText;
        this.workSummary = workSummary;
    }

    /** A reply without a code block; its prose has already been streamed to the chat. */
    public static LoopResult noProgram(String prose, HoganPrompts.Destination destination, long elapsedMs) {
        String note = prose == null || prose.isBlank()
                ? "The model gave no reply to that."
                : "That reply holds no program, so nothing was checked or delivered.";
        return new LoopResult(Outcome.NO_PROGRAM, "", destination, note, "", "", summary("No program", elapsedMs));
    }

    /** The write step failed; {@code note} says why. */
    public static LoopResult error(String note, long elapsedMs) {
        return new LoopResult(Outcome.ERROR, "", HoganPrompts.Destination.CHAT, note, "", "", summary("Stopped", elapsedMs));
    }

    /** Code for the chat, which is shown as written and never checked. */
    public static LoopResult unchecked(String program, String prose, HoganPrompts.Flavour flavour, long elapsedMs) {
        return new LoopResult(Outcome.UNCHECKED, program, HoganPrompts.Destination.CHAT, "",
                "Not checked: code for the chat is shown as written.", "", summary(wrote(program, flavour), elapsedMs));
    }

    /**
     * A program the sandbox could judge only in part; {@code note} says what was not checked.
     *
     * @param partial the sandbox run that was made, or {@code null}; its error text is reported.
     */
    public static LoopResult unverified(String program, String prose, HoganPrompts.Flavour flavour,
                                        HoganPrompts.Destination destination, SandboxResult partial, String note,
                                        long elapsedMs) {
        return new LoopResult(Outcome.UNVERIFIED, program, destination, "", "Not verified: " + note,
                partial == null ? "" : partial.getErrorText(), summary(wrote(program, flavour), elapsedMs));
    }

    /** A program the sandbox ran: PASSED when it ran clean, else FAILED with the sandbox's error text. */
    public static LoopResult from(SandboxResult checked, String program, String prose, HoganPrompts.Flavour flavour,
                                  HoganPrompts.Destination destination, long elapsedMs) {
        String message = switch (checked.getFailedStage()) {
            case NONE -> "Checked: it parsed and ran headless in the sandbox without error.";
            case PARSE -> "Check failed: it does not parse.";
            case RUN -> "Check failed: it stopped with an error when run in the sandbox.";
            case TIMEOUT -> "Check failed: it did not finish within the sandbox's time limit.";
            case DENIED -> "Check failed: it tried something the sandbox does not allow (SECURITY_DENIED).";
        };
        return new LoopResult(checked.isOk() ? Outcome.PASSED : Outcome.FAILED, program, destination, "", message,
                checked.getErrorText(), summary(wrote(program, flavour) + ", checked in the sandbox", elapsedMs));
    }

    /** How the write ended. */
    public Outcome getOutcome() {
        return outcome;
    }

    /** The error text for ERROR, the notice for NO_PROGRAM; else empty. */
    public String getNote() {
        return note;
    }

    /** Where the program goes; CHAT for a result without one. */
    public HoganPrompts.Destination getDestination() {
        return destination;
    }

    /** Only a program that passed the sandbox may be run in the live engine for the user. */
    public boolean mayExecute() {
        return outcome == Outcome.PASSED;
    }

    /** The program; empty when there is none. */
    public String getProgram() {
        return program;
    }

    /** One line on what the sandbox made of the program; empty when it was not consulted. */
    public String getCheckMessage() {
        return checkMessage;
    }

    /** The sandbox's error text; empty when there was none. */
    public String getErrorText() {
        return errorText;
    }

    /** What was done and how long it took, for example "Wrote 12 lines in 3.4 s." */
    public String getWorkSummary() {
        return workSummary;
    }

    private static String wrote(String program, HoganPrompts.Flavour flavour) {
        long lines = program == null ? 0 : program.lines().count();
        return "Wrote " + lines + (lines == 1 ? " line" : " lines") + (flavour == HoganPrompts.Flavour.FXGL ? " of FXGL" : "");
    }

    private static String summary(String what, long elapsedMs) {
        return String.format("%s in %.1f s.", what, elapsedMs / 1000.0);
    }
}
