package com.zenvenex.types;

import java.util.ArrayList;

/**
 * A list value backed by a live ArrayList. Access from several threads is guarded by the list
 * itself where the engine touches it.
 */
public class ZenvenexList extends ZenvenexType {
  private final ArrayList<ZenvenexType> value = new ArrayList<ZenvenexType>();

  /**
   * Creates an empty list.
   */
  public ZenvenexList() {
  }

  /**
   * Adds a value; a Java null is stored as script null, so the list never holds Java null.
   * @param Value the value
   * @return this list
   */
  public ZenvenexList add(ZenvenexType Value) {
    synchronized (this.value) {
      this.value.add(Value == null ? new ZenvenexNull() : Value);
    }
    return this;
  }

  /**
   * Gets the live backing list.
   * @return ArrayList
   */
  public ArrayList<ZenvenexType> getValue() {
    return this.value;
  }

  @Override
  public cType getType() {
    return cType.cList;
  }

  @Override
  public String getValueString() {
    StringBuilder sb = new StringBuilder("[");
    synchronized (this.value) {
      for (int i = 0; i < this.value.size(); i++) {
        if (i > 0) sb.append(", ");
        ZenvenexType v = this.value.get(i);
        // A list holding itself prints a marker instead of recursing forever.
        sb.append(v == this ? "[...]" : v == null ? "null" : v.getReprString());
      }
    }
    return sb.append("]").toString();
  }
}
