package com.zenvenex.ast;

import com.zenvenex.Environment;
import com.zenvenex.types.ZenvenexType;

import java.util.List;

/**
 * A parsed piece of source: its top-level statements.
 */
public class astStatementList {
  final List<astNode> stmts;
  final String fileName;

  astStatementList(List<astNode> Stmts, String FileName) {
    this.stmts = Stmts;
    this.fileName = FileName;
  }

  /**
   * Runs the statements in the given environment and returns the value of the last statement
   * if it was an expression statement, else null. Script errors propagate as ScriptError.
   * @param Env the environment
   * @return ZenvenexType or null
   */
  public ZenvenexType run(Environment Env) {
    return Interp.execBlock(Env, this.stmts, true);
  }

  /**
   * Gets the statements (used when loading a module or a normal-mode file).
   * @return List of statements
   */
  public List<astNode> getStatements() {
    return this.stmts;
  }
}
