// Stand-in for the host platform's PsiNamedElement: a syntax tree element with a name.
package com.intellij.psi;

import org.jetbrains.annotations.Nullable;

public interface PsiNamedElement extends PsiElement {
  @Nullable String getName();
}
