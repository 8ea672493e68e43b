package com.zenvenex.stdlib;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * One @Test method of a test class, with the arguments of its annotation.
 */
public class UnitTest {
  private final String className;
  private final String functionName;
  private final boolean skip;
  private final long timeoutMs;
  private final Set<String> tags;

  /**
   * Builds a test.
   * @param ClassName the class the test belongs to
   * @param FunctionName the test method
   * @param Skip true when @Test(skip = true)
   * @param TimeoutMs the @Test timeout in ms; 0 or less means none
   * @param Tags the test's own tags together with its class's
   */
  public UnitTest(String ClassName, String FunctionName, boolean Skip, long TimeoutMs, Set<String> Tags) {
    this.className = ClassName;
    this.functionName = FunctionName;
    this.skip = Skip;
    this.timeoutMs = TimeoutMs;
    this.tags = new LinkedHashSet<String>(Tags);
  }

  /**
   * Gets the prefix of the test's log line; the runner appends PASSED, FAILED or SKIPPED.
   * @return String
   */
  public String getTestDisplayString() {
    return "  " + this.className + "." + this.functionName + " ... ";
  }

  /**
   * True when the test is marked skip.
   * @return boolean
   */
  public boolean getSkip() {
    return this.skip;
  }

  /**
   * Gets the timeout in ms; 0 or less means no limit.
   * @return long
   */
  public long getTimeoutMs() {
    return this.timeoutMs;
  }

  /**
   * Gets the test method's name.
   * @return String
   */
  public String getFunctionName() {
    return this.functionName;
  }

  /**
   * Gets the tags the filters look at: the test's and its class's.
   * @return Set
   */
  public Set<String> getTags() {
    return this.tags;
  }
}
