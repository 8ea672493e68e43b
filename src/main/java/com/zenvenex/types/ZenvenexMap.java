package com.zenvenex.types;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A map value with string keys backed by a live ConcurrentHashMap. Keys are shown and iterated
 * in sorted order, because the backing map has none.
 */
public class ZenvenexMap extends ZenvenexType {
  private final ConcurrentHashMap<String, ZenvenexType> value = new ConcurrentHashMap<String, ZenvenexType>();

  /**
   * Creates an empty map.
   */
  public ZenvenexMap() {
  }

  /**
   * Puts a value; a Java null is stored as script null.
   * @param Key the key
   * @param Value the value
   * @return this map
   */
  public ZenvenexMap put(String Key, ZenvenexType Value) {
    this.value.put(Key, Value == null ? new ZenvenexNull() : Value);
    return this;
  }

  /**
   * Gets the live backing map.
   * @return ConcurrentHashMap
   */
  public ConcurrentHashMap<String, ZenvenexType> getValue() {
    return this.value;
  }

  /**
   * Gets the keys in sorted order.
   * @return List of keys
   */
  public List<String> sortedKeys() {
    List<String> keys = new ArrayList<String>(this.value.keySet());
    Collections.sort(keys);
    return keys;
  }

  @Override
  public cType getType() {
    return cType.cMap;
  }

  @Override
  public String getValueString() {
    StringBuilder sb = new StringBuilder("{");
    for (String k : this.sortedKeys()) {
      ZenvenexType v = this.value.get(k);
      if (v == null) continue;
      if (sb.length() > 1) sb.append(", ");
      sb.append(new ZenvenexString(k).getReprString()).append(": ").append(v == this ? "{...}" : v.getReprString());
    }
    return sb.append("}").toString();
  }
}
