package com.zenvenex;

/**
 * Where all engine and script output goes.
 */
public interface LoggingInt {
  /** @param Msg a general log line */
  void log(String Msg);

  /** @param Msg a trace line */
  void trc(String Msg);

  /** @param Msg a debug line */
  void dbg(String Msg);

  /** @param Msg an information line */
  void info(String Msg);

  /** @param Msg a warning */
  void warn(String Msg);

  /** @param Msg an error */
  void err(String Msg);

  /** @param Text script output without a newline */
  void print(String Text);

  /** @param Text script output with a newline */
  void println(String Text);
}
