// Stand-in for the C/C++ language engine's OCMacroForeignLeafElement: a leaf produced by a macro expansion.
package com.jetbrains.cidr.lang.preprocessor;

import com.intellij.psi.PsiElement;

public interface OCMacroForeignLeafElement extends PsiElement {
  @org.jetbrains.annotations.Nullable String getMacroName();
}
