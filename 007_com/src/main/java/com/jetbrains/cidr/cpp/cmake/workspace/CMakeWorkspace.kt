package com.jetbrains.cidr.cpp.cmake.workspace

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.project.workspace.CidrWorkspace
import com.jetbrains.cidr.project.workspace.OCRootsSynchronizer.RootsInfo
import java.io.File

/**
 * The workspace of a project built with CMake: the directory of its top CMakeLists.txt, linked with
 * the project, is the content root of the project's files.
 */
@Service(Service.Level.PROJECT)
class CMakeWorkspace(project: Project) : CidrWorkspace(project) {
  override fun collectRootsInfo(contentRoot: File?): RootsInfo {
    val result = RootsInfo()
    // An explicit content root wins; otherwise the linked project directory is the root.
    val root = contentRoot ?: projectPathOrNull?.toFile()
    if (root != null) {
      result.contentRoots.add(root)
    }
    return result
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): CMakeWorkspace = project.service<CMakeWorkspace>()
  }
}
