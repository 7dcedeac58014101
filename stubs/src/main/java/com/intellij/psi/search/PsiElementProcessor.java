// Stand-in for the host platform's PsiElementProcessor: visits elements until it returns false.
package com.intellij.psi.search;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public interface PsiElementProcessor<T extends PsiElement> {
  boolean execute(@NotNull T element);

  /** Stops at the first element the filter accepts and keeps it. */
  class FindFilteredElement<T extends PsiElement> implements PsiElementProcessor<T> {
    private final com.intellij.psi.util.PsiElementFilter myFilter;
    private T myFoundElement;

    public FindFilteredElement(@NotNull com.intellij.psi.util.PsiElementFilter filter) {
      myFilter = filter;
    }

    @Override
    public boolean execute(@NotNull T element) {
      if (!myFilter.isAccepted(element)) return true;
      myFoundElement = element;
      return false;
    }

    public T getFoundElement() {
      return myFoundElement;
    }

    public boolean isFound() {
      return myFoundElement != null;
    }
  }
}
