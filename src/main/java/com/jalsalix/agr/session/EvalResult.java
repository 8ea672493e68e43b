package com.jalsalix.agr.session;

/**
 * The display-ready outcome of an evaluation: a value, nothing, or an error,
 * each with its text.
 */
public final class EvalResult {

    /** How the evaluation ended. */
    public enum Kind { VALUE, EMPTY, ERROR }

    private final Kind kind;
    private final String text;

    /**
     * Instances come only from the three factories.
     */
    private EvalResult(Kind kind, String text) {
        this.kind = kind;
        this.text = text;
    }

    /** @return a result carrying a displayable value. */
    public static EvalResult value(String text) {
        return new EvalResult(Kind.VALUE, text);
    }

    /** @return a result for an evaluation that produced no value. */
    public static EvalResult empty() {
        // The text is "" rather than null, so callers can display it directly.
        return new EvalResult(Kind.EMPTY, "");
    }

    /** @return a result carrying an error message. */
    public static EvalResult error(String text) {
        return new EvalResult(Kind.ERROR, text);
    }

    public Kind getKind() { return kind; }
    public String getText() { return text; }
    /**
     * Only ERROR counts as a failure; an EMPTY result is not an error.
     */
    public boolean isError() { return kind == Kind.ERROR; }
}
