package com.zenvenex;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Small static helpers.
 */
public class Util {

  private Util() {
  }

  /**
   * Reads a whole UTF-8 file.
   * @param Path the file
   * @return the text
   * @throws IOException when it cannot be read
   */
  public static String read(String Path) throws IOException {
    return new String(Files.readAllBytes(Paths.get(Path)), StandardCharsets.UTF_8);
  }

  /**
   * Renders a Java stack trace.
   * @param Ex the exception
   * @return String
   */
  public static String stackTraceToString(Exception Ex) {
    StringWriter sw = new StringWriter();
    Ex.printStackTrace(new PrintWriter(sw));
    return sw.toString();
  }
}
