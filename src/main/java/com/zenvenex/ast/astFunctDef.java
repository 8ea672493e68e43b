package com.zenvenex.ast;

import com.zenvenex.types.ZenvenexType;

import java.util.List;
import java.util.Map;

/**
 * A method of a script class.
 */
public class astFunctDef {
  final String name;
  final List<String> params;
  final List<astNode> body;
  final String fileName;
  final int line;
  final Map<String, Map<String, ZenvenexType>> annotations;

  astFunctDef(String Name, List<String> Params, List<astNode> Body, String FileName, int Line,
      Map<String, Map<String, ZenvenexType>> Annotations) {
    this.name = Name;
    this.params = Params;
    this.body = Body;
    this.fileName = FileName;
    this.line = Line;
    this.annotations = Annotations;
  }

  /**
   * Gets the method name.
   * @return String
   */
  public String getName() {
    return this.name;
  }

  /**
   * Gets the parameter names.
   * @return List
   */
  public List<String> getParams() {
    return this.params;
  }

  /**
   * Gets the file the method was declared in.
   * @return String
   */
  public String getFileName() {
    return this.fileName;
  }

  /**
   * Gets the declaration line.
   * @return int
   */
  public int getLineNum() {
    return this.line;
  }

  /**
   * Gets the annotations: name -> (key -> literal value), in declaration order.
   * @return Map
   */
  public Map<String, Map<String, ZenvenexType>> getAnnotations() {
    return this.annotations;
  }
}
