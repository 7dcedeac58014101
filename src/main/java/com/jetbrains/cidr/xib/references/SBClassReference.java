/*
 * Treats a storyboard attribute value as a class name: the raw value text serves as both the
 * symbol name and the class to resolve.
 */
package com.jetbrains.cidr.xib.references;

import com.intellij.psi.PsiElement;
import com.intellij.psi.xml.XmlAttributeValue;

public class SBClassReference extends IBClassReference {
  public SBClassReference(final PsiElement element) {
    super(element);
  }

  @Override
  public String getSymbolName() {
    final XmlAttributeValue value = (XmlAttributeValue)getElement();
    return value.getValue();
  }

  protected String getClassName() {
    return getSymbolName();
  }
}
