// Stand-in for the host platform's ReferencesSearch: here only the parameters a references searcher receives.
package com.intellij.psi.search.searches;

import com.intellij.psi.PsiElement;
import com.intellij.psi.search.SearchScope;
import org.jetbrains.annotations.NotNull;

public final class ReferencesSearch {
  private ReferencesSearch() {
  }

  public static class SearchParameters {
    private final PsiElement myElementToSearch;
    private final SearchScope myScope;

    public SearchParameters(@NotNull PsiElement elementToSearch, @NotNull SearchScope scope) {
      myElementToSearch = elementToSearch;
      myScope = scope;
    }

    public @NotNull PsiElement getElementToSearch() {
      return myElementToSearch;
    }

    public @NotNull SearchScope getEffectiveSearchScope() {
      return myScope;
    }
  }

  /** The references to the element; finding them is the work of the host's indexes, and the stand-in has none. */
  public static @NotNull com.intellij.util.Query<com.intellij.psi.PsiReference> search(@NotNull PsiElement element) {
    return consumer -> true;
  }
}
