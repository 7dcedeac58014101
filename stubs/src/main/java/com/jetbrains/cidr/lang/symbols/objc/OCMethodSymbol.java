// Stand-in for the C/C++ language engine's OCMethodSymbol: an Objective-C method.
package com.jetbrains.cidr.lang.symbols.objc;

public interface OCMethodSymbol extends OCMemberSymbol {

  default boolean isStatic() {
    return false;
  }

  @Override
  @org.jetbrains.annotations.Nullable OCMethodSymbol getDefinitionSymbol(@org.jetbrains.annotations.NotNull com.intellij.openapi.project.Project project);

  boolean isGetter(com.jetbrains.cidr.lang.symbols.OCResolveContext context);
  boolean isSetter(com.jetbrains.cidr.lang.symbols.OCResolveContext context);
  @org.jetbrains.annotations.NotNull java.util.List<? extends com.jetbrains.cidr.lang.symbols.OCSymbol> getParameterSymbols();
  @org.jetbrains.annotations.Nullable OCPropertySymbol getGeneratedFromProperty();
  boolean isConstructorMethod();
  boolean isClassConstructorMethod();
  @org.jetbrains.annotations.Nullable OCClassSymbol getParent();
  /** The selector parts of the method name: one per colon-ended part, or the whole name when it takes no arguments. */
  default @org.jetbrains.annotations.NotNull java.util.List<String> getSelectors() {
    String name = getName();
    if (!name.contains(":")) return java.util.List.of(name);
    return java.util.Arrays.asList(name.split(":"));
  }
  /** The declared return type: the return type of the method's function type, else void. */
  default @org.jetbrains.annotations.NotNull com.jetbrains.cidr.lang.types.OCType getReturnType(@org.jetbrains.annotations.NotNull com.intellij.openapi.project.Project project) {
    com.jetbrains.cidr.lang.types.OCType type = getType();
    com.jetbrains.cidr.lang.types.OCType result = type instanceof com.jetbrains.cidr.lang.types.OCFunctionType ? ((com.jetbrains.cidr.lang.types.OCFunctionType)type).getReturnType() : null;
    return result != null ? result : com.jetbrains.cidr.lang.types.OCVoidType.instance();
  }
  /** The signature that tells overrides apart: instance or class method, then the selector. */
  default @org.jetbrains.annotations.NotNull String getSignature(@org.jetbrains.annotations.NotNull com.intellij.openapi.project.Project project) {
    return (isStatic() ? "+" : "-") + getName();
  }
  @Override
  @org.jetbrains.annotations.Nullable OCMethodSymbol getAssociatedSymbol(@org.jetbrains.annotations.NotNull com.intellij.openapi.project.Project project);
}
