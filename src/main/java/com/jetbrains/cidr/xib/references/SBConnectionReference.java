/*
 * Storyboard connection references whose member name is the text of the attribute value they are
 * attached to; subclasses choose the owning class and member kinds.
 */
package com.jetbrains.cidr.xib.references;

import com.intellij.psi.PsiElement;
import com.intellij.psi.xml.XmlAttributeValue;

public abstract class SBConnectionReference extends IBConnectionReference {

  public SBConnectionReference(final PsiElement element) {
    super(element);
  }

  @Override
  public String getSymbolName() {
    final XmlAttributeValue value = (XmlAttributeValue)getElement();
    return value.getValue();
  }
}
