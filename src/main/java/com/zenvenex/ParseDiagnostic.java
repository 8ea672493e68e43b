package com.zenvenex;

/**
 * One parse error with its position.
 */
public class ParseDiagnostic {
  private final String fileName;
  private final int line;
  private final int col;
  private final String message;

  /**
   * Creates a diagnostic.
   * @param FileName the file parsed
   * @param Line absolute line, 0 for none
   * @param Col column, 0 for unknown
   * @param Message "what at line L column C"
   */
  public ParseDiagnostic(String FileName, int Line, int Col, String Message) {
    this.fileName = FileName;
    this.line = Line;
    this.col = Col;
    this.message = Message;
  }

  /**
   * Gets the file name.
   * @return String
   */
  public String getFileName() {
    return this.fileName;
  }

  /**
   * Gets the absolute line.
   * @return int
   */
  public int getLine() {
    return this.line;
  }

  /**
   * Gets the column.
   * @return int
   */
  public int getCol() {
    return this.col;
  }

  /**
   * Gets the message, ending in " at line L column C".
   * @return String
   */
  public String getMessage() {
    return this.message;
  }
}
