/*
 * Common base for references from interface files to Objective-C symbols. It fixes the flag passed
 * to ContextFreeSymbolReference and reports every such reference as coming from Interface Builder,
 * using a localized bundle message.
 */
package com.jetbrains.cidr.xib.references;

import com.intellij.psi.PsiElement;
import com.jetbrains.cidr.AppCodeBundle;
import com.jetbrains.cidr.ContextFreeSymbolReference;
import com.jetbrains.cidr.lang.psi.OCExternalReference;
import com.jetbrains.cidr.lang.symbols.OCSymbol;

import java.util.List;

public abstract class IBReference<T extends OCSymbol> extends ContextFreeSymbolReference<T> implements OCExternalReference<T> {
  public IBReference(final PsiElement element) {
    super(element, true);
  }

  public abstract List<Class<T>> getResolveImage();

  @Override
  public String getExternalComponentName() {
    return AppCodeBundle.message("xib.interface.builder");
  }
}
