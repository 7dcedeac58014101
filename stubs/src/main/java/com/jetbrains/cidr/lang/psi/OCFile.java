// Stand-in for the C/C++ language engine's OCFile: a C-family source file.
package com.jetbrains.cidr.lang.psi;

import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.Nullable;

public interface OCFile extends PsiFile, OCElement {
  @Nullable OCFile getAssociatedFile();
}
