/*
 * Resolves the method name of a storyboard action connection. The owning class is the customClass
 * of the object whose id equals the connection's destination attribute, searched within the
 * enclosing objects element.
 */
package com.jetbrains.cidr.xib.references;

import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.XmlRecursiveElementVisitor;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlTag;
import com.jetbrains.cidr.lang.symbols.OCSymbol;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class SBActionReference extends SBConnectionReference {

  public SBActionReference(final PsiElement element) {
    super(element);
  }

  @Override
  public List<Class<? extends OCSymbol>> getResolveImage() {
    return ACTION_RESOLVE_IMAGE;
  }

  @Nullable
  @Override
  protected String whereToSearchMember() {
    final XmlAttributeValue value = (XmlAttributeValue)getElement();
    final XmlAttribute attribute = (XmlAttribute)value.getParent();
    final XmlTag connectionTag = attribute.getParent();
    // Without a destination there is no target object, so no class is searched.
    final String destination = connectionTag.getAttributeValue("destination");
    if (destination == null) {
      return null;
    }
    XmlTag parent = connectionTag;
    // The loop climbs from the connection tag to the nearest ancestor named objects. If there is
    // none, the result is null.
    while (parent != null && !parent.getName().equals("objects")) {
      parent = parent.getParentTag();
    }
    if (parent == null) {
      return null;
    }
    final Ref<String> result = new Ref<String>();
    parent.accept(new XmlRecursiveElementVisitor() {
      @Override
      public void visitXmlTag(final XmlTag tag) {
        final String id = tag.getAttributeValue("id");
        // A matching tag supplies its customClass, and its children are not visited. A match with
        // no customClass leaves the result unset, so the method returns null.
        if (destination.equals(id)) {
          final String customClass = tag.getAttributeValue("customClass");
          if (customClass != null) {
            result.set(customClass);
          }
        }
        else {
          // Only tags that don't match are descended into, so the whole objects subtree is scanned
          // until the id is found.
          super.visitXmlTag(tag);
        }
      }
    });

    return result.get();
  }
}
