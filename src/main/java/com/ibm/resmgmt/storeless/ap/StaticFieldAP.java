/*
 * The access path root for a static field, made only through the static factory and always of
 * length 1. Equality and hash code depend only on the field, so two roots for the same field are
 * interchangeable as list roots and in prefix checks. It also holds the value number AccessPath
 * uses for the local that stands for a method's return value.
 */
package com.ibm.resmgmt.storeless.ap;

import com.ibm.wala.classLoader.IField;

/**
 * An access path rooted at a global variable
 *
 */

public class StaticFieldAP implements IAPRoot {

  /**
   * Value number given to the return-value local by AccessPath.returnValue and checked by
   * isRootedAtReturnValue.
   */
  public final static int RETURN_VALUE_NUMBER = -1;
  
  private final IField field;

  public static StaticFieldAP createStaticFieldAP(IField field) {
    return new StaticFieldAP(field);
  }

  public IField getField() {
    return field;
  }

  private StaticFieldAP(IField field) {
    this.field = field;
  }
  
  @Override
  public Kind getKind() {
    return IAccessPath.Kind.STATIC_FIELD;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((field == null) ? 0 : field.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    StaticFieldAP other = (StaticFieldAP) obj;
    if (field == null) {
      if (other.field != null)
        return false;
    } else if (!field.equals(other.field))
      return false;
    return true;
  }

  /**
   * A static field root alone counts as one step.
   */
  @Override
  public int length() {
    return 1;
  }

  @Override
  public String toString() {
    return field.getName().toString();
  }

 
  
}
