/*
 * Returns a directory's children through a Computable, for callers that accept a Computable.
 */
package com.jetbrains.cidr.execution.coverage

import com.intellij.openapi.util.Computable
import com.intellij.openapi.vfs.VirtualFile

private class ChildrenComputable(private val directory: VirtualFile) : Computable<Array<VirtualFile>> {
  override fun compute() = directory.children
}
