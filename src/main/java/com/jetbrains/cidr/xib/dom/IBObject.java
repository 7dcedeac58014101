/*
 * Base behaviour for object nodes: finds direct child tags by their key attribute and reads their
 * first text element as a PSI element or an integer. References are resolved by walking up parent
 * objects until a subclass answers. Missing values come back as null or as the INT_NOT_FOUND
 * sentinel. It also registers string children and offers helpers to find an ancestor of a given
 * class and to collect children of a given class.
 */
package com.jetbrains.cidr.xib.dom;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlText;
import com.intellij.util.xml.Attribute;
import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.DomElementVisitor;
import com.intellij.util.xml.GenericAttributeValue;
import com.intellij.util.xml.XmlName;
import com.intellij.util.xml.reflect.DomExtensionsRegistrar;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class IBObject extends IBDomElement {

  /**
   * Sentinel for an absent integer; as Integer.MAX_VALUE it cannot be told apart from a stored
   * value of that size.
   */
  public static final int INT_NOT_FOUND = Integer.MAX_VALUE;

  @Attribute("class")
  public abstract GenericAttributeValue<String> getIBClass();

  public abstract GenericAttributeValue<Integer> getId();

  public abstract GenericAttributeValue<String> getKey();

  protected PsiElement getChildValueWithKey(@NonNls String key) {
    XmlTag found = findTagWithKeyAttribute(key);
    if (found != null) {
      final XmlText[] textElements = found.getValue().getTextElements();
      if (textElements.length > 0) {
        return textElements[0];
      }
    }

    return null;
  }

  @Nullable
  protected XmlTag findTagWithKeyAttribute(@NonNls String key) {
    final XmlTag tag = getXmlTag();
    if (tag == null) return null;

    final XmlTag[] subTags = tag.getSubTags();
    for (XmlTag subTag : subTags) {
      // Only direct subtags are searched, and the first one whose key attribute matches wins;
      // calling equals on the argument means a tag without a key attribute never matches.
      if (key.equals(subTag.getAttributeValue("key"))) {
        return subTag;
      }
    }

    return null;
  }

  protected int getChildIntValueForKey(@NonNls String key) {
    PsiElement objectID = getChildValueWithKey(key);
    if (objectID != null) {
      // Non-numeric text makes Integer.parseInt throw NumberFormatException.
      final int i = Integer.parseInt(objectID.getText());
      return i;
    }
    return INT_NOT_FOUND;
  }

  @Override
  public void registerExtensions(DomExtensionsRegistrar registrar) {
    super.registerExtensions(registrar);
    registrar.registerCollectionChildrenExtension(new XmlName("string"), IBString.class);
  }

  @Nullable
  public PsiReference getPsiReference(PsiElement element) {
    // By default this defers to the parent, so the nearest enclosing subclass that overrides this
    // method answers; the chain ends with null at the first parent that is not an IBObject.
    DomElement parent = getParent();
    if (parent instanceof IBObject) {
      return ((IBObject)parent).getPsiReference(element);
    }
    return null;
  }

  protected boolean check(PsiElement element, PsiElement classNamePsiElement) {
    if (element instanceof XmlTag && classNamePsiElement != null) {
      XmlText[] value = ((XmlTag)element).getValue().getTextElements();
      if (value.length > 0) {
        // A tag matches when its first text element has exactly the candidate's text, so a tag
        // holding MyView matches a candidate whose text is MyView.
        return value[0].getText().equals(classNamePsiElement.getText());
      }
    }
    return false;
  }

  @Nullable
  public <T extends IBObject> T findAncestor(Class<T> aClass) {
    DomElement parent = getParent();
    while (parent instanceof IBObject) {
      //noinspection unchecked
      if (aClass.isInstance(parent)) return (T)parent;
      parent = parent.getParent();
    }
    return null;
  }

  @NotNull
  public <T> List<T> gatherChildrenOfType(final Class<? extends T> aClass) {
    final List<T> list = new ArrayList<T>();
    acceptChildren(new DomElementVisitor() {
      @Override
      public void visitDomElement(DomElement element) {
        if (aClass.isInstance(element)) {
          //noinspection unchecked
          list.add((T)element);
        }
      }
    });

    return list;

  }

}
