package com.jetbrains.cidr.xib.references;

import com.intellij.psi.PsiElement;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlTag;
import com.jetbrains.cidr.lang.symbols.OCSymbol;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Resolves the property name of a storyboard outlet to a property or instance variable. The owning
 * class is read from the customClass of the object that holds the connection.
 */
public class SBOutletReference extends SBConnectionReference {

  public SBOutletReference(PsiElement element) {
    super(element);
  }

  @Override
  public List<Class<? extends OCSymbol>> getResolveImage() {
    return OUTLET_RESOLVE_IMAGE;
  }

  @Nullable
  @Override
  protected String whereToSearchMember() {
    final XmlAttributeValue value = (XmlAttributeValue)getElement();
    final XmlAttribute attribute = (XmlAttribute)value.getParent();
    // The walk goes from the value up to its attribute and then the connection tag. Two more
    // parent steps are expected to reach the connections container and then the object element
    // that owns it.
    final XmlTag connectionTag = attribute.getParent();
    final XmlTag connectionsTag = connectionTag.getParentTag();
    if (connectionsTag == null) {
      return null;
    }
    final XmlTag object = connectionsTag.getParentTag();
    if (object == null) {
      return null;
    }
    // If the object has no customClass attribute, this returns null and member resolution yields
    // nothing.
    final String customClass = object.getAttributeValue("customClass");
    return customClass;
  }
}
