// Stand-in for the Swift language engine's SwiftSymbol: a declaration found in Swift code.
package com.jetbrains.swift.symbols;

public interface SwiftSymbol {
  @org.jetbrains.annotations.NotNull String getName();

  default @org.jetbrains.annotations.Nullable String getQualifiedName() {
    return getName();
  }

  default @org.jetbrains.annotations.NotNull String getPresentableName() {
    return getName();
  }
  /** What kind of declaration the symbol is. */
  @org.jetbrains.annotations.NotNull com.jetbrains.swift.psi.SwiftDeclarationKind getDeclarationKind();

  /** The project the symbol was found in. */
  @org.jetbrains.annotations.NotNull com.intellij.openapi.project.Project getProject();

  /** The element that declares the symbol; the engine finds it in the symbol tables, which are not built here. */
  default @org.jetbrains.annotations.Nullable com.intellij.psi.PsiElement locateDefinition(@org.jetbrains.annotations.NotNull com.intellij.openapi.project.Project project) {
    return null;
  }

  /** The file the symbol is declared in. */
  default @org.jetbrains.annotations.Nullable com.intellij.openapi.vfs.VirtualFile getContainingFile() {
    return null;
  }

  /** The declared type; unknown without the type engine. */
  default @org.jetbrains.annotations.Nullable com.jetbrains.swift.psi.types.SwiftType getSwiftType() {
    return null;
  }

  /** The PSI of the file the symbol is declared in. */
  default @org.jetbrains.annotations.Nullable com.intellij.psi.PsiFile getContainingPsiFile(@org.jetbrains.annotations.NotNull com.intellij.openapi.project.Project project) {
    com.intellij.openapi.vfs.VirtualFile file = getContainingFile();
    return file == null ? null : com.intellij.psi.PsiManager.getInstance(project).findFile(file);
  }

  /** The declaration's offset as the symbol tables keep it; they are not built here, so none. */
  default long getComplexOffset() {
    return 0;
  }
}
