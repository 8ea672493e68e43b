package com.zenvenex;

import com.zenvenex.types.ZenvenexType;

import java.util.ArrayList;

/**
 * Interface to define methods to support a security manager extension. This 
 * interface will get registered with the engine and can do a variety of 
 * things that it is implemented to do.
 */
public interface SecurityManagerInt {

  /**
   * Gets a system property via the associated security manager extension.
   * @param key Property key.
   * @return java primitive type.
   */
  public Object getProperty(String key);
  
  /**
   * Returns a system property via the smge.getProp node.
   * @param env Environment
   * @param params Parameters
   * @return ZenvenexType
   */  
  public ZenvenexType getProp(Environment env, ArrayList<ZenvenexType> params);
  
  /**
   * Returns the system property key set.
   * @param env Environment
   * @param params Parameters
   * @return ZenvenexType
   */  
  public ZenvenexType keySet(Environment env, ArrayList<ZenvenexType> params);
  
  /**
   * Returns a system properties map via the smge.getMap node.
   * @param env Environment
   * @param params Parameters
   * @return ZenvenexType
   */  
  public ZenvenexType getMap(Environment env, ArrayList<ZenvenexType> params);
  
  /**
   * Sets a system property via the smge.setProp node.
   * @param env Environment
   * @param params Parameters
   * @return ZenvenexType
   */  
  public ZenvenexType setProp(Environment env, ArrayList<ZenvenexType> params);  
  
  /**
   * Resets system properties map via the smge.setMap node.
   * @param env Environment
   * @param params Parameters
   * @return ZenvenexType
   */  
  public ZenvenexType setMap(Environment env, ArrayList<ZenvenexType> params);   
  
}
