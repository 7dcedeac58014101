// Stand-in for the C/C++ language engine's OCCompilationContext: a resolve context of a compilation (file, configuration, language).
package com.jetbrains.cidr.lang.symbols;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OCCompilationContext extends OCResolveContext {
  protected OCCompilationContext(@NotNull Project project, @Nullable PsiElement element) {
    super(project, element);
  }

  public static @NotNull OCCompilationContext create(@NotNull OCSymbol symbol, @NotNull Project project) {
    return new OCCompilationContext(project, null);
  }
}
