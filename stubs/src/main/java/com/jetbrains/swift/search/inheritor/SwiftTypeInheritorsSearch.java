// Stand-in for the Swift language engine's SwiftTypeInheritorsSearch: the types that inherit from a type, found through the
// engine's inheritance index, which is not built here.
package com.jetbrains.swift.search.inheritor;

import com.intellij.openapi.project.Project;
import com.intellij.psi.search.GlobalSearchScope;
import com.jetbrains.swift.symbols.SwiftTypeSymbol;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;
import java.util.Collections;

public final class SwiftTypeInheritorsSearch {
  private SwiftTypeInheritorsSearch() {
  }

  /** What to search: the type, where, and that inheritors of inheritors count too. */
  public record SearchParameters(@NotNull SwiftTypeSymbol type, @NotNull GlobalSearchScope scope, @NotNull Project project) {
  }

  public static @NotNull SearchParameters getParametersForAllInheritors(@NotNull SwiftTypeSymbol type,
                                                                        @NotNull GlobalSearchScope scope,
                                                                        @NotNull Project project) {
    return new SearchParameters(type, scope, project);
  }

  public static @NotNull Collection<SwiftTypeSymbol> search(@NotNull SearchParameters parameters) {
    return Collections.emptyList();
  }
}
