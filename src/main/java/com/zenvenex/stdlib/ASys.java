package com.zenvenex.stdlib;

import com.jalsalix.zenvenex.Main;
import com.jalsalix.zenvenex.ZenvenexLang;
import com.zenvenex.Environment;
import com.zenvenex.Util;
import com.zenvenex.ast.zenvenexException;
import com.zenvenex.types.ZenvenexMap;
import com.zenvenex.types.ZenvenexString;
import com.zenvenex.types.ZenvenexType;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The extern behind the built-in static class sys. Each action checks its permission key.
 */
public class ASys {

  /**
   * Created by the engine when it defines sys.
   */
  public ASys() {
  }

  /**
   * Gets the install directory (where the zenvenex jar lives), ending in a separator.
   * @return String
   */
  public static String _getAssemblyPath() {
    return ZenvenexLang.getAssemblyPath();
  }

  private static String arg(Environment env, ArrayList<ZenvenexType> args, String fn) throws zenvenexException {
    if (args.size() != 1 || !(args.get(0) instanceof ZenvenexString)) throw new zenvenexException("sys." + fn + "() takes one string.");
    return ((ZenvenexString) args.get(0)).getValue();
  }

  private static ZenvenexString prop(Environment env, String key, String name) {
    env.getEngine().checkPermission(env, key);
    return new ZenvenexString(System.getProperty(name));
  }

  /** sys.eval(src): runs source in a fresh scope and returns its last expression's value. */
  public ZenvenexType eval(Environment env, ArrayList<ZenvenexType> args) throws zenvenexException {
    env.getEngine().checkPermission(env, "reflect.eval.string");
    return env.getEngine().evalSource(env, arg(env, args, "eval"), "eval");
  }

  /** sys.evalFile(path): runs a file's source in a fresh scope. */
  public ZenvenexType evalFile(Environment env, ArrayList<ZenvenexType> args) throws zenvenexException {
    env.getEngine().checkPermission(env, "reflect.eval.file");
    String path = arg(env, args, "evalFile");
    try {
      return env.getEngine().evalSource(env, Util.read(path), path.replace('\\', '/'));
    } catch (IOException e) {
      throw new zenvenexException("sys.evalFile(): cannot read '" + path + "': " + e);
    }
  }

  /** sys.osInfo(): map of name, version and arch. */
  public ZenvenexType osInfo(Environment env, ArrayList<ZenvenexType> args) {
    env.getEngine().checkPermission(env, "os.info.view");
    return new ZenvenexMap().put("name", new ZenvenexString(System.getProperty("os.name")))
        .put("version", new ZenvenexString(System.getProperty("os.version")))
        .put("arch", new ZenvenexString(System.getProperty("os.arch")));
  }

  /** sys.javaInfo(): map of version, vendor and vm. */
  public ZenvenexType javaInfo(Environment env, ArrayList<ZenvenexType> args) {
    env.getEngine().checkPermission(env, "java.info.view");
    return new ZenvenexMap().put("version", new ZenvenexString(System.getProperty("java.version")))
        .put("vendor", new ZenvenexString(System.getProperty("java.vendor")))
        .put("vm", new ZenvenexString(System.getProperty("java.vm.name")));
  }

  /** sys.javaHome(). */
  public ZenvenexType javaHome(Environment env, ArrayList<ZenvenexType> args) {
    return prop(env, "java.home.view", "java.home");
  }

  /** sys.classPath(). */
  public ZenvenexType classPath(Environment env, ArrayList<ZenvenexType> args) {
    return prop(env, "java.classpath.view", "java.class.path");
  }

  /** sys.info(): map of name and version. */
  public ZenvenexType info(Environment env, ArrayList<ZenvenexType> args) {
    env.getEngine().checkPermission(env, "zenvenex.info.view");
    return new ZenvenexMap().put("name", new ZenvenexString("Zenvenex")).put("version", new ZenvenexString(Main.version));
  }

  /** sys.zenvenexPath(): the install directory. */
  public ZenvenexType zenvenexPath(Environment env, ArrayList<ZenvenexType> args) {
    env.getEngine().checkPermission(env, "zenvenex.path.view");
    return new ZenvenexString(_getAssemblyPath());
  }

  /** sys.currentPath(). */
  public ZenvenexType currentPath(Environment env, ArrayList<ZenvenexType> args) {
    return prop(env, "current.path.view", "user.dir");
  }

  /** sys.homePath(). */
  public ZenvenexType homePath(Environment env, ArrayList<ZenvenexType> args) {
    return prop(env, "home.path.view", "user.home");
  }

  /** sys.userName(). */
  public ZenvenexType userName(Environment env, ArrayList<ZenvenexType> args) {
    return prop(env, "user.name.view", "user.name");
  }
}
