package com.zenvenex.ast;

import com.zenvenex.Environment;
import com.zenvenex.types.ZenvenexList;
import com.zenvenex.types.ZenvenexObject;
import com.zenvenex.types.ZenvenexType;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A script class: members with initialisers, methods, and the static and extern flags.
 */
public class astClass {
  final String name;
  final String fileName;
  final int line;
  final boolean isStatic;
  private volatile boolean isExtern;
  final String externClassName;
  final List<String> memberNames;
  final List<astNode> memberInits;
  final Map<String, astFunctDef> functions = new LinkedHashMap<String, astFunctDef>();
  final Map<String, Map<String, ZenvenexType>> annotations;
  volatile ZenvenexObject staticInstance = null;

  astClass(String Name, String FileName, int Line, boolean IsStatic, boolean IsExtern, String ExternClassName,
      List<String> MemberNames, List<astNode> MemberInits, Map<String, Map<String, ZenvenexType>> Annotations) {
    this.name = Name;
    this.fileName = FileName;
    this.line = Line;
    this.isStatic = IsStatic;
    this.isExtern = IsExtern;
    this.externClassName = ExternClassName;
    this.memberNames = MemberNames;
    this.memberInits = MemberInits;
    this.annotations = Annotations;
  }

  /**
   * Gets the class name.
   * @return String
   */
  public String getName() {
    return this.name;
  }

  /**
   * Gets the file the class was declared in: blank for built-ins, the script name for classes
   * defined in script mode.
   * @return String
   */
  public String getFileName() {
    return this.fileName;
  }

  /**
   * Gets the declaration line.
   * @return int
   */
  public int getLineNum() {
    return this.line;
  }

  /**
   * True for a static (singleton) class.
   * @return boolean
   */
  public boolean getStatic() {
    return this.isStatic;
  }

  /**
   * True when instantiation creates the Java delegate.
   * @return boolean
   */
  public boolean getExtern() {
    return this.isExtern;
  }

  /**
   * Turns delegate creation on instantiation on or off.
   * @param Extern the flag
   */
  public void setExtern(boolean Extern) {
    this.isExtern = Extern;
  }

  /**
   * Gets the singleton of a static class.
   * @return ZenvenexObject or null
   */
  public ZenvenexObject getStaticInstance() {
    return this.staticInstance;
  }

  /**
   * Gets the methods by name, in declaration order.
   * @return Map
   */
  public Map<String, astFunctDef> getFunctions() {
    return this.functions;
  }

  /**
   * Gets the class annotations: name -> (key -> literal value).
   * @return Map
   */
  public Map<String, Map<String, ZenvenexType>> getAnnotations() {
    return this.annotations;
  }

  /**
   * True if the class defines a method of that name.
   * @param Name method name
   * @return boolean
   */
  public boolean hasAnyFunctionByName(String Name) {
    return this.functions.containsKey(Name);
  }

  /**
   * Creates an instance: the Java delegate for an extern class, then member initialisers in
   * order, then the constructor with the given arguments.
   * @param Env the calling environment
   * @param Unused kept for the callers' signature; ignored
   * @param Args constructor arguments
   * @return the object, or a ZenvenexException value when the script raised one
   * @throws zenvenexException when the run was cancelled
   */
  public ZenvenexType instantiate(Environment Env, boolean Unused, ZenvenexList Args) throws zenvenexException {
    try {
      return Interp.instantiate(Env, this, Args.getValue());
    } catch (ScriptError e) {
      if (e.cancel) throw new zenvenexException(e.ex);
      return e.ex;
    }
  }

  /**
   * Calls a method on the environment's class instance.
   * @param Env environment whose class instance is the receiver
   * @param Unused kept for the callers' signature; ignored
   * @param Name method name
   * @param Args arguments
   * @return the result
   * @throws zenvenexException when the method raises a script exception
   */
  public ZenvenexType call(Environment Env, boolean Unused, String Name, ZenvenexList Args) throws zenvenexException {
    try {
      return Interp.callMethod(Env, Env.getClassInstance(), Name, Args.getValue());
    } catch (ScriptError e) {
      throw new zenvenexException(e.ex);
    }
  }
}
