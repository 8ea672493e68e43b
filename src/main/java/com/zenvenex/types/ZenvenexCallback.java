package com.zenvenex.types;

import com.zenvenex.Environment;
import com.zenvenex.ast.Interp;
import com.zenvenex.ast.ScriptError;
import com.zenvenex.ast.astNode;

import java.util.List;

/**
 * A function value made by {@code fn (a, b) { ... }}. It captures the environment it was created
 * in and may be called from any thread.
 */
public class ZenvenexCallback extends ZenvenexType {
  private final Environment env;
  private final List<String> params;
  private final List<astNode> body;
  private final String fileName;
  private final int lineNum;

  /**
   * Creates a callback.
   * @param Env the captured environment
   * @param Params parameter names
   * @param Body the statements
   * @param FileName the file it was written in
   * @param LineNum the line of the fn keyword
   */
  public ZenvenexCallback(Environment Env, List<String> Params, List<astNode> Body, String FileName, int LineNum) {
    this.env = Env;
    this.params = Params;
    this.body = Body;
    this.fileName = FileName;
    this.lineNum = LineNum;
  }

  /**
   * Calls the callback. Never throws: a script error, a cancellation or a Java failure comes
   * back as a ZenvenexException value.
   * @param Env the caller's environment (its frame parents the call), may be null
   * @param Args the arguments; missing ones are null, extra ones ignored
   * @return the result, never Java null
   */
  public ZenvenexType call(Environment Env, ZenvenexList Args) {
    try {
      return Interp.invokeCallback(Env, this, Args == null ? new ZenvenexList().getValue() : Args.getValue());
    } catch (ScriptError e) {
      return e.ex;
    } catch (RuntimeException | StackOverflowError e) {
      return Interp.makeEx(Env != null ? Env : this.env, "JAVA_EXCEPTION", String.valueOf(e), String.valueOf(e), "Java");
    }
  }

  /**
   * Gets the captured environment.
   * @return Environment
   */
  public Environment getEnv() {
    return this.env;
  }

  /**
   * Gets the parameter names.
   * @return List
   */
  public List<String> getParams() {
    return this.params;
  }

  /**
   * Gets the body statements.
   * @return List
   */
  public List<astNode> getBody() {
    return this.body;
  }

  /**
   * Gets the file the callback was written in.
   * @return String
   */
  public String getFileName() {
    return this.fileName;
  }

  /**
   * Gets the line of the fn keyword.
   * @return int
   */
  public int getLineNum() {
    return this.lineNum;
  }

  @Override
  public cType getType() {
    return cType.cCallback;
  }

  @Override
  public String getValueString() {
    return "fn(" + String.join(", ", this.params) + ")";
  }
}
