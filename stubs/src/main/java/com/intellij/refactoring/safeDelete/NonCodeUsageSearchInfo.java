// Stand-in for the host platform's NonCodeUsageSearchInfo: where to look for usages in text and
// which of them lie inside the deleted elements.
package com.intellij.refactoring.safeDelete;

import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public class NonCodeUsageSearchInfo {
  private final Condition<? super PsiElement> myInsideDeletedCondition;
  private final PsiElement myElementToSearch;

  public NonCodeUsageSearchInfo(@NotNull Condition<? super PsiElement> insideDeletedCondition, @NotNull PsiElement elementToSearch) {
    myInsideDeletedCondition = insideDeletedCondition;
    myElementToSearch = elementToSearch;
  }

  public @NotNull Condition<? super PsiElement> getInsideDeletedCondition() {
    return myInsideDeletedCondition;
  }
}
