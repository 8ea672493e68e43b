package com.zenvenex.ast;

import com.zenvenex.types.ZenvenexException;

/**
 * The engine's checked exception. A runtime error carries its script trace in
 * getZenvenexTrace(); parse and other errors leave the trace blank.
 */
public class zenvenexException extends Exception {
  private static final long serialVersionUID = 1L;
  private final String trace;

  /**
   * Creates an exception with a message and no script trace.
   * @param Message the message
   */
  public zenvenexException(String Message) {
    super(Message);
    this.trace = "";
  }

  /**
   * Creates an exception from an uncaught script exception value.
   * @param Ex the exception value
   */
  public zenvenexException(ZenvenexException Ex) {
    super(Ex.getId() + ": " + Ex.getText());
    String st = Ex.getStackTrace();
    // A blank trace would read as "not a runtime error", so the raise line stands in for it.
    this.trace = (st == null || st.isBlank()) ? "\t[line " + Ex.getLineNumber() + "]\n" : st;
  }

  /**
   * Gets the script frames, blank for parse and other errors.
   * @return String
   */
  public String getZenvenexTrace() {
    return this.trace;
  }

  /**
   * Gets the message followed by the script frames.
   * @return String
   */
  public String getZenvenexStackTrace() {
    String msg = this.getMessage();
    if (this.trace.isBlank()) return msg;
    return msg + "\n" + this.trace.stripTrailing();
  }
}
