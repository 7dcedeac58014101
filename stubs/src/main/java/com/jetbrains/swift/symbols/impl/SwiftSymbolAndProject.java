// Stand-in for the Swift language engine's SwiftSymbolAndProject: the Swift symbol a popup item shows, with its project.
package com.jetbrains.swift.symbols.impl;

import com.intellij.openapi.project.Project;
import com.jetbrains.cidr.lang.navigation.OCSymbolNavigationItem;
import com.jetbrains.swift.psi.SwiftSymbolDeclarator;
import com.jetbrains.swift.symbols.SwiftSymbol;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SwiftSymbolAndProject {
  private final SwiftSymbol mySymbol;
  private final Project myProject;

  public SwiftSymbolAndProject(@NotNull SwiftSymbol symbol, @NotNull Project project) {
    mySymbol = symbol;
    myProject = project;
  }

  /** The Swift symbol of a go-to item or of a declaring element; null for anything else. */
  public static @Nullable SwiftSymbolAndProject extract(@Nullable Object value) {
    if (value instanceof OCSymbolNavigationItem item && item.getSymbol() instanceof SwiftSymbol symbol) {
      return new SwiftSymbolAndProject(symbol, item.getProject());
    }
    if (value instanceof SwiftSymbolDeclarator declarator && declarator.getSwiftSymbol() != null) {
      return new SwiftSymbolAndProject(declarator.getSwiftSymbol(), declarator.getProject());
    }
    return null;
  }

  public @NotNull SwiftSymbol getSymbol() {
    return mySymbol;
  }

  public @NotNull Project getProject() {
    return myProject;
  }
}
