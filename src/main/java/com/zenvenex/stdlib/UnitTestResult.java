package com.zenvenex.stdlib;

/**
 * Tally of one test class run: total always equals passed + failed + skipped.
 */
public class UnitTestResult {
  /** Tests seen, whether run or not. */
  public int total = 0;
  /** Tests that returned 0 or nothing and threw nothing. */
  public int passed = 0;
  /** Tests that threw, returned non-zero or overran their timeout. */
  public int failed = 0;
  /** Tests marked skip or filtered out by tags. */
  public int skipped = 0;

  /**
   * Empty tally.
   */
  public UnitTestResult() {
  }
}
