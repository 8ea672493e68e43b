/*
 * Holds permissions and settings as plain Java values in a concurrent map that the engine reads
 * through getProperty and scripts reach through the extern methods. Each script-facing method
 * first checks its own permission key in that same map, so scripts read, list or change properties
 * only once the map grants it. Values cross between script and Java types through toValue and
 * fromValue, and a script null removes a key instead of storing it.
 */
package com.zenvenex;

import com.zenvenex.types.ZenvenexBool;
import com.zenvenex.types.ZenvenexDouble;
import com.zenvenex.types.ZenvenexInt;
import com.zenvenex.types.ZenvenexList;
import com.zenvenex.types.ZenvenexMap;
import com.zenvenex.types.ZenvenexNull;
import com.zenvenex.types.ZenvenexString;
import com.zenvenex.types.ZenvenexType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Security manager backed by a property map. A missing key counts as denied; subclasses grant
 * actions by putting true under their keys.
 */
public class SecurityManagerImpl implements SecurityManagerInt {
  /** Permission and setting properties by key. */
  protected Map<String, Object> props = new ConcurrentHashMap<String, Object>();

  /**
   * Creates a manager that denies everything.
   */
  public SecurityManagerImpl() {
  }

  @Override
  public Object getProperty(String key) {
    // ConcurrentHashMap.get throws on a null key, so a null key is answered with null here
    // instead.
    return key == null ? null : this.props.get(key);
  }

  private void check(Environment env, String key) {
    // Only a stored Boolean.TRUE grants; a missing key or any other value, such as the string
    // "true", throws the engine's SECURITY_DENIED error.
    if (!Boolean.TRUE.equals(this.props.get(key))) throw Engine.denied(env, key);
  }

  private static ZenvenexType toValue(Object v) {
    if (v instanceof Boolean) return new ZenvenexBool((Boolean) v);
    // Integer and Long both become script ints through longValue, while other numbers such as a
    // Float 2.5 become doubles; any remaining object is stored as its toString.
    if (v instanceof Integer || v instanceof Long) return new ZenvenexInt(((Number) v).longValue());
    if (v instanceof Number) return new ZenvenexDouble(((Number) v).doubleValue());
    return v == null ? new ZenvenexNull() : new ZenvenexString(v.toString());
  }

  private static Object fromValue(ZenvenexType v) {
    if (v instanceof ZenvenexBool) return ((ZenvenexBool) v).getValue();
    if (v instanceof ZenvenexInt) return ((ZenvenexInt) v).getValue();
    if (v instanceof ZenvenexDouble) return ((ZenvenexDouble) v).getValue();
    // Script null maps back to Java null, which setProp and setMap treat as absent; other
    // non-primitive values are kept as their value string.
    return v == null || v.isNull() ? null : v.getValueString();
  }

  private List<String> sortedKeys() {
    // The map's iteration order is unspecified, so keys are copied and sorted to give listings a
    // stable order.
    List<String> keys = new ArrayList<String>(this.props.keySet());
    Collections.sort(keys);
    return keys;
  }

  /** Returns one property (securitymanager.property.get); args: key. */
  @Override
  public ZenvenexType getProp(Environment env, ArrayList<ZenvenexType> params) {
    this.check(env, "securitymanager.property.get");
    return toValue(this.getProperty(params.isEmpty() ? null : params.get(0).getValueString()));
  }

  /** Returns the sorted keys (securitymanager.property.list). */
  @Override
  public ZenvenexType keySet(Environment env, ArrayList<ZenvenexType> params) {
    this.check(env, "securitymanager.property.list");
    ZenvenexList l = new ZenvenexList();
    for (String k : this.sortedKeys()) l.add(new ZenvenexString(k));
    return l;
  }

  /** Returns every property as a map (securitymanager.property.get). */
  @Override
  public ZenvenexType getMap(Environment env, ArrayList<ZenvenexType> params) {
    this.check(env, "securitymanager.property.get");
    ZenvenexMap m = new ZenvenexMap();
    for (String k : this.sortedKeys()) m.put(k, toValue(this.props.get(k)));
    return m;
  }

  /** Sets one property (securitymanager.property.set); args: key, value. */
  @Override
  public ZenvenexType setProp(Environment env, ArrayList<ZenvenexType> params) {
    this.check(env, "securitymanager.property.set");
    Object v = params.size() > 1 ? fromValue(params.get(1)) : null;
    String k = params.isEmpty() ? "" : params.get(0).getValueString();
    // Passing null or omitting the value deletes the key, so a later check on it is denied again.
    if (v == null) this.props.remove(k);
    else this.props.put(k, v);
    return new ZenvenexNull();
  }

  /** Replaces all properties with a map's entries (securitymanager.property.set). */
  @Override
  public ZenvenexType setMap(Environment env, ArrayList<ZenvenexType> params) {
    this.check(env, "securitymanager.property.set");
    if (!params.isEmpty() && params.get(0) instanceof ZenvenexMap) {
      // The old properties are cleared before refilling, so unless the new map keeps
      // securitymanager.property.set as true, every later set call is denied.
      this.props.clear();
      for (Map.Entry<String, ZenvenexType> e : ((ZenvenexMap) params.get(0)).getValue().entrySet()) {
        Object v = fromValue(e.getValue());
        // Entries whose value converts to null are dropped rather than stored.
        if (v != null) this.props.put(e.getKey(), v);
      }
    }
    return new ZenvenexNull();
  }
}
