package com.zenvenex;

/**
 * Debugger hook. When one is set on the engine, onStatement runs before each statement on the
 * thread running it; env.getCallStack() then holds the current file and line.
 */
public interface DebuggerInt {
  /**
   * Called before a statement runs; may block to pause the script.
   * @param Env the statement's environment
   */
  void onStatement(Environment Env);
}
