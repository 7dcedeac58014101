// Stand-in for the C/C++ symbol-table engine's SymbolTableProvider (the provider that builds a file's symbol table): the engine is not here, so no file has a provider; source files are told by their extension.
package com.jetbrains.cidr.lang.symbols.symtable;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.jetbrains.cidr.lang.OCFileTypeHelpers;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class SymbolTableProvider {
  public static @Nullable SymbolTableProvider getProvider(@NotNull PsiFile file) {
    return null;
  }

  public static @Nullable SymbolTableProvider findProvider(@NotNull Project project, @NotNull VirtualFile file) {
    return null;
  }

  public static boolean isSourceFile(@NotNull PsiFile file) {
    VirtualFile virtualFile = file.getVirtualFile();
    return virtualFile != null && isSourceFile(file.getProject(), virtualFile);
  }

  public static boolean isSourceFile(@NotNull Project project, @NotNull VirtualFile file) {
    return OCFileTypeHelpers.isSourceFile(file.getName());
  }
}
