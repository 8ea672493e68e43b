package com.zenvenex.types;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A live set of named values: the locals of a scope or the members of an object.
 */
public class Members {
  private final ConcurrentHashMap<String, ZenvenexType> map = new ConcurrentHashMap<String, ZenvenexType>();

  /**
   * Creates an empty set.
   */
  public Members() {
  }

  /**
   * Adds or replaces a value; a Java null is stored as script null.
   * @param Name the name
   * @param Value the value
   */
  public void add(String Name, ZenvenexType Value) {
    this.map.put(Name, Value == null ? new ZenvenexNull() : Value);
  }

  /**
   * Gets a value.
   * @param Name the name
   * @return the value, or null if absent
   */
  public ZenvenexType get(String Name) {
    return this.map.get(Name);
  }

  /**
   * True if the name is present.
   * @param Name the name
   * @return boolean
   */
  public boolean contains(String Name) {
    return this.map.containsKey(Name);
  }

  /**
   * Gets the live backing map.
   * @return ConcurrentHashMap
   */
  public ConcurrentHashMap<String, ZenvenexType> getMap() {
    return this.map;
  }
}
