// Stand-in for the C/C++ language engine's OCFunctionSymbol.
package com.jetbrains.cidr.lang.symbols.cpp;

public interface OCFunctionSymbol extends OCSymbolWithQualifiedName {

  /** Whether the function is a C++ operator, by its name. */
  default boolean isCppOperator() {
    return getName().startsWith("operator") && getName().length() > "operator".length()
           && !Character.isJavaIdentifierPart(getName().charAt("operator".length()));
  }

  @Override
  @org.jetbrains.annotations.NotNull com.jetbrains.cidr.lang.types.OCFunctionType getType();

  default boolean isConst() {
    return getType().isConst();
  }

  default boolean isVolatile() {
    return getType().isVolatile();
  }

  /** The element of the function's definition; none without syntax trees. */
  default @org.jetbrains.annotations.Nullable com.intellij.psi.PsiElement locateFunctionDefinition(@org.jetbrains.annotations.NotNull com.intellij.openapi.project.Project project) {
    return null;
  }

  default @org.jetbrains.annotations.Nullable com.jetbrains.cidr.lang.types.OCType getEffectiveType(@org.jetbrains.annotations.NotNull com.intellij.openapi.project.Project project) {
    return getType().getReturnType();
  }

  default @org.jetbrains.annotations.Nullable OCSymbolWithQualifiedName getResolvedOwner(@org.jetbrains.annotations.NotNull com.jetbrains.cidr.lang.symbols.OCResolveContext context) {
    return getParent();
  }

  default boolean resolveIsFriendOrStatic(@org.jetbrains.annotations.NotNull com.jetbrains.cidr.lang.symbols.OCResolveContext context) {
    return false;
  }

  @Override
  default @org.jetbrains.annotations.Nullable OCSymbolWithQualifiedName getParent() {
    return null;
  }
  /** Whether the function is marked override; unknown without syntax trees. */
  default boolean isOverride() {
    return false;
  }

  /** Whether the function is virtual; unknown without syntax trees. */
  default boolean isVirtual() {
    return false;
  }
}
