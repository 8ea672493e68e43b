package com.zenvenex.stdlib;

import com.zenvenex.Engine;
import com.zenvenex.Environment;
import com.zenvenex.SecurityManagerInt;
import com.zenvenex.ast.astClass;
import com.zenvenex.ast.astFunctDef;
import com.zenvenex.ast.zenvenexException;
import com.zenvenex.types.ZenvenexBool;
import com.zenvenex.types.ZenvenexInt;
import com.zenvenex.types.ZenvenexList;
import com.zenvenex.types.ZenvenexString;
import com.zenvenex.types.ZenvenexType;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An engine that runs the unit tests written in Zenvenex. A test class is a class annotated @Test
 * or one with at least one @Test method; subclasses decide how one class is run.
 */
public abstract class UnitTestRunner extends Engine {
  private final String name;
  private final String description;
  private final List<UnitTestClass> testClasses = new ArrayList<UnitTestClass>();
  private Set<String> includeTags = new LinkedHashSet<String>();
  private Set<String> excludeTags = new LinkedHashSet<String>();

  /**
   * Builds the runner.
   * @param SecMan the security manager
   * @param Name the name of the run, usually the test file
   * @param Description what the run is
   * @throws Exception if the engine cannot be built
   */
  public UnitTestRunner(SecurityManagerInt SecMan, String Name, String Description) throws Exception {
    super(SecMan);
    this.name = Name;
    this.description = Description;
  }

  /**
   * Runs one test class and tallies it.
   * @param TestClass the class
   * @return the tally
   * @throws zenvenexException when the class cannot be run (for example its @Before threw)
   */
  public abstract UnitTestResult runClass(UnitTestClass TestClass) throws zenvenexException;

  /**
   * Sets the tags a test needs, all of them, to run.
   * @param Tags the tags
   */
  public void setIncludeTags(LinkedHashSet<String> Tags) {
    this.includeTags = Tags;
  }

  /**
   * Sets the tags that keep a test from running, any one of them.
   * @param Tags the tags
   */
  public void setExcludeTags(LinkedHashSet<String> Tags) {
    this.excludeTags = Tags;
  }

  /**
   * True when the tag filters let the test run; its tags include its class's tags, so the filters
   * apply to whole classes too.
   * @param Test the test
   * @return boolean
   */
  public boolean shouldRun(UnitTest Test) {
    if (!Test.getTags().containsAll(this.includeTags)) return false;
    for (String t : this.excludeTags) {
      if (Test.getTags().contains(t)) return false;
    }
    return true;
  }

  /**
   * Loads the test classes of every loaded file: the parsed file and what it includes.
   */
  public void loadAllTestClasses() {
    this.loadTestClasses(null);
  }

  /**
   * Loads the test classes declared in one file.
   * @param File the file, as given to parseFile
   */
  public void loadTestClasses(String File) {
    String want = File == null ? null : File.replace('\\', '/');
    List<astClass> classes = new ArrayList<astClass>(this.getClasses().values());
    // Declaration order, file by file, so runs are repeatable.
    classes.sort(Comparator.comparing(astClass::getFileName).thenComparingInt(astClass::getLineNum));
    for (astClass c : classes) {
      if (want != null && !sameFile(want, c.getFileName())) continue;
      UnitTestClass tc = toTestClass(c);
      if (tc != null) this.testClasses.add(tc);
    }
  }

  /**
   * Runs every loaded test class, logs a summary and returns the exit code.
   * @return 0 when no test failed, else 1
   */
  public int runTests() {
    UnitTestResult sum = new UnitTestResult();
    this.info("Running " + this.description + ": " + this.name);
    for (UnitTestClass tc : this.testClasses) {
      this.info(tc.getClassName());
      UnitTestResult r;
      try {
        r = this.runClass(tc);
      } catch (zenvenexException e) {
        // The class could not run (its @Before threw), so each test that would have run counts as
        // failed and gets its FAILED line; skipped and tag-filtered tests stay skipped, as in runClass.
        this.getLogger().err(tc.getClassName() + ": " + e.getMessage());
        r = new UnitTestResult();
        r.total = tc.getTests().size();
        for (UnitTest t : tc.getTests()) {
          String skip = t.getSkip() ? "SKIPPED" : this.shouldRun(t) ? null : "SKIPPED (filtered by tag)";
          if (skip != null) r.skipped++;
          this.info(t.getTestDisplayString() + (skip != null ? skip : "FAILED\n" + e.getMessage()));
        }
        r.failed = r.total - r.skipped;
      }
      sum.total += r.total;
      sum.passed += r.passed;
      sum.failed += r.failed;
      sum.skipped += r.skipped;
    }
    this.info("Tests: " + sum.total + ", passed: " + sum.passed + ", failed: " + sum.failed + ", skipped: " + sum.skipped);
    return sum.failed == 0 ? 0 : 1;
  }

  /**
   * Calls one method of the test instance.
   * @param TestClass the test class
   * @param Env the class's environment, whose class instance is the receiver
   * @param Cls the script class
   * @param FunctionName the method
   * @return 0 when the method returned 0 or no int, else 1
   * @throws zenvenexException when the method threw
   */
  public int runFunction(UnitTestClass TestClass, Environment Env, astClass Cls, String FunctionName) throws zenvenexException {
    ZenvenexType ret = Cls.call(Env, false, FunctionName, new ZenvenexList());
    if (ret instanceof ZenvenexInt && ((ZenvenexInt) ret).getValue() != 0) return 1;
    return 0;
  }

  private void info(String Text) {
    if (this.getLogger() != null) this.getLogger().info(Text);
  }

  private static boolean sameFile(String A, String B) {
    if (A.equals(B)) return true;
    return new File(A).getAbsoluteFile().toPath().normalize().equals(new File(B).getAbsoluteFile().toPath().normalize());
  }

  /**
   * Builds the test class of a script class, or null when it is not one.
   */
  private static UnitTestClass toTestClass(astClass Cls) {
    Map<String, ZenvenexType> classTest = Cls.getAnnotations().get("Test");
    Set<String> classTags = tagsOf(classTest);
    UnitTestClass tc = new UnitTestClass(Cls.getName());
    for (astFunctDef f : Cls.getFunctions().values()) {
      Map<String, Map<String, ZenvenexType>> a = f.getAnnotations();
      if (a.containsKey("Before")) tc.before = f.getName();
      if (a.containsKey("BeforeEach")) tc.beforeEach = f.getName();
      if (a.containsKey("OnTestFail")) tc.onTestFail = f.getName();
      if (a.containsKey("AfterEach")) tc.afterEach = f.getName();
      if (a.containsKey("After")) tc.after = f.getName();
      Map<String, ZenvenexType> t = a.get("Test");
      if (t != null) {
        Set<String> tags = new LinkedHashSet<String>(classTags);
        tags.addAll(tagsOf(t));
        boolean skip = t.get("skip") instanceof ZenvenexBool && ((ZenvenexBool) t.get("skip")).getValue();
        long timeout = t.get("timeout") instanceof ZenvenexInt ? ((ZenvenexInt) t.get("timeout")).getValue() : 0;
        tc.getTests().add(new UnitTest(Cls.getName(), f.getName(), skip, timeout, tags));
      }
    }
    if (classTest == null && tc.getTests().isEmpty()) return null;
    return tc;
  }

  /**
   * The tags of an annotation: a list of strings or a single string.
   */
  private static Set<String> tagsOf(Map<String, ZenvenexType> Annotation) {
    Set<String> tags = new LinkedHashSet<String>();
    ZenvenexType v = Annotation == null ? null : Annotation.get("tags");
    if (v instanceof ZenvenexString) {
      tags.add(((ZenvenexString) v).getValue());
    } else if (v instanceof ZenvenexList) {
      for (ZenvenexType e : ((ZenvenexList) v).getValue()) {
        if (e instanceof ZenvenexString) tags.add(((ZenvenexString) e).getValue());
      }
    }
    return tags;
  }
}
