// Stand-in for the C/C++ language engine's OCInterfaceSymbol: an Objective-C @interface (or its @class forward declaration).
package com.jetbrains.cidr.lang.symbols.objc;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface OCInterfaceSymbol extends OCClassSymbol {
  /** Whether this is only a forward declaration. */
  boolean isPredeclaration();

  @Override
  @Nullable OCClassSymbol getDefinitionSymbol(@NotNull Project project);

  /** The @implementation of the class or its category; none without symbol tables. */
  default @Nullable OCImplementationSymbol getImplementation(@Nullable String categoryName, @NotNull com.intellij.openapi.project.Project project) {
    return null;
  }
}
