// Stand-in for the C/C++ language engine's OCElement: a C-family syntax tree node.
package com.jetbrains.cidr.lang.psi;

import com.intellij.psi.PsiElement;

public interface OCElement extends PsiElement {
  /** The offset in the file, with the position inside a macro expansion folded in. */
  long getComplexOffset();

  /** The C-family file the element belongs to. */
  default OCFile getContainingOCFile() {
    com.intellij.psi.PsiFile file = getContainingFile();
    return file instanceof OCFile ? (OCFile)file : null;
  }

  default @org.jetbrains.annotations.NotNull String getTextWithMacros() {
    return getText();
  }
}
