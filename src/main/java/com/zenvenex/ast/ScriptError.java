package com.zenvenex.ast;

import com.zenvenex.types.ZenvenexException;

/**
 * Carries a script exception value up the Java stack while a script runs. A cancellation is
 * marked so script try/catch cannot swallow it.
 */
public class ScriptError extends RuntimeException {
  private static final long serialVersionUID = 1L;
  /** The exception value. */
  public final ZenvenexException ex;
  /** True for EXECUTION_CANCELLED, which try/catch does not catch. */
  public final boolean cancel;

  /**
   * Wraps an exception value.
   * @param Ex the value
   * @param Cancel true for a cancellation
   */
  public ScriptError(ZenvenexException Ex, boolean Cancel) {
    super(Ex.getId() + ": " + Ex.getText(), null, false, false);
    this.ex = Ex;
    this.cancel = Cancel;
  }
}
