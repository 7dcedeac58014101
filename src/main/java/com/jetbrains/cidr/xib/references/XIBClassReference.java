/*
 * Reads a class name from the text content of a XIB tag and resolves it project-wide.
 */
package com.jetbrains.cidr.xib.references;

import com.intellij.psi.PsiElement;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlText;

public class XIBClassReference extends IBClassReference {

  public XIBClassReference(PsiElement element) {
    super(element);
  }

  protected String getClassName() {
    String className = null;
    final XmlTag tag = (XmlTag)getElement();
    final XmlText[] textElements = tag.getValue().getTextElements();
    // Only the first text element is used. A tag with no text yields null.
    if (textElements.length > 0) {
      className = textElements[0].getText();
    }
    return className;
  }
}
