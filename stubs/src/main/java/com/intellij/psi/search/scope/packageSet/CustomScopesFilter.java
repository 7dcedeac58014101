// Stand-in for the host platform's CustomScopesFilter: an extension that hides scopes from the scope lists.
package com.intellij.psi.search.scope.packageSet;

import org.jetbrains.annotations.NotNull;

public interface CustomScopesFilter {
  boolean excludeScope(@NotNull NamedScope scope);
}
