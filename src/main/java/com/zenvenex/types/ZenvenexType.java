package com.zenvenex.types;

/**
 * Root of every Zenvenex value.
 */
public abstract class ZenvenexType {

  /**
   * Gets the kind of this value.
   * @return cType
   */
  public abstract cType getType();

  /**
   * Gets the display text of the value, as print shows it.
   * @return String
   */
  public abstract String getValueString();

  /**
   * Gets the text of the value as it appears inside a list or map: strings are quoted there.
   * @return String
   */
  public String getReprString() {
    return this.getValueString();
  }

  /**
   * True for the script null value.
   * @return boolean
   */
  public boolean isNull() {
    return false;
  }

  /**
   * True when this value is a ZenvenexException.
   * @return boolean
   */
  public boolean isEx() {
    return false;
  }

  @Override
  public String toString() {
    return this.getValueString();
  }
}
