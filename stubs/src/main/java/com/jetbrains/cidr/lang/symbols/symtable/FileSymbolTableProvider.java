// Stand-in for the C/C++ language engine's FileSymbolTableProvider: builds the symbol table of the files it accepts.
package com.jetbrains.cidr.lang.symbols.symtable;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.PsiTreeChangeEventImpl;
import com.jetbrains.cidr.lang.preprocessor.OCInclusionContext;
import com.jetbrains.cidr.lang.psi.OCFile;
import org.jetbrains.annotations.NotNull;

public interface FileSymbolTableProvider {
  boolean accepts(@NotNull PsiFile file);

  boolean accepts(@NotNull VirtualFile file, @NotNull Project project);

  boolean accepts(@NotNull VirtualFile file, @NotNull OCInclusionContext context);

  @NotNull FileSymbolTable calculateTable(@NotNull VirtualFile file, @NotNull OCInclusionContext context);

  @NotNull FileSymbolTable calculateTableUsingPSI(@NotNull OCFile file, @NotNull VirtualFile virtualFile, @NotNull OCInclusionContext context);

  /** Whether the change leaves the declarations of the file as they are. */
  boolean isOutOfCodeBlockChange(@NotNull PsiTreeChangeEventImpl event);

  boolean shouldPreProcess();

  boolean shouldProcessPsiEvents(@NotNull PsiFile file);
}
