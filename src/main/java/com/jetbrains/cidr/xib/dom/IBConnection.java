/*
 * Models one connection object. Its class attribute decides whether it is an outlet or an action,
 * and keyed children give its label and the numeric refs of its source and destination. A tag
 * whose text equals the label becomes the matching reference kind.
 */
package com.jetbrains.cidr.xib.dom;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.xml.GenericAttributeValue;
import com.jetbrains.cidr.xib.references.XIBActionReference;
import com.jetbrains.cidr.xib.references.XIBOutletReference;

import org.jetbrains.annotations.Nullable;

public abstract class IBConnection extends IBObject {

  @Nullable
  public ConnectionType getType() {
    GenericAttributeValue<String> ibClass = getIBClass();
    if (ibClass != null) {
      // Any class value containing OutletConnection is an outlet, and every other value counts as
      // an action.
      return ibClass.getValue().contains("OutletConnection") ? ConnectionType.OUTLET : ConnectionType.ACTION;
    }
    return null;
  }

  public PsiElement getConnectionNameElement() {
    return getChildValueWithKey("label");
  }

  private static int parseRef(final XmlTag source) {
    if (source != null) {
      final String ref = source.getAttributeValue("ref");
      if (ref != null) {
        // A non-numeric ref makes Integer.parseInt throw NumberFormatException, while a missing
        // tag or attribute gives INT_NOT_FOUND.
        return Integer.parseInt(ref);
      }
    }

    return INT_NOT_FOUND;
  }

  public int getSourceRef() {
    return parseRef(findTagWithKeyAttribute("source"));
  }

  public int getDestinationRef() {
    return parseRef(findTagWithKeyAttribute("destination"));
  }

  @Override
  public PsiReference getPsiReference(PsiElement element) {
    if (check(element, getConnectionNameElement())) {
      // Only ACTION gets an action reference, so OUTLET and a null type both take the outlet
      // branch.
      if (getType() == IBConnection.ConnectionType.ACTION) {
        return new XIBActionReference(element);
      }
      else {
        return new XIBOutletReference(element);
      }
    }
    return null;
  }

  public enum ConnectionType {OUTLET, ACTION}

}
