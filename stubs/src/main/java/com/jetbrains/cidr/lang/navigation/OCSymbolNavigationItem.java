// Stand-in for the C/C++ language engine's OCSymbolNavigationItem: a symbol shown as an item of a go-to popup.
package com.jetbrains.cidr.lang.navigation;

import com.intellij.openapi.project.Project;
import com.jetbrains.cidr.lang.symbols.OCSymbol;
import org.jetbrains.annotations.NotNull;

public class OCSymbolNavigationItem {
  private final OCSymbol mySymbol;
  private final Project myProject;

  public OCSymbolNavigationItem(@NotNull OCSymbol symbol, @NotNull Project project) {
    mySymbol = symbol;
    myProject = project;
  }

  public @NotNull OCSymbol getSymbol() {
    return mySymbol;
  }

  public @NotNull Project getProject() {
    return myProject;
  }
}
