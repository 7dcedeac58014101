/*
 * Resolves an Interface Builder class name to an Objective-C class symbol. Subclasses pull the
 * name out of the document, and the lookup runs project-wide with no surrounding code context.
 */
package com.jetbrains.cidr.xib.references;

import com.intellij.psi.PsiElement;
import com.jetbrains.cidr.lang.ContextFreeResolveUtil;
import com.jetbrains.cidr.lang.symbols.objc.OCClassSymbol;

import java.util.Collections;
import java.util.List;

public abstract class IBClassReference extends IBReference<OCClassSymbol> {
  public IBClassReference(PsiElement element) {
    super(element);
  }

  @Override
  public OCClassSymbol resolveToSymbol() {
    return ContextFreeResolveUtil.resolveToClass(getClassName(), getElement().getProject());
  }

  protected abstract String getClassName();

  @Override
  public List<Class<OCClassSymbol>> getResolveImage() {
    // Only class symbols count as valid targets for this reference.
    return Collections.singletonList(OCClassSymbol.class);
  }
}
