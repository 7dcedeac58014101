// Stand-in for the C/C++ language engine's OCObjCActionContext: the Objective-C class that generated members go into, seen from an element in it.
package com.jetbrains.cidr.lang.generate.actions;

import com.intellij.psi.PsiElement;
import com.jetbrains.cidr.lang.symbols.OCSymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCClassSymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCImplementationSymbol;
import com.jetbrains.cidr.lang.types.OCType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.List;

public class OCObjCActionContext<M extends OCSymbol> {
  protected final @Nullable OCImplementationSymbol myImplementationSymbol;
  private final @Nullable OCClassSymbol myParent;
  private final @NotNull PsiElement myContext;

  public OCObjCActionContext(@Nullable OCClassSymbol parent, @NotNull PsiElement context, @Nullable OCType type) {
    myParent = parent;
    myContext = context;
    myImplementationSymbol = parent instanceof OCImplementationSymbol ? (OCImplementationSymbol)parent : null;
  }

  public @NotNull PsiElement getContext() {
    return myContext;
  }

  /** The class symbols the generated members are added to. */
  public List<? extends OCSymbol> getSymbolsToModify() {
    return myParent == null ? Collections.emptyList() : Collections.singletonList(myParent);
  }

  /** Valid with a class to add to and an element still in the tree. */
  public boolean isValid() {
    return myParent != null && myContext.isValid();
  }
}
