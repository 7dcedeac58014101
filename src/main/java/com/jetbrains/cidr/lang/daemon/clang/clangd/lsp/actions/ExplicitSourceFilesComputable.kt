/*
 * Returns the project's explicitly specified source files through Computable; the unchecked cast
 * relies on T matching the returned collection type.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.actions

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import com.jetbrains.cidr.lang.search.scopes.OCSearchScope

class ExplicitSourceFilesComputable<T : Any>(
  private val project: Project
) : Computable<T> {
  @Suppress("UNCHECKED_CAST")
  override fun compute(): T {
    return OCSearchScope.getExplicitlySpecifiedProjectSourceFiles(project) as T
  }
}
