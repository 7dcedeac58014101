/*
 * Builds the platform's search scopes and relabels two of them with localized names. Each override
 * takes the scope from the parent builder and renames it only when it is a
 * ProjectAndLibrariesScope. Any other scope type is returned unchanged.
 */
package com.jetbrains.cidr.lang.search;

import com.intellij.openapi.project.Project;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.ProjectAndLibrariesScope;
import com.intellij.psi.search.ProjectScopeBuilderImpl;
import com.jetbrains.cidr.AppCodeBundle;

import org.jetbrains.annotations.NotNull;

public class AppCodeProjectScopeBuilder extends ProjectScopeBuilderImpl {
  public AppCodeProjectScopeBuilder(final Project project) {
    super(project);
  }

  @Override
  public @NotNull GlobalSearchScope buildAllScope() {
    GlobalSearchScope scope = super.buildAllScope();
    // The cast is guarded by this check because only this scope type offers setDisplayName here.
    if (scope instanceof ProjectAndLibrariesScope) {
      ((ProjectAndLibrariesScope)scope).setDisplayName(AppCodeBundle.message("scopes.project.and.libraries"));
    }
    return scope;
  }

  @Override
  public @NotNull GlobalSearchScope buildLibrariesScope() {
    GlobalSearchScope scope = super.buildLibrariesScope();
    if (scope instanceof ProjectAndLibrariesScope) {
      ((ProjectAndLibrariesScope)scope).setDisplayName(AppCodeBundle.message("scopes.libraries"));
    }
    return scope;
  }
}
