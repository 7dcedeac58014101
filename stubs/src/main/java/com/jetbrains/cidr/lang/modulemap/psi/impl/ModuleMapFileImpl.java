// Stand-in for the module map language's PSI file implementation (part of the C/C++ language engine).
package com.jetbrains.cidr.lang.modulemap.psi.impl;

import com.intellij.psi.PsiManager;
import com.jetbrains.cidr.lang.modulemap.psi.ModuleMapFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ModuleMapFileImpl {
  private ModuleMapFileImpl() {
  }

  /** Without the module map parser no PSI file is made from the text. */
  public static @Nullable ModuleMapFile createFromText(@NotNull String text, @NotNull PsiManager manager) {
    return null;
  }
}
