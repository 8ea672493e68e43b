package com.zenvenex.stdlib;

import java.util.ArrayList;
import java.util.List;

/**
 * A loaded test class: its tests in declaration order and the names of its hook methods, where
 * "" means the hook is not declared.
 */
public class UnitTestClass {
  private final String className;
  private final List<UnitTest> tests = new ArrayList<UnitTest>();
  String before = "";
  String beforeEach = "";
  String onTestFail = "";
  String afterEach = "";
  String after = "";

  /**
   * Builds an empty test class.
   * @param ClassName the script class name
   */
  public UnitTestClass(String ClassName) {
    this.className = ClassName;
  }

  /**
   * Gets the script class name.
   * @return String
   */
  public String getClassName() {
    return this.className;
  }

  /**
   * Gets the tests in declaration order.
   * @return List
   */
  public List<UnitTest> getTests() {
    return this.tests;
  }

  /** @return the @Before method, or "" */
  public String getBeforeFunctionName() {
    return this.before;
  }

  /** @return the @After method, or "" */
  public String getAfterFunctionName() {
    return this.after;
  }

  /** @return true when a @BeforeEach method is declared */
  public boolean hasBeforeEach() {
    return !this.beforeEach.equals("");
  }

  /** @return the @BeforeEach method, or "" */
  public String getBeforeEachFunctionName() {
    return this.beforeEach;
  }

  /** @return true when an @AfterEach method is declared */
  public boolean hasAfterEach() {
    return !this.afterEach.equals("");
  }

  /** @return the @AfterEach method, or "" */
  public String getAfterEachFunctionName() {
    return this.afterEach;
  }

  /** @return true when an @OnTestFail method is declared */
  public boolean hasOnTestFail() {
    return !this.onTestFail.equals("");
  }

  /** @return the @OnTestFail method, or "" */
  public String getOnTestFailFunctionName() {
    return this.onTestFail;
  }
}
