package com.zenvenex;

import com.zenvenex.ast.astFunctDef;

/**
 * Class to hold current call stack information. It can behave as a linked
 * list to build a stack trace.
 */
public class CallStack {

  /**
   * Null marks the bottom of the stack, where getStackTrace stops walking.
   */
  private CallStack parent = null;
  private String fileName = "";
  /**
   * Stays -1 when the frame is built with the empty constructor.
   */
  private int lineNumber = -1;
  private String className = "";
  private String functionName = "";
  private String text = "";
  private astFunctDef calledFunction = null;

  /**
   * Empty constructor.
   */
  public CallStack() {
  }

  /**
   * Builds the stack with the given file name, line number, class name,
   * function name and text (if any).
   * @param FileName File name
   * @param LineNumber Line number from file
   * @param ClassName Class name
   * @param FunctionName Function name
   * @param Text Any text associated with the context.
   */
  public CallStack(String FileName, int LineNumber, String ClassName, String FunctionName, String Text) {
    // ClassName and FunctionName must be non-null, because getStackTrace calls equals on them.
    this.fileName = FileName;
    this.lineNumber = LineNumber;
    this.className = ClassName;
    this.functionName = FunctionName;
    this.text = Text;
  }

  /**
   * Gets the parent call stack if any.
   * @return CallStack or null.
   */
  public CallStack getParent() {
    synchronized (this) {
      return this.parent;
    }
  }

  /**
   * Sets the parent call stack.
   * @param parent Call stack
   */
  public void setParent(CallStack parent) {
    synchronized (this) {
      this.parent = parent;
    }
  }

  /**
   * Gets the file name.
   * @return String
   */
  public String getFileName() {
    synchronized (this) {
      return this.fileName;
    }
  }

  /**
   * Gets the line number in the file.
   * @return Line number
   */
  public int getLineNumber() {
    synchronized (this) {
      return this.lineNumber;
    }
  }

  /**
   * Sets the line number; the engine keeps it on the statement running in this frame.
   * @param lineNumber Line number
   */
  public void setLineNumber(int lineNumber) {
    synchronized (this) {
      this.lineNumber = lineNumber;
    }
  }

  /**
   * Gets the class name for the given call.
   * @return String
   */
  public String getClassName() {
    synchronized (this) {
      return this.className;
    }
  }

  /**
   * Gets the function name for the call.
   * @return String
   */
  public String getFunctionName() {
    synchronized (this) {
      return this.functionName;
    }
  }

  /**
   * Gets any text associated with the call.
   * @return String
   */
  public String getText() {
    synchronized (this) {
      return this.text;
    }
  }

  /**
   * Sets the text associated with the call.
   * @param text String
   */
  public void setText(String text) {
    synchronized (this) {
      this.text = text;
    }
  }

  /**
   * Gets the function that was being called if any.
   * @return astFunctDef or null
   */
  public astFunctDef getCalledFunction() {
    synchronized (this) {
      return this.calledFunction;
    }
  }

  /**
   * Sets the function that was being called.
   * @param calledFunction astFunctDef
   */
  public void setCalledFunction(astFunctDef calledFunction) {
    synchronized (this) {
      this.calledFunction = calledFunction;
    }
  }

  /**
   * Gets the stack trace for the call and any parents in the stack.
   * @return String
   */
  public String getStackTrace() {
    // Every accessor locks on this frame, so a frame can be read and updated from different
    // threads.
    synchronized (this) {
      String rstr = "";
      // A frame with an empty class or function name prints nothing and also ends the walk, so its
      // parents are not printed either.
      if (!this.className.equals("") && !this.functionName.equals("")) {
        // Each frame gives one line, for example "\t[main.aus:12] text { Foo.bar() }\n".
        rstr += "\t[" + this.fileName + ":" + this.lineNumber + "] ";
        rstr += this.text;
        rstr += " { " + this.className + "." + this.functionName + "() }";
        rstr += "\n";
        if (this.parent != null) {
          // Recurses once per parent, and each parent takes its own lock while this frame's lock
          // is still held.
          rstr += this.parent.getStackTrace();
        }
      }

      return rstr;
    }
  }

  /**
   * Gets the stack trace for the call and any parents in the stack.
   * @return String
   */
  @Override
  public String toString() {
    return this.getStackTrace();
  }
}
