/*
 * Carries out the script language's rules at run time. Names are resolved through the local
 * environments from the innermost outward, then the current object's members, then the singletons
 * of static classes. A call goes to a script function, a public method of an extern Java delegate
 * found by reflection and cached in EXTERN_METHODS, a callback, or a built-in method on strings,
 * lists, maps and exceptions. Each script call builds a fresh Environment and a CallStack frame
 * whose parent is the caller's frame. Every script error is a ScriptError wrapping a
 * ZenvenexException whose trace is taken from that frame chain. Break, Continue and Return are
 * thrown to unwind the Java stack, and Return carries the function's result.
 */
package com.zenvenex.ast;

import com.zenvenex.CallStack;
import com.zenvenex.Engine;
import com.zenvenex.Environment;
import com.zenvenex.LoggingInt;
import com.zenvenex.types.Members;
import com.zenvenex.types.ZenvenexBool;
import com.zenvenex.types.ZenvenexCallback;
import com.zenvenex.types.ZenvenexDouble;
import com.zenvenex.types.ZenvenexException;
import com.zenvenex.types.ZenvenexInt;
import com.zenvenex.types.ZenvenexList;
import com.zenvenex.types.ZenvenexMap;
import com.zenvenex.types.ZenvenexNull;
import com.zenvenex.types.ZenvenexObject;
import com.zenvenex.types.ZenvenexString;
import com.zenvenex.types.ZenvenexType;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * The evaluator's rules: names, calls, operators, value methods and script errors.
 */
public final class Interp {

  /**
   * Holds only static members and is never instantiated.
   */
  private Interp() {
  }

  /** Control flow signals; no stack traces, they are cheap. */
  static final class Break extends RuntimeException {
    private static final long serialVersionUID = 1L;
    /**
     * The false arguments turn off suppression and stack-trace capture.
     */
    Break() { super(null, null, false, false); }
  }

  static final class Continue extends RuntimeException {
    private static final long serialVersionUID = 1L;
    Continue() { super(null, null, false, false); }
  }

  /**
   * Caught by invokeFunction and invokeCallback, which return the value it carries.
   */
  static final class Return extends RuntimeException {
    private static final long serialVersionUID = 1L;
    final ZenvenexType value;
    Return(ZenvenexType value) { super(null, null, false, false); this.value = value; }
  }

  /**
   * Returned wherever a result has no value, so callers get a script null instead of Java null.
   */
  private static final ZenvenexNull NULL = astNode.NULL;
  /**
   * Keys have the form "javaClassName#methodName". Only successful lookups are stored, so a name
   * with no matching method is looked up again on every call. The map is concurrent because
   * several threads may call into scripts at the same time.
   */
  private static final Map<String, Method> EXTERN_METHODS = new ConcurrentHashMap<String, Method>();

  // ----- errors -----

  /**
   * Builds an exception value raised at the environment's current frame.
   * @param Env environment, may be null
   * @param Id identifier
   * @param Text message
   * @param Details details
   * @param Type type string
   * @return the value
   */
  public static ZenvenexException makeEx(Environment Env, String Id, String Text, String Details, String Type) {
    CallStack cs = Env == null ? null : Env.getCallStack();
    return new ZenvenexException(Id, Text, Details, Type, trace(cs), cs == null ? 0 : cs.getLineNumber());
  }

  /**
   * The frames in CallStack's own format, walked without recursion and cut after 200 frames, so
   * a stack overflow still gets a short trace.
   */
  private static String trace(CallStack cs) {
    StringBuilder sb = new StringBuilder();
    // Follows parent links from the current frame and stops at a null frame or at one whose class
    // or function name is empty. n counts the frames written so far.
    for (int n = 0; cs != null && !cs.getClassName().equals("") && !cs.getFunctionName().equals(""); cs = cs.getParent(), n++) {
      // When n reaches 200, two hundred lines are already written, so a 5000-deep recursion yields
      // 200 frame lines plus one "\t..." line.
      if (n == 200) return sb.append("\t...\n").toString();
      // Each frame becomes a line such as "\t[main.zs:12] x = f(); { Foo.f() }", naming the file,
      // line, statement text, class and function.
      sb.append("\t[").append(cs.getFileName()).append(':').append(cs.getLineNumber()).append("] ").append(cs.getText())
          .append(" { ").append(cs.getClassName()).append('.').append(cs.getFunctionName()).append("() }\n");
    }
    return sb.toString();
  }

  static ScriptError err(Environment env, String id, String text) {
    // Plain runtime errors use the message as their details too.
    return errTyped(env, id, text, "Runtime");
  }

  static ScriptError errTyped(Environment env, String id, String text, String type) {
    return new ScriptError(makeEx(env, id, text, text, type), false);
  }

  // ----- blocks -----

  /**
   * Runs statements, keeping the frame's line and text current, checking for cancellation and
   * calling the debugger hook before each one.
   */
  static ZenvenexType execBlock(Environment env, List<astNode> stmts, boolean wantValue) {
    Engine eng = env.getEngine();
    CallStack cs = env.getCallStack();
    ZenvenexType last = null;
    for (astNode s : stmts) {
      // The engine's cancellation check runs before every statement, including the first, so a
      // running loop can be stopped between statements.
      eng.checkCancel(env);
      // The line and text are set before the hook runs, so both the debugger and any error raised
      // by this statement see the statement about to execute.
      if (cs != null) {
        cs.setLineNumber(s.line);
        cs.setText(s.text);
      }
      eng.beforeStatement(env);
      // Only expression statements produce a value. Any other statement resets last, so the
      // block's value is non-null only when its final statement is an expression.
      if (s instanceof astNode.ExprStmt) {
        last = s.eval(env);
      } else {
        s.exec(env);
        last = null;
      }
    }
    // When no value is wanted the result is always null, even if the last statement was an
    // expression.
    return wantValue ? last : null;
  }

  /**
   * Loads a parsed module or normal-mode file: runs its includes, defines its classes, then
   * creates the singletons of its static classes.
   * @param Env environment for errors and static initialisers
   * @param List the parsed file
   * @return the classes defined, in order
   */
  public static List<astClass> loadDefinitions(Environment Env, astStatementList List) {
    List<astClass> defined = new ArrayList<astClass>();
    for (astNode n : List.stmts) {
      // Classes are registered with the engine as they are met, in file order, and are also
      // collected for the singleton pass below.
      if (n instanceof astNode.ClassDecl) {
        astClass c = ((astNode.ClassDecl) n).cls;
        Env.getEngine().defineClass(c);
        defined.add(c);
      } else {
        CallStack cs = Env.getCallStack();
        // The frame's line is set so that errors from an include or other statement point at that
        // statement.
        if (cs != null) cs.setLineNumber(n.line);
        n.exec(Env);
      }
    }
    // Singletons come after every class of the file exists, so initialisers may use any of them.
    for (astClass c : defined) createStatic(Env, c);
    return defined;
  }

  /** Creates the singleton of a static class when it is defined. */
  static void createStatic(Environment env, astClass c) {
    // Runs the constructor with no arguments. Non-static classes get no instance here.
    if (c.isStatic) c.staticInstance = instantiate(env, c, new ArrayList<ZenvenexType>());
  }

  // ----- names -----

  static ZenvenexType lookup(Environment env, String name) {
    // Search order: locals from the innermost environment outward, then members of the current
    // object, then a static class of that name. Bindings holding Java null are skipped, but a
    // script null value is an object and is found.
    for (Environment e = env; e != null; e = e.getOuter()) {
      ZenvenexType v = e.getLocals() == null ? null : e.getLocals().get(name);
      if (v != null) return v;
    }
    ZenvenexObject self = env.getClassInstance();
    if (self != null) {
      ZenvenexType v = self.getMembers().get(name);
      if (v != null) return v;
    }
    astClass c = env.getEngine().getClassByName(name);
    if (c != null) {
      // Naming a non-static class as a value is an error; such classes are only reachable through
      // new.
      if (!c.isStatic) throw err(env, "TYPE_ERROR", "Class '" + name + "' is not static; create one with new " + name + "().");
      // The singleton stays null until createStatic runs. For example, if a file's first static
      // class has an initialiser that reads the second static class, that read fails here, because
      // singletons are created in file order.
      if (c.staticInstance == null) throw err(env, "CLASS_NOT_READY", "Static class '" + name + "' is not initialised yet.");
      return c.staticInstance;
    }
    throw err(env, "UNDEFINED_NAME", "Name '" + name + "' is not defined.");
  }

  /**
   * The right-hand value v has already been evaluated by the caller.
   */
  static void assign(Environment env, astNode target, ZenvenexType v) {
    // A plain name updates the first existing binding: locals searched outward, then a member of
    // the current object. Otherwise it creates a new local in the innermost environment.
    if (target instanceof astNode.Name) {
      String name = ((astNode.Name) target).name;
      for (Environment e = env; e != null; e = e.getOuter()) {
        // This tests whether the name is present rather than whether its value is non-null, so an
        // existing binding is overwritten wherever it lives.
        if (e.getLocals() != null && e.getLocals().contains(name)) {
          e.getLocals().add(name, v);
          return;
        }
      }
      ZenvenexObject self = env.getClassInstance();
      if (self != null && self.getMembers().contains(name)) {
        self.getMembers().add(name, v);
        return;
      }
      env.getLocals().add(name, v);
    } else if (target instanceof astNode.Member) {
      astNode.Member m = (astNode.Member) target;
      ZenvenexType o = m.obj.eval(env);
      // Only objects accept member assignment. add both overwrites and creates, so a member the
      // class never declared can be added this way.
      if (!(o instanceof ZenvenexObject)) throw err(env, "TYPE_ERROR", "Cannot set member '" + m.name + "' on a " + typeName(o) + ".");
      ((ZenvenexObject) o).getMembers().add(m.name, v);
    } else {
      // Any target that is neither a name nor a member is taken to be an index expression. The
      // container is evaluated before the index.
      astNode.Index ix = (astNode.Index) target;
      ZenvenexType o = ix.obj.eval(env);
      ZenvenexType k = ix.idx.eval(env);
      if (o instanceof ZenvenexList) {
        ArrayList<ZenvenexType> l = ((ZenvenexList) o).getValue();
        // Locking the backing list keeps the bounds check and the write together with respect to
        // listMethod, which locks the same list. Assignment cannot grow a list, because the index
        // must be in 0..size-1.
        synchronized (l) { l.set(index(env, k, l.size()), v); }
      } else if (o instanceof ZenvenexMap) {
        ((ZenvenexMap) o).put(key(k), v);
      } else {
        throw err(env, "TYPE_ERROR", "A " + typeName(o) + " cannot be indexed.");
      }
    }
  }

  /**
   * Only objects have members. A non-object receiver and a missing member both raise
   * MEMBER_NOT_FOUND.
   */
  static ZenvenexType getMember(Environment env, ZenvenexType o, String name) {
    if (o instanceof ZenvenexObject) {
      ZenvenexType v = ((ZenvenexObject) o).getMembers().get(name);
      if (v != null) return v;
    }
    throw err(env, "MEMBER_NOT_FOUND", "Member '" + name + "' not found in " + typeName(o) + ".");
  }

  static ZenvenexType getIndex(Environment env, ZenvenexType o, ZenvenexType k) {
    if (o instanceof ZenvenexList) {
      ArrayList<ZenvenexType> l = ((ZenvenexList) o).getValue();
      synchronized (l) { return l.get(index(env, k, l.size())); }
    }
    if (o instanceof ZenvenexMap) {
      ZenvenexType v = ((ZenvenexMap) o).getValue().get(key(k));
      // A missing map key reads as null, whereas a list index out of range is an error.
      return v == null ? NULL : v;
    }
    throw err(env, "TYPE_ERROR", "A " + typeName(o) + " cannot be indexed.");
  }

  /**
   * Accepts only ints in 0..size-1; there is no negative indexing. For size 3, both k = 3 and k =
   * -1 fail with INDEX_OUT_OF_RANGE. After the check, the cast to int cannot lose bits.
   */
  private static int index(Environment env, ZenvenexType k, int size) {
    long i = asInt(env, k);
    if (i < 0 || i >= size) throw err(env, "INDEX_OUT_OF_RANGE", "Index " + i + " is out of range for size " + size + ".");
    return (int) i;
  }

  // ----- calls -----

  static ZenvenexType callName(Environment env, String name, List<ZenvenexType> args) {
    for (Environment e = env; e != null; e = e.getOuter()) {
      ZenvenexType v = e.getLocals() == null ? null : e.getLocals().get(name);
      if (v instanceof ZenvenexCallback) return invokeCallback(env, (ZenvenexCallback) v, args);
      if (v != null) throw err(env, "TYPE_ERROR", "'" + name + "' is a " + typeName(v) + ", not a function.");
    }
    ZenvenexObject self = env.getClassInstance();
    if (self != null) {
      ZenvenexType v = self.getMembers().get(name);
      if (v instanceof ZenvenexCallback) return invokeCallback(env, (ZenvenexCallback) v, args);
      astClass c = self.getClassDef();
      if (c != null && c.functions.containsKey(name)) return callMethod(env, self, name, args);
      if (self.getExternObject() != null && externMethod(self.getExternObject().getClass(), name) != null) return callMethod(env, self, name, args);
    }
    if (name.equals("print") || name.equals("println")) {
      // Only the first argument is printed and the rest are ignored; with no arguments an empty
      // string is printed.
      String s = args.isEmpty() ? "" : str(env, args.get(0));
      LoggingInt log = env.getEngine().getLogger();
      // Without a logger the text is dropped, but the call still returns null.
      if (log != null) {
        if (name.equals("print")) log.print(s);
        else log.println(s);
      }
      return NULL;
    }
    throw err(env, "FUNCTION_NOT_FOUND", "Function '" + name + "' is not defined.");
  }

  /**
   * Calls a method on any value: a script method, the extern delegate's method, a callback held
   * in a member, or a built-in value method.
   * @param Env the caller's environment
   * @param Recv the receiver
   * @param Name method name
   * @param Args arguments
   * @return the result, never Java null
   */
  public static ZenvenexType callMethod(Environment Env, ZenvenexType Recv, String Name, List<ZenvenexType> Args) {
    // For objects the order is script method, then extern delegate method, then a callback stored
    // in a member, then the default toString.
    if (Recv instanceof ZenvenexObject) {
      ZenvenexObject o = (ZenvenexObject) Recv;
      astClass c = o.getClassDef();
      astFunctDef f = c == null ? null : c.functions.get(Name);
      if (f != null) return invokeFunction(Env, o, f, Args);
      if (o.getExternObject() != null) {
        Method m = externMethod(o.getExternObject().getClass(), Name);
        if (m != null) return callExtern(Env, o, m, Args);
      }
      ZenvenexType v = o.getMembers().get(Name);
      if (v instanceof ZenvenexCallback) return invokeCallback(Env, (ZenvenexCallback) v, Args);
      // The default toString applies only when called with no arguments. str falls back to the
      // value string unless the class defines a zero-parameter toString.
      if (Name.equals("toString") && Args.isEmpty()) return new ZenvenexString(str(Env, o));
      throw err(Env, "METHOD_NOT_FOUND", "Method '" + Name + "' not found in class " + typeName(o) + ".");
    }
    // A callback answers call; any other name on a callback goes to valueMethod, where only
    // toString exists for it.
    if (Recv instanceof ZenvenexCallback && Name.equals("call")) return invokeCallback(Env, (ZenvenexCallback) Recv, Args);
    return valueMethod(Env, Recv, Name, Args);
  }

  static ZenvenexType invokeFunction(Environment env, ZenvenexObject self, astFunctDef f, List<ZenvenexType> args) {
    // Script functions need exactly as many arguments as parameters. Calling f(a, b) with one
    // argument reports "f() takes 2 argument(s) but got 1."
    if (args.size() != f.params.size()) {
      throw err(env, "ARGUMENT_ERROR", f.name + "() takes " + f.params.size() + " argument(s) but got " + args.size() + ".");
    }
    // The class part of the frame is "script" when there is no object or class. The empty text is
    // filled in per statement by execBlock.
    CallStack frame = new CallStack(f.fileName, f.line, self == null || self.getClassDef() == null ? "script" : self.getClassDef().getName(), f.name, "");
    frame.setParent(env == null ? null : env.getCallStack());
    frame.setCalledFunction(f);
    // Unlike invokeCallback, this sets no outer environment. The body sees its parameters, the
    // locals it creates, the members of self and the static classes.
    Environment fe = new Environment(env.getEngine());
    Members locals = new Members();
    for (int i = 0; i < args.size(); i++) locals.add(f.params.get(i), args.get(i));
    fe.setEnvironment(self, locals, frame);
    fe.setCurObj(self);
    try {
      execBlock(fe, f.body, false);
    } catch (Return r) {
      // A Return thrown anywhere in the body, however deeply nested, unwinds to here and its value
      // becomes the result.
      return r.value;
    } catch (StackOverflowError so) {
      // The overflow becomes a script error built with this function's environment, so its trace
      // starts at this function's frame and is capped at 200 frames by trace.
      throw err(fe, "STACK_OVERFLOW", "Stack overflow in " + f.name + "().");
    }
    // Running off the end of the body returns null.
    return NULL;
  }

  /**
   * Runs a callback; missing arguments are null and extra ones are ignored, because Java code
   * passes whatever its event carries. Script errors propagate as ScriptError.
   * @param CallerEnv the caller's environment (its frame becomes the parent), may be null
   * @param Cb the callback
   * @param Args arguments
   * @return the result
   */
  public static ZenvenexType invokeCallback(Environment CallerEnv, ZenvenexCallback Cb, List<ZenvenexType> Args) {
    // Self and the outer scope come from the environment captured when the callback was created,
    // not from the caller.
    Environment cap = Cb.getEnv();
    ZenvenexObject self = cap.getClassInstance();
    // The caller's frame is preferred as parent. If a Java caller passes no environment, the
    // captured frame is used so the trace still has context.
    CallStack parent = CallerEnv != null && CallerEnv.getCallStack() != null ? CallerEnv.getCallStack() : cap.getCallStack();
    CallStack frame = new CallStack(Cb.getFileName(), Cb.getLineNum(), self == null || self.getClassDef() == null ? "script" : self.getClassDef().getName(), "fn", "");
    frame.setParent(parent);
    Environment fe = new Environment(cap.getEngine());
    Members locals = new Members();
    List<String> params = Cb.getParams();
    // With params (a, b), the arguments [1] bind a = 1 and b = null, and the arguments [1, 2, 3]
    // drop the 3.
    for (int i = 0; i < params.size(); i++) locals.add(params.get(i), i < Args.size() ? Args.get(i) : NULL);
    fe.setEnvironment(self, locals, frame);
    fe.setCurObj(self);
    // Linking to the captured environment lets the body read enclosing variables, and assign
    // changes them in place because it updates the first existing binding.
    fe.setOuter(cap);
    try {
      execBlock(fe, Cb.getBody(), false);
    } catch (Return r) {
      return r.value;
    } catch (StackOverflowError so) {
      throw err(fe, "STACK_OVERFLOW", "Stack overflow in a callback.");
    }
    return NULL;
  }

  /**
   * Matches only a public method taking exactly (Environment, ArrayList), inherited ones included,
   * whose return type is ZenvenexType or a subtype. Any other signature is treated as absent.
   */
  private static Method externMethod(Class<?> cls, String name) {
    String key = cls.getName() + "#" + name;
    Method m = EXTERN_METHODS.get(key);
    if (m == null) {
      try {
        // The second parameter type must be ArrayList itself; a method declared with List does not
        // match.
        m = cls.getMethod(name, Environment.class, ArrayList.class);
      } catch (NoSuchMethodException e) {
        return null;
      }
      if (!ZenvenexType.class.isAssignableFrom(m.getReturnType())) return null;
      EXTERN_METHODS.put(key, m);
    }
    return m;
  }

  private static ZenvenexType callExtern(Environment env, ZenvenexObject o, Method m, List<ZenvenexType> args) {
    // The Java method gets a fresh environment with the object as self and no locals, but no new
    // frame: it shares the caller's call stack frame.
    Environment xe = new Environment(env.getEngine());
    xe.setEnvironment(o, new Members(), env.getCallStack());
    xe.setCurObj(o);
    try {
      // The arguments are copied into a new ArrayList, so changes the Java method makes to its
      // list do not reach the caller's list.
      Object r = m.invoke(o.getExternObject(), xe, new ArrayList<ZenvenexType>(args));
      // Java null becomes script null. The cast holds because externMethod admitted only
      // ZenvenexType return types.
      return r == null ? NULL : (ZenvenexType) r;
    } catch (InvocationTargetException ite) {
      Throwable t = ite.getCause();
      // A ScriptError raised inside Java passes through unchanged, keeping its own id and trace.
      if (t instanceof ScriptError) throw (ScriptError) t;
      String msg = t.getMessage() == null ? t.toString() : t.getMessage();
      // Any other Java throwable becomes JAVA_EXCEPTION of type "Java": its message (or toString
      // when there is none) is the text, and its toString is the details.
      throw new ScriptError(makeEx(env, "JAVA_EXCEPTION", msg, t.toString(), "Java"), false);
    } catch (IllegalAccessException e) {
      throw err(env, "JAVA_EXCEPTION", "Cannot call " + m + ": " + e.getMessage());
    }
  }

  /**
   * Creates an object: delegate, member initialisers, constructor.
   * @param Env caller environment
   * @param Cls the class
   * @param Args constructor arguments
   * @return the object
   */
  static ZenvenexObject instantiate(Environment Env, astClass Cls, List<ZenvenexType> Args) {
    // Order matters. The delegate exists first, so initialisers and the constructor can reach
    // extern methods. Members are then initialised in declaration order, then the constructor
    // runs.
    ZenvenexObject o = new ZenvenexObject(Cls);
    if (Cls.getExtern() && Cls.externClassName != null) {
      o.setExternObject(newDelegate(Env, Cls.externClassName));
    }
    CallStack frame = new CallStack(Cls.fileName, Cls.line, Cls.name, Cls.name, "");
    frame.setParent(Env == null ? null : Env.getCallStack());
    Environment ie = new Environment(Env.getEngine());
    // Initialisers run with the new object as self and empty locals, so a later initialiser can
    // read members set by earlier ones.
    ie.setEnvironment(o, new Members(), frame);
    ie.setCurObj(o);
    for (int i = 0; i < Cls.memberNames.size(); i++) {
      astNode init = Cls.memberInits.get(i);
      // The frame's line follows each initialiser for error traces. A member without an
      // initialiser starts as null.
      if (init != null) frame.setLineNumber(init.line);
      o.getMembers().add(Cls.memberNames.get(i), init == null ? NULL : init.eval(ie));
    }
    // The constructor is the function named after the class.
    astFunctDef ctor = Cls.functions.get(Cls.name);
    if (ctor != null) {
      // The constructor is called with the caller's environment, so its frame's parent is the
      // caller's frame, and its arity is checked by invokeFunction.
      invokeFunction(Env, o, ctor, Args);
    } else if (!Args.isEmpty()) {
      throw err(Env, "ARGUMENT_ERROR", "Class '" + Cls.name + "' has no constructor taking arguments.");
    }
    return o;
  }

  /**
   * Requires a public no-argument constructor. The engine's class loader is tried first, then the
   * system class loader.
   */
  private static Object newDelegate(Environment env, String className) {
    try {
      Class<?> c;
      try {
        c = Class.forName(className, true, Engine.class.getClassLoader());
      } catch (ClassNotFoundException e) {
        // Jars added at run time are only visible through the system class loader.
        c = Class.forName(className, true, ClassLoader.getSystemClassLoader());
      }
      return c.getConstructor().newInstance();
    } catch (Exception | LinkageError e) {
      throw err(env, "EXTERN_ERROR", "Cannot create the Java object " + className + ": " + e);
    }
  }

  // ----- values -----

  /**
   * The text of a value as print shows it; an object whose class defines toString() uses it.
   * @param Env environment
   * @param V the value
   * @return String
   */
  public static String str(Environment Env, ZenvenexType V) {
    if (V == null) return "null";
    if (V instanceof ZenvenexObject) {
      astClass c = ((ZenvenexObject) V).getClassDef();
      astFunctDef f = c == null ? null : c.functions.get("toString");
      // Only a zero-parameter toString is used. Its result goes through str again, so a toString
      // that returns an object is itself converted.
      if (f != null && f.params.isEmpty()) return str(Env, invokeFunction(Env, (ZenvenexObject) V, f, new ArrayList<ZenvenexType>()));
    }
    return V.getValueString();
  }

  static String typeName(ZenvenexType v) {
    if (v == null) return "null";
    if (v instanceof ZenvenexObject) {
      astClass c = ((ZenvenexObject) v).getClassDef();
      // An object reports its class's name. Any other value uses the name of its type constant
      // minus the first character, lowercased.
      return c == null ? "object" : c.getName();
    }
    return v.getType().name().substring(1).toLowerCase(Locale.ROOT);
  }

  static String key(ZenvenexType k) {
    // Strings are used as they are; any other key is stored under its value string.
    return k instanceof ZenvenexString ? ((ZenvenexString) k).getValue() : k.getValueString();
  }

  static boolean truth(Environment env, ZenvenexType v) {
    // Conditions must be bools; an int or null condition such as if (1) raises TYPE_ERROR instead
    // of being treated as true or false.
    if (v instanceof ZenvenexBool) return ((ZenvenexBool) v).getValue();
    throw err(env, "TYPE_ERROR", "A condition must be a bool, not a " + typeName(v) + ".");
  }

  private static long asInt(Environment env, ZenvenexType v) {
    // A double is rejected here, even one with no fractional part.
    if (v instanceof ZenvenexInt) return ((ZenvenexInt) v).getValue();
    throw err(env, "TYPE_ERROR", "Expected an int, not a " + typeName(v) + ".");
  }

  private static String asStr(Environment env, ZenvenexType v) {
    if (v instanceof ZenvenexString) return ((ZenvenexString) v).getValue();
    throw err(env, "TYPE_ERROR", "Expected a string, not a " + typeName(v) + ".");
  }

  private static boolean isNum(ZenvenexType v) {
    return v instanceof ZenvenexInt || v instanceof ZenvenexDouble;
  }

  /**
   * The caller must already have checked isNum; an int is widened from long to double.
   */
  private static double dbl(ZenvenexType v) {
    return v instanceof ZenvenexInt ? ((ZenvenexInt) v).getValue() : ((ZenvenexDouble) v).getValue();
  }

  /**
   * Equality by value, not identity. Two ints compare exactly as longs, and a mixed int and double
   * compare as doubles, so 1 == 1.0 is true. Script nulls are equal only to other script nulls.
   * Lists are equal when their elements are equal pairwise in order, and maps when they have the
   * same key set and equal values per key. Objects and any other types are equal only when they
   * are the same reference.
   */
  static boolean same(ZenvenexType a, ZenvenexType b) {
    if (a == b) return true;
    if (a == null || b == null) return false;
    if (isNum(a) && isNum(b)) {
      if (a instanceof ZenvenexInt && b instanceof ZenvenexInt) return ((ZenvenexInt) a).getValue() == ((ZenvenexInt) b).getValue();
      return dbl(a) == dbl(b);
    }
    if (a.isNull() || b.isNull()) return a.isNull() && b.isNull();
    if (a instanceof ZenvenexString && b instanceof ZenvenexString) return ((ZenvenexString) a).getValue().equals(((ZenvenexString) b).getValue());
    if (a instanceof ZenvenexBool && b instanceof ZenvenexBool) return ((ZenvenexBool) a).getValue() == ((ZenvenexBool) b).getValue();
    if (a instanceof ZenvenexList && b instanceof ZenvenexList) {
      List<ZenvenexType> x = ((ZenvenexList) a).getValue(), y = ((ZenvenexList) b).getValue();
      if (x.size() != y.size()) return false;
      for (int i = 0; i < x.size(); i++) if (!same(x.get(i), y.get(i))) return false;
      return true;
    }
    if (a instanceof ZenvenexMap && b instanceof ZenvenexMap) {
      Map<String, ZenvenexType> x = ((ZenvenexMap) a).getValue(), y = ((ZenvenexMap) b).getValue();
      if (!x.keySet().equals(y.keySet())) return false;
      for (String k : x.keySet()) if (!same(x.get(k), y.get(k))) return false;
      return true;
    }
    return false;
  }

  static ZenvenexType unary(Environment env, String op, ZenvenexType v) {
    // Only "!" is tested by name; any other operator reaching here is treated as numeric negation.
    // Negating Long.MIN_VALUE wraps back to itself.
    if (op.equals("!")) return new ZenvenexBool(!truth(env, v));
    if (v instanceof ZenvenexInt) return new ZenvenexInt(-((ZenvenexInt) v).getValue());
    if (v instanceof ZenvenexDouble) return new ZenvenexDouble(-((ZenvenexDouble) v).getValue());
    throw err(env, "TYPE_ERROR", "Cannot negate a " + typeName(v) + ".");
  }

  static ZenvenexType binary(Environment env, String op, ZenvenexType a, ZenvenexType b) {
    switch (op) {
      // Equality works on any pair of values and never raises a type error.
      case "==": return new ZenvenexBool(same(a, b));
      case "!=": return new ZenvenexBool(!same(a, b));
      default: break;
    }
    // With a string on either side, + concatenates the str() forms, so an object's script toString
    // runs here.
    if (op.equals("+") && (a instanceof ZenvenexString || b instanceof ZenvenexString)) {
      return new ZenvenexString(str(env, a) + str(env, b));
    }
    if (a instanceof ZenvenexString && b instanceof ZenvenexString) {
      // String.compareTo orders by UTF-16 code units. Any other operator applied to two strings
      // falls through to the type error below.
      int c = ((ZenvenexString) a).getValue().compareTo(((ZenvenexString) b).getValue());
      switch (op) {
        case "<": return new ZenvenexBool(c < 0);
        case "<=": return new ZenvenexBool(c <= 0);
        case ">": return new ZenvenexBool(c > 0);
        case ">=": return new ZenvenexBool(c >= 0);
        default: break;
      }
    }
    if (!isNum(a) || !isNum(b)) {
      throw err(env, "TYPE_ERROR", "Operator " + op + " cannot be applied to " + typeName(a) + " and " + typeName(b) + ".");
    }
    if (a instanceof ZenvenexInt && b instanceof ZenvenexInt) {
      // Int arithmetic is 64-bit and wraps on overflow.
      long x = ((ZenvenexInt) a).getValue(), y = ((ZenvenexInt) b).getValue();
      switch (op) {
        case "+": return new ZenvenexInt(x + y);
        case "-": return new ZenvenexInt(x - y);
        case "*": return new ZenvenexInt(x * y);
        case "/":
        case "%":
          if (y == 0) throw err(env, "DIVIDE_BY_ZERO", "Division by zero.");
          // Java division truncates toward zero and the remainder takes the dividend's sign, so -7
          // / 2 is -3 and -7 % 2 is -1.
          return new ZenvenexInt(op.equals("/") ? x / y : x % y);
        case "<": return new ZenvenexBool(x < y);
        case "<=": return new ZenvenexBool(x <= y);
        case ">": return new ZenvenexBool(x > y);
        // The default branch answers >=.
        default: return new ZenvenexBool(x >= y);
      }
    }
    // A mixed pair is computed in double, so 1 + 2.5 gives the double 3.5.
    double x = dbl(a), y = dbl(b);
    switch (op) {
      case "+": return new ZenvenexDouble(x + y);
      case "-": return new ZenvenexDouble(x - y);
      case "*": return new ZenvenexDouble(x * y);
      // Double division is not checked for zero: 1.0 / 0 gives Infinity and 0.0 / 0 gives NaN,
      // following IEEE 754.
      case "/": return new ZenvenexDouble(x / y);
      case "%": return new ZenvenexDouble(x % y);
      case "<": return new ZenvenexBool(x < y);
      case "<=": return new ZenvenexBool(x <= y);
      case ">": return new ZenvenexBool(x > y);
      default: return new ZenvenexBool(x >= y);
    }
  }

  // ----- value methods -----

  private static void argc(Environment env, String name, List<ZenvenexType> args, int min, int max) {
    // With min 1 and max 2, three arguments produce "substr() takes 1 to 2 argument(s) but got
    // 3."; when min equals max a single number is shown.
    if (args.size() < min || args.size() > max) {
      throw err(env, "ARGUMENT_ERROR", name + "() takes " + (min == max ? "" + min : min + " to " + max) + " argument(s) but got " + args.size() + ".");
    }
  }

  private static ZenvenexType valueMethod(Environment env, ZenvenexType v, String name, List<ZenvenexType> a) {
    // toString is handled first, for every kind of value.
    if (name.equals("toString")) {
      argc(env, name, a, 0, 0);
      return new ZenvenexString(str(env, v));
    }
    if (v instanceof ZenvenexString) return stringMethod(env, ((ZenvenexString) v).getValue(), name, a);
    if (v instanceof ZenvenexList) return listMethod(env, (ZenvenexList) v, name, a);
    if (v instanceof ZenvenexMap) return mapMethod(env, (ZenvenexMap) v, name, a);
    if (v instanceof ZenvenexException) {
      ZenvenexException e = (ZenvenexException) v;
      // Exception methods take no arguments, and the count is checked before the name, so
      // e.getFoo(1) reports ARGUMENT_ERROR rather than METHOD_NOT_FOUND.
      argc(env, name, a, 0, 0);
      switch (name) {
        case "getId": return new ZenvenexString(e.getId());
        case "getText": return new ZenvenexString(e.getText());
        case "getDetails": return new ZenvenexString(e.getDetails());
        case "getType": return new ZenvenexString(e.getExceptionTypeString());
        case "getStackTrace": return new ZenvenexString(e.getStackTrace());
        default: break;
      }
    }
    throw err(env, "METHOD_NOT_FOUND", "Method '" + name + "' not found for a " + typeName(v) + ".");
  }

  private static ZenvenexType stringMethod(Environment env, String s, String name, List<ZenvenexType> a) {
    switch (name) {
      // length and indexes count UTF-16 code units. indexOf returns -1 when the text is absent.
      case "length": argc(env, name, a, 0, 0); return new ZenvenexInt(s.length());
      case "upper": argc(env, name, a, 0, 0); return new ZenvenexString(s.toUpperCase(Locale.ROOT));
      case "lower": argc(env, name, a, 0, 0); return new ZenvenexString(s.toLowerCase(Locale.ROOT));
      case "trim": argc(env, name, a, 0, 0); return new ZenvenexString(s.trim());
      case "contains": argc(env, name, a, 1, 1); return new ZenvenexBool(s.contains(asStr(env, a.get(0))));
      case "indexOf": argc(env, name, a, 1, 1); return new ZenvenexInt(s.indexOf(asStr(env, a.get(0))));
      case "startsWith": argc(env, name, a, 1, 1); return new ZenvenexBool(s.startsWith(asStr(env, a.get(0))));
      case "endsWith": argc(env, name, a, 1, 1); return new ZenvenexBool(s.endsWith(asStr(env, a.get(0))));
      case "replace": argc(env, name, a, 2, 2); return new ZenvenexString(s.replace(asStr(env, a.get(0)), asStr(env, a.get(1))));
      case "charAt": {
        argc(env, name, a, 1, 1);
        // charAt uses the same bounds rule as list indexing: 0..length-1, no negatives.
        int i = index(env, a.get(0), s.length());
        return new ZenvenexString(s.substring(i, i + 1));
      }
      case "substr": {
        argc(env, name, a, 1, 2);
        // The end index is exclusive and defaults to the length. "hello".substr(1, 3) gives "el",
        // substr(2) gives "llo", and substr(3, 2) is an error.
        long from = asInt(env, a.get(0)), to = a.size() > 1 ? asInt(env, a.get(1)) : s.length();
        if (from < 0 || to > s.length() || from > to) throw err(env, "INDEX_OUT_OF_RANGE", "substr(" + from + ", " + to + ") is out of range for length " + s.length() + ".");
        return new ZenvenexString(s.substring((int) from, (int) to));
      }
      case "split": {
        argc(env, name, a, 1, 1);
        ZenvenexList l = new ZenvenexList();
        // The separator is quoted, so it is matched literally rather than as a regex. The limit -1
        // keeps trailing empty parts, so "a,b,".split(",") gives ["a", "b", ""].
        for (String part : s.split(Pattern.quote(asStr(env, a.get(0))), -1)) l.add(new ZenvenexString(part));
        return l;
      }
      default: throw err(env, "METHOD_NOT_FOUND", "Method '" + name + "' not found for a str.");
    }
  }

  private static ZenvenexType listMethod(Environment env, ZenvenexList list, String name, List<ZenvenexType> a) {
    ArrayList<ZenvenexType> l = list.getValue();
    // The whole method holds the list's lock, the same lock used by index assignment and reads in
    // assign and getIndex.
    synchronized (l) {
      switch (name) {
        case "size": argc(env, name, a, 0, 0); return new ZenvenexInt(l.size());
        // add, set and clear return the list itself, while remove returns the element it took out.
        case "add": argc(env, name, a, 1, 1); l.add(a.get(0)); return list;
        case "get": argc(env, name, a, 1, 1); return l.get(index(env, a.get(0), l.size()));
        case "set": argc(env, name, a, 2, 2); l.set(index(env, a.get(0), l.size()), a.get(1)); return list;
        case "remove": argc(env, name, a, 1, 1); return l.remove(index(env, a.get(0), l.size()));
        case "clear": argc(env, name, a, 0, 0); l.clear(); return list;
        // contains and indexOf compare with same(), so they match by value: an equal but separate
        // list counts as found.
        case "contains": argc(env, name, a, 1, 1); return new ZenvenexBool(indexOf(l, a.get(0)) >= 0);
        case "indexOf": argc(env, name, a, 1, 1); return new ZenvenexInt(indexOf(l, a.get(0)));
        case "join": {
          argc(env, name, a, 1, 1);
          String sep = asStr(env, a.get(0));
          StringBuilder sb = new StringBuilder();
          // join converts each element with str() while holding the lock, so an element's script
          // toString runs inside it.
          for (int i = 0; i < l.size(); i++) sb.append(i > 0 ? sep : "").append(str(env, l.get(i)));
          return new ZenvenexString(sb.toString());
        }
        default: throw err(env, "METHOD_NOT_FOUND", "Method '" + name + "' not found for a list.");
      }
    }
  }

  private static int indexOf(List<ZenvenexType> l, ZenvenexType v) {
    for (int i = 0; i < l.size(); i++) if (same(l.get(i), v)) return i;
    return -1;
  }

  private static ZenvenexType mapMethod(Environment env, ZenvenexMap map, String name, List<ZenvenexType> a) {
    // No lock is taken here; each single map operation relies on ConcurrentHashMap.
    ConcurrentHashMap<String, ZenvenexType> m = map.getValue();
    switch (name) {
      case "size": argc(env, name, a, 0, 0); return new ZenvenexInt(m.size());
      case "get": {
        argc(env, name, a, 1, 1);
        ZenvenexType v = m.get(key(a.get(0)));
        // A missing key gives null, and remove likewise returns null for a missing key.
        return v == null ? NULL : v;
      }
      case "put": argc(env, name, a, 2, 2); map.put(key(a.get(0)), a.get(1)); return map;
      case "contains": argc(env, name, a, 1, 1); return new ZenvenexBool(m.containsKey(key(a.get(0))));
      case "remove": {
        argc(env, name, a, 1, 1);
        ZenvenexType v = m.remove(key(a.get(0)));
        return v == null ? NULL : v;
      }
      case "keys":
      case "values": {
        argc(env, name, a, 0, 0);
        ZenvenexList l = new ZenvenexList();
        // keys and values both follow sortedKeys, so their positions line up. An entry removed
        // between reading the key list and the get is skipped.
        for (String k : map.sortedKeys()) {
          ZenvenexType v = m.get(k);
          if (v != null) l.add(name.equals("keys") ? new ZenvenexString(k) : v);
        }
        return l;
      }
      default: throw err(env, "METHOD_NOT_FOUND", "Method '" + name + "' not found for a map.");
    }
  }
}
