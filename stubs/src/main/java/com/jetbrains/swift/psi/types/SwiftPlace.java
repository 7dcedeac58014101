// Stand-in for the Swift language engine's SwiftPlace: the place (project, and file where there is one) a Swift lookup is made from.
package com.jetbrains.swift.psi.types;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public final class SwiftPlace {
  private final Project myProject;

  private SwiftPlace(@NotNull Project project) {
    myProject = project;
  }

  public static @NotNull SwiftPlace of(@NotNull Project project) {
    return new SwiftPlace(project);
  }

  public static @NotNull SwiftPlace of(@NotNull com.intellij.psi.PsiElement element) {
    return new SwiftPlace(element.getProject());
  }

  public @NotNull Project getProject() {
    return myProject;
  }

  public static @NotNull SwiftPlace of(@NotNull com.jetbrains.swift.symbols.SwiftSymbol symbol) {
    return new SwiftPlace(symbol.getProject());
  }

  public static @NotNull SwiftPlace of(@NotNull com.jetbrains.swift.symbols.SwiftSymbol symbol, @NotNull Project project) {
    return new SwiftPlace(project);
  }
}
