// Stand-in for the C/C++ language engine's OCStringsFile: a strings table file with its key/value entries.
package com.jetbrains.cidr.lang.psi;

import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface OCStringsFile extends PsiFile {
  OCLocalizedString @NotNull [] getStringPairs();

  @Nullable OCLocalizedString findStringPair(String key);

  default void addStringPair(@NotNull String key, @NotNull String value) {
    throw new UnsupportedOperationException("No syntax tree to add " + key + " to");
  }
}
