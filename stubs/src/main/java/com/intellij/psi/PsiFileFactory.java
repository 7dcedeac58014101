// Stand-in for the host platform's PsiFileFactory: makes syntax trees from text; no language engines here.
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public abstract class PsiFileFactory {
  public static @NotNull PsiFileFactory getInstance(@NotNull Project project) {
    return new com.intellij.psi.impl.PsiFileFactoryImpl(PsiManager.getInstance(project));
  }

  /** A file of the language made from the text; a language engine parses it. */
  public abstract PsiFile createFileFromText(@NotNull String name, @NotNull com.intellij.lang.Language language, @NotNull CharSequence text);
}
