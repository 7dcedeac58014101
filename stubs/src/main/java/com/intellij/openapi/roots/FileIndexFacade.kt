// Stand-in for the host platform's FileIndexFacade: whether a file belongs to the project's content
// (here: lies in the project's base directory).
package com.intellij.openapi.roots

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import java.io.File

class FileIndexFacade(private val project: Project) {
  fun isInContent(file: VirtualFile): Boolean {
    val basePath = project.basePath ?: return false
    return com.intellij.openapi.util.io.FileUtil.isAncestor(File(basePath), File(file.path), false)
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): FileIndexFacade = FileIndexFacade(project)
  }
}
