// Stand-in for the C/C++ language engine's condition simplifier (OCSimplifyInspection.simplify): it folds an expression through the engine's element factory, which builds no trees here, so the element stays as it is.
package com.jetbrains.cidr.lang.inspections;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

public final class OCSimplifyInspection {
  private OCSimplifyInspection() {
  }

  public static void simplify(@Nullable PsiElement element) {
  }
}
