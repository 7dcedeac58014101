// Stand-in for the host platform's DomElement: a typed view of an XML tag, made by the DOM framework.
package com.intellij.util.xml;

import com.intellij.psi.xml.XmlTag;
import com.intellij.util.xml.reflect.AbstractDomChildrenDescription;
import org.jetbrains.annotations.Nullable;

public interface DomElement {
  @Nullable XmlTag getXmlTag();

  @Nullable DomElement getParent();

  void acceptChildren(DomElementVisitor visitor);

  AbstractDomChildrenDescription getChildDescription();

  default <T extends DomElement> @Nullable T getParentOfType(Class<T> requiredClass, boolean strict) {
    DomElement element = strict ? getParent() : this;
    while (element != null && !requiredClass.isInstance(element)) {
      element = element.getParent();
    }
    return requiredClass.cast(element);
  }

  default @Nullable com.intellij.psi.PsiElement getXmlElement() {
    return getXmlTag();
  }
}
