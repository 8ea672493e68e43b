package com.zenvenex;

import com.zenvenex.ast.astClass;
import com.zenvenex.types.Members;
import com.zenvenex.types.ZenvenexObject;

/**
 * One call frame: the engine, the receiver object, the local scope, the call stack frame and,
 * for callbacks, the environment they were created in.
 */
public class Environment {
  private final Engine engine;
  private volatile ZenvenexObject classInstance = null;
  private volatile ZenvenexObject curObj = null;
  private volatile Members locals = new Members();
  private volatile CallStack callStack = null;
  private volatile Environment outer = null;

  /**
   * Creates an environment with empty locals.
   * @param Eng the engine
   */
  public Environment(Engine Eng) {
    this.engine = Eng;
  }

  /**
   * Sets up the frame.
   * @param ClassInstance receiver, may be null
   * @param Locals the local scope
   * @param Stack the call stack frame
   */
  public void setEnvironment(ZenvenexObject ClassInstance, Members Locals, CallStack Stack) {
    this.classInstance = ClassInstance;
    this.curObj = ClassInstance;
    this.locals = Locals;
    this.callStack = Stack;
  }

  /**
   * Gets the engine.
   * @return Engine
   */
  public Engine getEngine() {
    return this.engine;
  }

  /**
   * Gets the receiver object ("this"), or null at script level.
   * @return ZenvenexObject
   */
  public ZenvenexObject getClassInstance() {
    return this.classInstance;
  }

  /**
   * Sets the receiver object.
   * @param ClassInstance the object
   */
  public void setClassInstance(ZenvenexObject ClassInstance) {
    this.classInstance = ClassInstance;
  }

  /**
   * Gets the object whose members bare names are looked up in.
   * @return ZenvenexObject
   */
  public ZenvenexObject getCurObj() {
    return this.curObj;
  }

  /**
   * Sets the object whose members bare names are looked up in.
   * @param CurObj the object
   */
  public void setCurObj(ZenvenexObject CurObj) {
    this.curObj = CurObj;
  }

  /**
   * Gets the local scope.
   * @return Members
   */
  public Members getLocals() {
    return this.locals;
  }

  /**
   * Gets the current call stack frame.
   * @return CallStack
   */
  public CallStack getCallStack() {
    return this.callStack;
  }

  /**
   * Gets the environment a callback was created in, searched after the locals.
   * @return Environment or null
   */
  public Environment getOuter() {
    return this.outer;
  }

  /**
   * Sets the enclosing environment.
   * @param Outer the environment
   */
  public void setOuter(Environment Outer) {
    this.outer = Outer;
  }

  /**
   * Looks up a class by name.
   * @param Name class name
   * @return astClass or null
   */
  public astClass getClassByName(String Name) {
    return this.engine.getClassByName(Name);
  }
}
