package com.zenvenex.types;

/**
 * A double value.
 */
public class ZenvenexDouble extends ZenvenexType {
  private final double value;

  /**
   * Creates a double value.
   * @param Value the value
   */
  public ZenvenexDouble(double Value) {
    this.value = Value;
  }

  /**
   * Gets the value.
   * @return double
   */
  public double getValue() {
    return this.value;
  }

  @Override
  public cType getType() {
    return cType.cDouble;
  }

  @Override
  public String getValueString() {
    return String.valueOf(this.value);
  }
}
