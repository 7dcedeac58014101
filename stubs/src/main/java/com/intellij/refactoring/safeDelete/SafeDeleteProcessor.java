// Stand-in for the host platform's SafeDeleteProcessor: here only its rule of which usages lie
// inside the deleted elements.
package com.intellij.refactoring.safeDelete;

import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import org.jetbrains.annotations.NotNull;

public final class SafeDeleteProcessor {
  private SafeDeleteProcessor() {
  }

  /** A usage is inside the deleted elements when one of them holds it. */
  public static @NotNull Condition<PsiElement> getDefaultInsideDeletedCondition(PsiElement @NotNull [] elementsToDelete) {
    return usage -> {
      for (PsiElement element : elementsToDelete) {
        if (PsiTreeUtil.isAncestor(element, usage, false)) return true;
      }
      return false;
    };
  }
}
