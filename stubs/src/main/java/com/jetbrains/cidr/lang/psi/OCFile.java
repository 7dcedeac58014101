// Stand-in for the C/C++ language engine's OCFile: a C-family source file.
package com.jetbrains.cidr.lang.psi;

import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.Nullable;

public interface OCFile extends PsiFile, OCElement {
  @Nullable OCFile getAssociatedFile();

  com.intellij.openapi.util.Key<UnusedChecksMode> UNUSED_CHECKS = com.intellij.openapi.util.Key.create("OCFile.UNUSED_CHECKS");
  com.intellij.openapi.util.Key<UnusedChecksMode> DFA_UNUSED_CHECKS = com.intellij.openapi.util.Key.create("OCFile.DFA_UNUSED_CHECKS");

  enum UnusedChecksMode {
    ENABLED,
    DISABLED
  }
}
