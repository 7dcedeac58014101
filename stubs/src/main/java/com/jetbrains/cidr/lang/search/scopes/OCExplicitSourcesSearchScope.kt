// Stand-in for the C/C++ language engine's OCExplicitSourcesSearchScope: the files the project model names.
package com.jetbrains.cidr.lang.search.scopes

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.lang.workspace.OCWorkspace

object OCExplicitSourcesSearchScope {
  /** The sources of all the workspace's resolve configurations. */
  @JvmStatic
  fun getExplicitlySpecifiedProjectSourceFiles(project: Project): Set<VirtualFile> =
    OCWorkspace.getInstance(project).configurations.flatMapTo(LinkedHashSet()) { it.sources }
}
