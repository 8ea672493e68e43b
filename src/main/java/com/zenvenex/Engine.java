package com.zenvenex;

import com.zenvenex.ast.Interp;
import com.zenvenex.ast.Parser;
import com.zenvenex.ast.ScriptError;
import com.zenvenex.ast.astClass;
import com.zenvenex.ast.astFunctDef;
import com.zenvenex.ast.astStatementList;
import com.zenvenex.ast.zenvenexException;
import com.zenvenex.types.Members;
import com.zenvenex.types.ZenvenexException;
import com.zenvenex.types.ZenvenexList;
import com.zenvenex.types.ZenvenexNull;
import com.zenvenex.types.ZenvenexObject;
import com.zenvenex.types.ZenvenexString;
import com.zenvenex.types.ZenvenexType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The Zenvenex interpreter. Normal mode: addMainArgs, parseFile, run. Script mode: evalLine (or
 * parseScriptLine and evalParsedScript) in one persistent script environment.
 */
public class Engine {
  private final SecurityManagerInt secman;
  private volatile LoggingInt logger = null;
  /** Include roots in the order added; each entry is {path, "dir" or "res"}. */
  private final List<String[]> includePaths = new CopyOnWriteArrayList<String[]>();
  private final ConcurrentHashMap<String, astClass> classes = new ConcurrentHashMap<String, astClass>();
  private final CopyOnWriteArrayList<String> includes = new CopyOnWriteArrayList<String>();
  private volatile String scriptFileName = "";
  private volatile boolean scriptMode = false;
  private volatile Environment scriptEnv = null;
  private final List<String> mainArgs = new ArrayList<String>();
  private String mainFile = null;
  private final List<astClass> mainClasses = new ArrayList<astClass>();
  private volatile List<ParseDiagnostic> parseDiagnostics = new ArrayList<ParseDiagnostic>();
  private volatile boolean cancelled = false;
  private volatile DebuggerInt debugger = null;
  private CallStack mainCallStack = new CallStack();
  /** Nesting of top-level runs on this thread; a cancel is cleared when the outermost ends. */
  private final ThreadLocal<int[]> depth = ThreadLocal.withInitial(() -> new int[1]);
  /** Set while the debugger evaluates, so its own statements do not re-enter the hook. */
  private final ThreadLocal<boolean[]> noDebug = ThreadLocal.withInitial(() -> new boolean[1]);

  /**
   * Creates an engine with the built-in classes (sys, smge) defined.
   * @param SecMan the security manager whose properties every action checks
   * @throws Exception if the built-ins cannot be set up
   */
  public Engine(SecurityManagerInt SecMan) throws Exception {
    this.secman = SecMan;
    // Built-ins carry a blank file name, which marks them as built in.
    Interp.loadDefinitions(this.baseEnv(), Parser.parse("static extern class sys : com.zenvenex.stdlib.ASys { } static class smge { }", "", 1, false));
    // smge's extern is this engine's own manager (not a new one), so scripts see its properties.
    this.classes.get("smge").getStaticInstance().setExternObject(SecMan);
  }

  private Environment baseEnv() {
    Environment env = new Environment(this);
    env.setEnvironment(null, new Members(), this.mainCallStack);
    return env;
  }

  // ----- configuration -----

  /**
   * Sets the logger; null drops all output.
   * @param Logger the logger
   */
  public void setLogger(LoggingInt Logger) {
    this.logger = Logger;
  }

  /**
   * Gets the logger.
   * @return LoggingInt or null
   */
  public LoggingInt getLogger() {
    return this.logger;
  }

  /**
   * Adds a directory to search for included modules; it need not exist.
   * @param Dir the directory
   */
  public void addIncludePath(String Dir) {
    this.includePaths.add(new String[] {Dir, "dir"});
  }

  /**
   * Adds a classpath resource directory to search for included modules.
   * @param ResDir such as /com/jalsalix/zenvenex/stdlib/aus
   */
  public void addResourceIncludePath(String ResDir) {
    this.includePaths.add(new String[] {ResDir, "res"});
  }

  /**
   * Sets the file name used for script-mode source.
   * @param Name the name
   */
  public void setScriptFileName(String Name) {
    this.scriptFileName = Name == null ? "" : Name;
  }

  /**
   * Gets the file name used for script-mode source.
   * @return String
   */
  public String getScriptFileName() {
    return this.scriptFileName;
  }

  /**
   * Turns script mode on or off. Script runs check zenvenex.script.mode.enable.
   * @param ScriptMode the flag
   */
  public void setScriptMode(boolean ScriptMode) {
    this.scriptMode = ScriptMode;
  }

  /**
   * Attaches a debugger.
   * @param Debugger the hook, or null to detach
   * @throws zenvenexException with SECURITY_DENIED when zenvenex.debugger.enable is not granted
   */
  public void setDebugger(DebuggerInt Debugger) throws zenvenexException {
    if (!this.allowed("zenvenex.debugger.enable")) {
      throw new zenvenexException("SECURITY_DENIED: 'zenvenex.debugger.enable' is not permitted.");
    }
    this.debugger = Debugger;
  }

  // ----- registries -----

  /**
   * Gets the live class registry. Removing a class stops new instances; existing objects keep
   * working.
   * @return ConcurrentHashMap by class name
   */
  public ConcurrentHashMap<String, astClass> getClasses() {
    return this.classes;
  }

  /**
   * Gets the live list of included file paths (forward slashes). Removing one lets it load again.
   * @return List
   */
  public List<String> getIncludes() {
    return this.includes;
  }

  /**
   * Looks up a class.
   * @param Name class name
   * @return astClass or null
   */
  public astClass getClassByName(String Name) {
    return Name == null ? null : this.classes.get(Name);
  }

  /**
   * Registers a class, replacing one of the same name.
   * @param Cls the class
   */
  public void defineClass(astClass Cls) {
    this.classes.put(Cls.getName(), Cls);
  }

  /**
   * Gets the diagnostics of the last failed parse, empty after a good one.
   * @return List
   */
  public List<ParseDiagnostic> getParseDiagnostics() {
    return this.parseDiagnostics;
  }

  /**
   * Gets the persistent script environment; null before the first script run.
   * @return Environment
   */
  public Environment getScriptEnvironment() {
    return this.scriptEnv;
  }

  /**
   * Starts a fresh root call stack (a blank frame, which ends every trace).
   */
  protected void newMainCallstack() {
    this.mainCallStack = new CallStack();
  }

  /**
   * Gets the root call stack.
   * @return CallStack
   */
  protected CallStack getMainCallStack() {
    return this.mainCallStack;
  }

  // ----- parsing -----

  private astStatementList parse(String Src, String File, int FirstLine, boolean Script, String Message) throws zenvenexException {
    try {
      astStatementList l = Parser.parse(Src == null ? "" : Src, File, FirstLine, Script);
      this.parseDiagnostics = new ArrayList<ParseDiagnostic>();
      return l;
    } catch (Parser.Failure f) {
      this.recordParseError(File, f);
      throw new zenvenexException(Message != null ? Message : "Engine.evalLine: parse error in " + File + ": " + f.getMessage());
    }
  }

  private void recordParseError(String File, Parser.Failure F) {
    List<ParseDiagnostic> d = new ArrayList<ParseDiagnostic>();
    d.add(new ParseDiagnostic(File, F.line, F.col, F.getMessage()));
    this.parseDiagnostics = d;
    LoggingInt l = this.logger;
    // The PARSE_ERROR token is what AGR's sandbox looks for to classify a failed submission.
    if (l != null) l.err(File + " [" + F.line + "]: PARSE_ERROR " + F.getMessage());
  }

  /**
   * Parses script-mode source without running it.
   * @param Src the source
   * @param FirstLine number of its first line
   * @return the parsed statements
   * @throws zenvenexException with the message "Engine.parseScriptLine: parse error."
   */
  public astStatementList parseScriptLine(String Src, int FirstLine) throws zenvenexException {
    return this.parse(Src, this.scriptFileName, FirstLine, true, "Engine.parseScriptLine: parse error.");
  }

  // ----- script mode -----

  /**
   * Parses and runs script-mode source in the persistent script environment.
   * @param Src the source
   * @param FirstLine number of its first line
   * @return the value of the last statement if it is an expression statement, else null; an
   *         uncaught script error is returned as a ZenvenexException value
   * @throws zenvenexException on a parse error ("Engine.evalLine: parse error ...")
   */
  public ZenvenexType evalLine(String Src, int FirstLine) throws zenvenexException {
    return this.evalParsedScript(this.parse(Src, this.scriptFileName, FirstLine, true, null));
  }

  /**
   * Runs parsed script-mode source in the persistent script environment.
   * @param List from parseScriptLine
   * @return as evalLine
   */
  public ZenvenexType evalParsedScript(astStatementList List) {
    Environment env = this.scriptEnv;
    if (env == null) {
      env = new Environment(this);
      env.setEnvironment(null, new Members(), new CallStack(this.scriptFileName, 0, "script", "main", ""));
      this.scriptEnv = env;
    }
    if (!this.scriptMode || !this.allowed("zenvenex.script.mode.enable")) {
      return this.scriptMode ? denied(env, "zenvenex.script.mode.enable").ex
          : Interp.makeEx(env, "SCRIPT_MODE_OFF", "Script mode is not enabled on this engine.", "", "Runtime");
    }
    return this.runTop(List, env);
  }

  private ZenvenexType runTop(astStatementList List, Environment Env) {
    int[] d = this.depth.get();
    d[0]++;
    try {
      return List.run(Env);
    } catch (ScriptError e) {
      if (e.cancel && d[0] == 1) this.cancelled = false;
      return e.ex;
    } catch (RuntimeException | StackOverflowError e) {
      return Interp.makeEx(Env, "INTERNAL_ERROR", String.valueOf(e), String.valueOf(e), "Java");
    } finally {
      d[0]--;
    }
  }

  /**
   * Evaluates statements or an expression in a given frame's scope (its locals, receiver and
   * enclosing scopes), without calling the debugger hook. The frame's own line is untouched.
   * @param Src the source
   * @param Env the frame
   * @return the last expression's value, null, or an exception value
   * @throws zenvenexException on a parse error
   */
  public ZenvenexType evalInEnvironment(String Src, Environment Env) throws zenvenexException {
    CallStack at = Env.getCallStack();
    String file = at == null ? this.scriptFileName : at.getFileName();
    astStatementList list = this.parse(Src, file, at == null ? 1 : Math.max(at.getLineNumber(), 1), true, null);
    Environment e = new Environment(this);
    CallStack cs = new CallStack(file, at == null ? 0 : at.getLineNumber(), "eval", "eval", "");
    cs.setParent(at);
    e.setEnvironment(Env.getClassInstance(), Env.getLocals(), cs);
    e.setCurObj(Env.getCurObj());
    e.setOuter(Env.getOuter());
    boolean[] nd = this.noDebug.get();
    boolean saved = nd[0];
    nd[0] = true;
    try {
      return this.runTop(list, e);
    } finally {
      nd[0] = saved;
    }
  }

  /**
   * Runs source in a fresh scope, for sys.eval and sys.evalFile. Errors propagate to the caller
   * as script exceptions.
   * @param Env the caller's environment
   * @param Src the source
   * @param File the file name for frames and diagnostics
   * @return the last expression's value or script null
   */
  public ZenvenexType evalSource(Environment Env, String Src, String File) {
    astStatementList list;
    try {
      list = Parser.parse(Src == null ? "" : Src, File, 1, true);
    } catch (Parser.Failure f) {
      this.recordParseError(File, f);
      throw fail(Env, "PARSE_ERROR", "PARSE_ERROR in " + File + ": " + f.getMessage(), "Parse");
    }
    Environment e = new Environment(this);
    CallStack cs = new CallStack(File, 1, "eval", "main", "");
    cs.setParent(Env.getCallStack());
    e.setEnvironment(null, new Members(), cs);
    ZenvenexType r = list.run(e);
    return r == null ? new ZenvenexNull() : r;
  }

  // ----- normal mode -----

  /**
   * Sets the arguments passed to main in normal mode.
   * @param Args the arguments
   */
  public void addMainArgs(List<String> Args) {
    if (Args != null) this.mainArgs.addAll(Args);
  }

  /**
   * Parses a normal-mode file (includes and classes only), loads its includes and defines its
   * classes.
   * @param File the file
   * @throws zenvenexException on a parse error ("Engine.evalLine: parse error ..."), an unreadable
   *         file or an error while loading
   */
  public void parseFile(String File) throws zenvenexException {
    String src;
    try {
      src = Util.read(File);
    } catch (IOException e) {
      throw new zenvenexException("Engine.parseFile: cannot read '" + File + "': " + e);
    }
    String name = File.replace('\\', '/');
    astStatementList list = this.parse(src, name, 1, false, null);
    this.mainFile = name;
    try {
      this.mainClasses.addAll(Interp.loadDefinitions(this.baseEnv(), list));
    } catch (ScriptError e) {
      // A module that fails to parse is a parse error of the program too.
      if ("PARSE_ERROR".equals(e.ex.getId())) throw new zenvenexException("Engine.evalLine: parse error: " + e.ex.getText());
      throw new zenvenexException(e.ex);
    }
  }

  /**
   * Runs main(args) of the first class in the parsed file that has a main method; a static class
   * uses its singleton.
   * @throws zenvenexException when there is no main or the script raises an uncaught error
   */
  public void run() throws zenvenexException {
    astClass main = null;
    for (astClass c : this.mainClasses) {
      if (c.hasAnyFunctionByName("main")) {
        main = c;
        break;
      }
    }
    if (main == null) throw new zenvenexException("Engine.run: no class with a main method in " + this.mainFile + ".");
    Environment env = this.baseEnv();
    int[] d = this.depth.get();
    d[0]++;
    try {
      ZenvenexType obj = main.getStatic() ? main.getStaticInstance() : main.instantiate(env, false, new ZenvenexList());
      if (obj.isEx()) throw new zenvenexException((ZenvenexException) obj);
      astFunctDef f = main.getFunctions().get("main");
      List<ZenvenexType> args = new ArrayList<ZenvenexType>();
      if (f.getParams().size() == 1) {
        ZenvenexList l = new ZenvenexList();
        for (String a : this.mainArgs) l.add(new ZenvenexString(a));
        args.add(l);
      }
      Interp.callMethod(env, obj, "main", args);
    } catch (ScriptError e) {
      if (e.cancel && d[0] == 1) this.cancelled = false;
      throw new zenvenexException(e.ex);
    } finally {
      d[0]--;
    }
  }

  /**
   * Creates an object of a class with no constructor arguments (for Java code).
   * @param Name class name
   * @return the object
   * @throws zenvenexException if the class is unknown or its construction fails
   */
  public ZenvenexObject instantiateObject(String Name) throws zenvenexException {
    astClass c = this.classes.get(Name);
    if (c == null) throw new zenvenexException("Engine.instantiateObject: class '" + Name + "' is not defined.");
    ZenvenexType v = c.instantiate(this.baseEnv(), false, new ZenvenexList());
    if (v.isEx()) throw new zenvenexException((ZenvenexException) v);
    return (ZenvenexObject) v;
  }

  // ----- modules -----

  /**
   * Loads a module once: a.b is a/b.aus under the first include root that has it.
   * @param Env the including environment
   * @param Module dotted module name
   */
  public void includeModule(Environment Env, String Module) {
    this.checkPermission(Env, "reflect.include.module");
    String rel = Module.replace('.', '/') + ".aus";
    String path = null;
    String src = null;
    for (String[] ip : this.includePaths) {
      try {
        if (ip[1].equals("res")) {
          String res = (ip[0].endsWith("/") ? ip[0] : ip[0] + "/") + rel;
          try (InputStream in = Engine.class.getResourceAsStream(res)) {
            if (in != null) {
              src = new String(in.readAllBytes(), StandardCharsets.UTF_8);
              path = res;
            }
          }
        } else {
          File f = new File(ip[0], rel);
          if (f.isFile()) {
            src = Util.read(f.getPath());
            path = f.getPath().replace('\\', '/');
          }
        }
      } catch (IOException e) {
        throw fail(Env, "MODULE_NOT_FOUND", "Module '" + Module + "' could not be read: " + e, "Runtime");
      }
      if (path != null) break;
    }
    if (path == null) {
      throw fail(Env, "MODULE_NOT_FOUND", "Module '" + Module + "' not found: no " + rel + " in the include paths.", "Runtime");
    }
    if (!this.includes.addIfAbsent(path)) return;
    try {
      astStatementList list;
      try {
        list = Parser.parse(src, path, 1, false);
      } catch (Parser.Failure f) {
        this.recordParseError(path, f);
        throw fail(Env, "PARSE_ERROR", "PARSE_ERROR in " + path + ": " + f.getMessage(), "Parse");
      }
      Environment me = new Environment(this);
      CallStack cs = new CallStack(path, 1, "include", Module, "");
      cs.setParent(Env.getCallStack());
      me.setEnvironment(null, new Members(), cs);
      Interp.loadDefinitions(me, list);
    } catch (RuntimeException e) {
      // A module that failed may be included again once fixed.
      this.includes.remove(path);
      throw e;
    }
  }

  // ----- control and security -----

  /**
   * Asks a running script to stop at its next statement or loop step; safe from any thread.
   */
  public void cancel() {
    this.cancelled = true;
  }

  /**
   * Throws EXECUTION_CANCELLED after cancel() or a thread interrupt.
   * @param Env the running environment
   */
  public void checkCancel(Environment Env) {
    if (this.cancelled || Thread.currentThread().isInterrupted()) {
      String t = "EXECUTION_CANCELLED: the run was cancelled.";
      throw new ScriptError(Interp.makeEx(Env, "EXECUTION_CANCELLED", t, t, "Runtime"), true);
    }
  }

  /**
   * Calls the debugger hook, if any, before a statement.
   * @param Env the statement's environment
   */
  public void beforeStatement(Environment Env) {
    DebuggerInt d = this.debugger;
    if (d != null && !this.noDebug.get()[0]) d.onStatement(Env);
  }

  private boolean allowed(String Key) {
    return this.secman != null && Boolean.TRUE.equals(this.secman.getProperty(Key));
  }

  /**
   * Throws SECURITY_DENIED unless the security manager grants the key.
   * @param Env the running environment
   * @param Key the permission key
   */
  public void checkPermission(Environment Env, String Key) {
    if (!this.allowed(Key)) throw denied(Env, Key);
  }

  static ScriptError denied(Environment Env, String Key) {
    return fail(Env, "SECURITY_DENIED", "SECURITY_DENIED: '" + Key + "' is not permitted.", "Security");
  }

  private static ScriptError fail(Environment Env, String Id, String Text, String Type) {
    return new ScriptError(Interp.makeEx(Env, Id, Text, Text, Type), false);
  }
}
