/*
 * Outlet connection in a XIB file: the class that declares the outlet is always found through the
 * connection's source ref, and properties or instance variables are accepted as targets.
 */
package com.jetbrains.cidr.xib.references;

import com.intellij.psi.PsiElement;
import com.jetbrains.cidr.lang.symbols.OCSymbol;
import com.jetbrains.cidr.xib.dom.IBConnection;

import java.util.List;

public class XIBOutletReference extends XIBConnectionReference {

  public XIBOutletReference(PsiElement element) {
    super(element);
  }

  @Override
  protected int getRef(IBConnection ancestor) {
    return ancestor.getSourceRef();
  }

  @Override
  public List<Class<? extends OCSymbol>> getResolveImage() {
    return OUTLET_RESOLVE_IMAGE;
  }
}
