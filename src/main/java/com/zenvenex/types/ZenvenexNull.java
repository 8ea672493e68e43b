package com.zenvenex.types;

/**
 * The script null value.
 */
public class ZenvenexNull extends ZenvenexType {

  /**
   * Creates a null value.
   */
  public ZenvenexNull() {
  }

  @Override
  public cType getType() {
    return cType.cNull;
  }

  @Override
  public String getValueString() {
    return "null";
  }

  @Override
  public boolean isNull() {
    return true;
  }
}
