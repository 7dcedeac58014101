/*
 * Sorts a file into project-or-library source or outside it, based only on whether OCSearchScope
 * counts it among the project's sources or libraries.
 */
package com.jetbrains.cidr.lang.daemon

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.lang.search.scopes.OCSearchScope

class OCFileScopeProviderImpl : OCFileScopeProvider {
  override fun getProjectSourceLocationKind(project: Project, file: VirtualFile): ProjectSourceLocationKind =
    if (OCSearchScope.isInProjectSourcesOrLibraries(project, file)) ProjectSourceLocationKind.PROJECT_OR_LIBRARY_SOURCE else ProjectSourceLocationKind.OUT_OF_PROJECT_OR_LIBRARY_SOURCE
}
