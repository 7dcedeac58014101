/*
 * Reads an object record's fields from keyed children: the objectID as an integer, the ref of a
 * reference tag stored under the key object, and the objectName text or null.
 */
package com.jetbrains.cidr.xib.dom;

import com.intellij.psi.PsiElement;
import com.intellij.psi.xml.XmlTag;

public abstract class IBObjectRecord extends IBObject {

  public int getObjectID() {
    return getChildIntValueForKey("objectID");
  }

  public int getRef() {
    final XmlTag reference = findTagWithKeyAttribute("object");

    // Any other tag under the key object yields INT_NOT_FOUND.
    if (reference != null && reference.getName().equals("reference")) {
      final String ref = reference.getAttributeValue("ref");
      return Integer.parseInt(ref);
    }

    return INT_NOT_FOUND;
  }

  public String getObjectName() {
    PsiElement objectName = getChildValueWithKey("objectName");
    return objectName != null ? objectName.getText() : null;
  }

}
