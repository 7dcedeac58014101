/*
 * Models root objects recursively: every object, array and dictionary child is again an
 * IBRootObject, and a tag whose text equals this object's NSClassName text becomes a class
 * reference.
 */
package com.jetbrains.cidr.xib.dom;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.util.xml.XmlName;
import com.intellij.util.xml.reflect.DomExtensionsRegistrar;
import com.jetbrains.cidr.xib.references.XIBClassReference;

import org.jetbrains.annotations.Nullable;

public abstract class IBRootObject extends IBObject {

  @Nullable
  public PsiElement getClassNamePsiElement() {
    return getChildValueWithKey("NSClassName");
  }

  @Override
  public void registerExtensions(DomExtensionsRegistrar registrar) {
    super.registerExtensions(registrar);

    registrar.registerCollectionChildrenExtension(new XmlName("object"), IBRootObject.class);
    registrar.registerCollectionChildrenExtension(new XmlName("array"), IBRootObject.class);
    registrar.registerCollectionChildrenExtension(new XmlName("dictionary"), IBRootObject.class);
  }

  @Override
  public PsiReference getPsiReference(PsiElement element) {
    // Unlike the default, a miss returns null instead of asking the parent, so a root object only
    // resolves its own class name.
    if (check(element, getClassNamePsiElement())) {
      return new XIBClassReference(element);
    }
    return null;
  }

}
