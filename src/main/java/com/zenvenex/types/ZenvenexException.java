package com.zenvenex.types;

/**
 * An exception value (not a Throwable): what a script throws and catches, and what the engine
 * returns for an uncaught runtime error.
 */
public class ZenvenexException extends ZenvenexType {
  private final String id;
  private final String text;
  private final String details;
  private final String exceptionType;
  private final String stackTrace;
  private final int lineNumber;

  /**
   * Creates an exception value.
   * @param Id identifier such as DIVIDE_BY_ZERO
   * @param Text the message
   * @param Details extra detail, often the same as the text
   * @param ExceptionType the type string, such as Runtime or User
   * @param StackTrace frames in CallStack format
   * @param LineNumber the line where it was raised
   */
  public ZenvenexException(String Id, String Text, String Details, String ExceptionType, String StackTrace, int LineNumber) {
    this.id = Id;
    this.text = Text;
    this.details = Details;
    this.exceptionType = ExceptionType;
    this.stackTrace = StackTrace;
    this.lineNumber = LineNumber;
  }

  /**
   * Gets the identifier.
   * @return String
   */
  public String getId() {
    return this.id;
  }

  /**
   * Gets the message.
   * @return String
   */
  public String getText() {
    return this.text;
  }

  /**
   * Gets the details.
   * @return String
   */
  public String getDetails() {
    return this.details;
  }

  /**
   * Gets the type string (Runtime, User, Security, Java, Parse).
   * @return String
   */
  public String getExceptionTypeString() {
    return this.exceptionType;
  }

  /**
   * Gets the frames in CallStack format.
   * @return String
   */
  public String getStackTrace() {
    return this.stackTrace;
  }

  /**
   * Gets the line where the exception was raised.
   * @return int
   */
  public int getLineNumber() {
    return this.lineNumber;
  }

  @Override
  public cType getType() {
    return cType.cException;
  }

  @Override
  public String getValueString() {
    return this.id + ": " + this.text;
  }

  @Override
  public boolean isEx() {
    return true;
  }

  @Override
  public String toString() {
    return this.exceptionType + " Exception " + this.id + ": " + this.text + "\n" + this.stackTrace;
  }
}
