package com.zenvenex;

/**
 * Console logger. System.out and System.err are looked up on each call, so a stream installed
 * later (such as the debug adapter's capture) still receives the output.
 */
public class DefaultLoggingImpl implements LoggingInt {
  /** Level: everything. */
  public static final int TRACE = 0;
  /** Level: debug and above. */
  public static final int DEBUG = 1;
  /** Level: info, log and above (the default). */
  public static final int INFO = 2;
  /** Level: warnings and errors. */
  public static final int WARN = 3;
  /** Level: errors only. */
  public static final int ERROR = 4;

  private volatile int level = INFO;

  /**
   * Creates a logger at level INFO.
   */
  public DefaultLoggingImpl() {
  }

  /**
   * Sets the lowest level printed; script print and println always print.
   * @param Level one of the level constants
   */
  public void setLevel(int Level) {
    this.level = Level;
  }

  @Override
  public void log(String Msg) {
    if (this.level <= INFO) System.out.println(Msg);
  }

  @Override
  public void trc(String Msg) {
    if (this.level <= TRACE) System.out.println(Msg);
  }

  @Override
  public void dbg(String Msg) {
    if (this.level <= DEBUG) System.out.println(Msg);
  }

  @Override
  public void info(String Msg) {
    if (this.level <= INFO) System.out.println(Msg);
  }

  @Override
  public void warn(String Msg) {
    if (this.level <= WARN) System.err.println(Msg);
  }

  @Override
  public void err(String Msg) {
    System.err.println(Msg);
  }

  @Override
  public void print(String Text) {
    System.out.print(Text);
    System.out.flush();
  }

  @Override
  public void println(String Text) {
    System.out.println(Text);
  }
}
