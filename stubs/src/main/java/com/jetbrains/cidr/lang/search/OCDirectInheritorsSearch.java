// Stand-in for the C/C++ language engine's OCDirectInheritorsSearch: the Objective-C classes directly below a class or adopting a protocol, through the symbol tables, which are not here.
package com.jetbrains.cidr.lang.search;

import com.intellij.openapi.project.Project;
import com.intellij.psi.search.SearchScope;
import com.intellij.util.EmptyQuery;
import com.intellij.util.Query;
import com.jetbrains.cidr.lang.symbols.objc.OCClassSymbol;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class OCDirectInheritorsSearch {
  private OCDirectInheritorsSearch() {
  }

  public static @NotNull Query<OCClassSymbol> search(@Nullable String className, @NotNull SearchScope scope, @NotNull Project project,
                                                     boolean isProtocol, boolean preferImplementations) {
    return new EmptyQuery<>();
  }
}
