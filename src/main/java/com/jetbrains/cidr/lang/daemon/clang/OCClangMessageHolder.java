/*
 * Receives clang diagnostics at three severities: error, warning and info. Each severity can be
 * attached either to a PSI element or to a plain text range.
 */
package com.jetbrains.cidr.lang.daemon.clang;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

public interface OCClangMessageHolder {
  /**
   * The three severities have matching overloads, and a caller picks one by whether it has a PSI
   * element or only a TextRange. Both parameters are marked NotNull.
   */
  void addErrorMessage(@NotNull final PsiElement element,
                       @NotNull final OCClangMessage message);

  void addErrorMessage(@NotNull final TextRange textRange,
                       @NotNull final OCClangMessage message);

  void addWarningMessage(@NotNull final PsiElement element,
                         @NotNull final OCClangMessage message);

  void addWarningMessage(@NotNull final TextRange textRange,
                         @NotNull final OCClangMessage message);

  void addInfoMessage(@NotNull final PsiElement element,
                      @NotNull final OCClangMessage message);

  void addInfoMessage(@NotNull final TextRange textRange,
                      @NotNull final OCClangMessage message);
}
