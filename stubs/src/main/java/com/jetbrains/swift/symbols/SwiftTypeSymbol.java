// Stand-in for the Swift language engine's SwiftTypeSymbol: a class, struct, enum or protocol symbol.
package com.jetbrains.swift.symbols;

public interface SwiftTypeSymbol extends SwiftSymbol, com.jetbrains.cidr.lang.symbols.OCSymbol {
  /** The classes and protocols the type inherits from or conforms to, as written. */
  @org.jetbrains.annotations.NotNull java.util.List<com.jetbrains.swift.psi.types.SwiftClassType> getSuperTypes();

  @Override
  default @org.jetbrains.annotations.NotNull String getPresentableName() {
    return SwiftSymbol.super.getPresentableName();
  }

  @Override
  default @org.jetbrains.annotations.Nullable com.intellij.psi.PsiElement locateDefinition(@org.jetbrains.annotations.NotNull com.intellij.openapi.project.Project project) {
    return SwiftSymbol.super.locateDefinition(project);
  }

  @Override
  default @org.jetbrains.annotations.Nullable com.intellij.openapi.vfs.VirtualFile getContainingFile() {
    return SwiftSymbol.super.getContainingFile();
  }

  @Override
  default @org.jetbrains.annotations.Nullable com.intellij.psi.PsiFile getContainingPsiFile(@org.jetbrains.annotations.NotNull com.intellij.openapi.project.Project project) {
    return SwiftSymbol.super.getContainingPsiFile(project);
  }

  @Override
  default long getComplexOffset() {
    return SwiftSymbol.super.getComplexOffset();
  }

  /** Whether the type's qualified name (Module.Type) is the given one. */
  default boolean hasQualifiedName(@org.jetbrains.annotations.NotNull String qualifiedName) {
    return qualifiedName.equals(getQualifiedName());
  }
}
