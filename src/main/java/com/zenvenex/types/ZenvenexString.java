package com.zenvenex.types;

/**
 * A string value.
 */
public class ZenvenexString extends ZenvenexType {
  private final String value;

  /**
   * Creates a string value; Java null becomes "".
   * @param Value the text
   */
  public ZenvenexString(String Value) {
    this.value = Value == null ? "" : Value;
  }

  /**
   * Gets the text.
   * @return String
   */
  public String getValue() {
    return this.value;
  }

  @Override
  public cType getType() {
    return cType.cStr;
  }

  @Override
  public String getValueString() {
    return this.value;
  }

  @Override
  public String getReprString() {
    return "\"" + this.value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")
        .replace("\r", "\\r").replace("\t", "\\t") + "\"";
  }
}
