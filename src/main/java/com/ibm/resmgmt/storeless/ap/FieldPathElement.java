/*
 * A path element for one field access, made only through the static factory. Equality and hash
 * code depend only on the field, and matches is plain equality, so in a prefix check a field
 * element lines up only with an element for the same field. The string form is the field's name.
 */
package com.ibm.resmgmt.storeless.ap;

import com.ibm.wala.classLoader.IField;

public class FieldPathElement implements IPathElement {

  private final IField field;

  public static FieldPathElement createFieldPathElement(IField field) {
    return new FieldPathElement(field);
  }

  private FieldPathElement(IField field) {
    this.field = field;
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
    FieldPathElement other = (FieldPathElement) obj;
    if (field == null) {
      if (other.field != null)
        return false;
    } else if (!field.equals(other.field))
      return false;
    return true;
  }

  @Override
  public boolean matches(IPathElement other) {
    return this.equals(other);
  }

  @Override
  public String toString() {
    return field.getName().toString();
  }
}
