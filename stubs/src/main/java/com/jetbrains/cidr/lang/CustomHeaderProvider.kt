// Stand-in for the C/C++ language engine's CustomHeaderProvider: headers that live in memory rather than on disk (the
// engine's own builtin headers); none are provided here, so no file has a custom path and no path a custom file.
package com.jetbrains.cidr.lang

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

object CustomHeaderProvider {
  /** The path an in-memory header is stored under in caches; null for a header no provider made. */
  @JvmStatic
  fun provideSerializationPathForFile(file: VirtualFile): String? = null

  /** The in-memory header a stored path means; null when no provider knows the path. */
  @JvmStatic
  fun getCustomHeaderFile(path: String, project: Project, rootBaseDirectory: VirtualFile): VirtualFile? = null
}
