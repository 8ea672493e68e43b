package com.zenvenex.types;

import com.zenvenex.ast.astClass;

/**
 * An instance of a script class, with its members and, for extern classes, its Java delegate.
 */
public class ZenvenexObject extends ZenvenexType {
  private final astClass classDef;
  private final Members members = new Members();
  private volatile Object externObject = null;

  /**
   * Creates an object of the given class.
   * @param ClassDef the class, or null
   */
  public ZenvenexObject(astClass ClassDef) {
    this.classDef = ClassDef;
  }

  /**
   * Gets the class definition; it stays valid after the class is removed from the engine.
   * @return astClass or null
   */
  public astClass getClassDef() {
    return this.classDef;
  }

  /**
   * Gets the live members; never null.
   * @return Members
   */
  public Members getMembers() {
    return this.members;
  }

  /**
   * Gets the members, or null when there is no member storage (never the case here).
   * @return Members
   */
  public Members getMembersOrNull() {
    return this.members;
  }

  /**
   * Gets the Java delegate of an extern object.
   * @return Object or null
   */
  public Object getExternObject() {
    return this.externObject;
  }

  /**
   * Replaces the Java delegate.
   * @param ExternObject the delegate
   */
  public void setExternObject(Object ExternObject) {
    this.externObject = ExternObject;
  }

  @Override
  public cType getType() {
    return cType.cObject;
  }

  @Override
  public String getValueString() {
    return "object <" + (this.classDef == null ? "object" : this.classDef.getName()) + ">";
  }
}
