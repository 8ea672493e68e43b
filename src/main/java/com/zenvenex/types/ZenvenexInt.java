package com.zenvenex.types;

/**
 * A 64-bit integer value.
 */
public class ZenvenexInt extends ZenvenexType {
  private final long value;

  /**
   * Creates an int value (an int argument widens to long).
   * @param Value the value
   */
  public ZenvenexInt(long Value) {
    this.value = Value;
  }

  /**
   * Gets the value.
   * @return long
   */
  public long getValue() {
    return this.value;
  }

  @Override
  public cType getType() {
    return cType.cInt;
  }

  @Override
  public String getValueString() {
    return String.valueOf(this.value);
  }
}
