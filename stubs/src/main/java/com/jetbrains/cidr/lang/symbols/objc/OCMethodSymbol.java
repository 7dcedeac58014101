// Stand-in for the C/C++ language engine's OCMethodSymbol: an Objective-C method.
package com.jetbrains.cidr.lang.symbols.objc;

public interface OCMethodSymbol extends OCMemberSymbol {

  default boolean isStatic() {
    return false;
  }

  @Override
  @org.jetbrains.annotations.Nullable OCMethodSymbol getDefinitionSymbol(@org.jetbrains.annotations.NotNull com.intellij.openapi.project.Project project);
}
