// Stand-in for the host platform's PsiCodeFragment: a file made of a piece of code typed in a dialog.
package com.intellij.psi;

public interface PsiCodeFragment extends PsiFile {

  /** Makes names in the fragment resolve within the scope; null lifts it. */
  void forceResolveScope(@org.jetbrains.annotations.Nullable com.intellij.psi.search.GlobalSearchScope scope);

  @org.jetbrains.annotations.Nullable com.intellij.psi.search.GlobalSearchScope getForcedResolveScope();
}
