package com.zenvenex.types;

/**
 * A boolean value.
 */
public class ZenvenexBool extends ZenvenexType {
  private final boolean value;

  /**
   * Creates a boolean value.
   * @param Value the value
   */
  public ZenvenexBool(boolean Value) {
    this.value = Value;
  }

  /**
   * Gets the value.
   * @return boolean
   */
  public boolean getValue() {
    return this.value;
  }

  @Override
  public cType getType() {
    return cType.cBool;
  }

  @Override
  public String getValueString() {
    return String.valueOf(this.value);
  }
}
