// Stand-in for the C/C++ language engine's OCDeclareActionContext: where the declaration of Objective-C members goes.
package com.jetbrains.cidr.lang.generate.handlers;

import com.intellij.psi.PsiElement;
import com.jetbrains.cidr.lang.symbols.objc.OCClassSymbol;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OCDeclareActionContext {
  public enum Target { INTERFACE, CLASS_EXTENSION, IMPLEMENTATION }

  private final OCClassSymbol myParent;
  private final PsiElement myElement;
  private @Nullable Target myTarget;

  public OCDeclareActionContext(@Nullable OCClassSymbol parent, @NotNull PsiElement element) {
    myParent = parent;
    myElement = element;
  }

  public @Nullable OCClassSymbol getParent() {
    return myParent;
  }

  public @NotNull PsiElement getElement() {
    return myElement;
  }

  public @Nullable Target getTarget() {
    return myTarget;
  }

  public void setTarget(@Nullable Target target) {
    myTarget = target;
  }
}
