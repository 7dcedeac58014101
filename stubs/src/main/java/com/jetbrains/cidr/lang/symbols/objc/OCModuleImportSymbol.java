// Stand-in for the Objective-C language engine's OCModuleImportSymbol: the symbol of an @import directive; here only the
// name of the top-level module it imports.
package com.jetbrains.cidr.lang.symbols.objc;

import org.jetbrains.annotations.Nullable;

public final class OCModuleImportSymbol {
  private final String myModuleName;

  public OCModuleImportSymbol(@Nullable String moduleName) {
    myModuleName = moduleName;
  }

  /** The top-level module name; null when the directive names none. */
  public @Nullable String getModuleName() {
    return myModuleName;
  }
}
