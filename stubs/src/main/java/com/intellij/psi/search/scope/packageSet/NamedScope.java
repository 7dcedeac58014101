// Stand-in for the host platform's NamedScope: a named set of files shown as a scope.
package com.intellij.psi.search.scope.packageSet;

import org.jetbrains.annotations.NotNull;

public class NamedScope {
  private final String myScopeId;

  public NamedScope(@NotNull String scopeId) {
    myScopeId = scopeId;
  }

  public @NotNull String getScopeId() {
    return myScopeId;
  }
}
