/*
 * Keeps every ProjectFilesScope instance out of the scopes offered to the project view; all other
 * scopes stay available.
 */
package com.jetbrains.cidr.projectView;

import com.intellij.psi.search.scope.ProjectFilesScope;
import com.intellij.psi.search.scope.packageSet.CustomScopesFilter;
import com.intellij.psi.search.scope.packageSet.NamedScope;

import org.jetbrains.annotations.NotNull;

public class AppCodeProjectViewScopeFilter implements CustomScopesFilter {
  @Override
  public boolean excludeScope(@NotNull NamedScope scope) {
    return scope instanceof ProjectFilesScope;
  }
}
