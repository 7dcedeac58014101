// Stand-in for the C/C++ language engine's OCImplementationSymbol: the @implementation of an Objective-C class.
package com.jetbrains.cidr.lang.symbols.objc;

public interface OCImplementationSymbol extends OCClassSymbol {

  @org.jetbrains.annotations.Nullable OCInterfaceSymbol getInterface(boolean includeCategories, @org.jetbrains.annotations.Nullable String categoryName,
                                                                     @org.jetbrains.annotations.NotNull com.intellij.openapi.project.Project project);
  @org.jetbrains.annotations.Nullable OCImplementationSymbol getMainImplementation(@org.jetbrains.annotations.NotNull com.intellij.openapi.project.Project project);
}
