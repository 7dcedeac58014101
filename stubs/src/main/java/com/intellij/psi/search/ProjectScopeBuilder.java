// Stand-in for the host platform's ProjectScopeBuilder: the project service that builds the standard search scopes.
package com.intellij.psi.search;

import org.jetbrains.annotations.NotNull;

public abstract class ProjectScopeBuilder {
  public abstract @NotNull GlobalSearchScope buildAllScope();

  public abstract @NotNull GlobalSearchScope buildLibrariesScope();
}
