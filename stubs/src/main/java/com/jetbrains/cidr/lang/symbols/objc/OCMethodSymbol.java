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
  @Override
  @org.jetbrains.annotations.Nullable OCMethodSymbol getAssociatedSymbol(@org.jetbrains.annotations.NotNull com.intellij.openapi.project.Project project);
}
