/*
 * Action connection in a XIB file: it decides which end of the connection holds the class that
 * declares the action method.
 */
package com.jetbrains.cidr.xib.references;

import com.intellij.psi.PsiElement;
import com.intellij.util.xml.GenericAttributeValue;
import com.jetbrains.cidr.lang.symbols.OCSymbol;
import com.jetbrains.cidr.xib.dom.IBConnection;

import java.util.List;

public class XIBActionReference extends XIBConnectionReference {

  public XIBActionReference(PsiElement element) {
    super(element);
  }

  @Override
  protected int getRef(IBConnection ancestor) {
    final GenericAttributeValue<String> ibClass = ancestor.getIBClass();
    // For an IBActionConnection the class is found through the source ref; for any other
    // connection class, or when the class attribute is missing, the destination ref is used.
    if (ibClass != null && "IBActionConnection".equals(ibClass.getValue())) {
      return ancestor.getSourceRef();
    }
    return ancestor.getDestinationRef();
  }

  @Override
  public List<Class<? extends OCSymbol>> getResolveImage() {
    return ACTION_RESOLVE_IMAGE;
  }
}
