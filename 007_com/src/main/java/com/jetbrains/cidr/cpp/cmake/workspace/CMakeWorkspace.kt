package com.jetbrains.cidr.cpp.cmake.workspace

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Pair
import com.jetbrains.cidr.cpp.cmake.CMakeSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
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

  /** The scope of work tied to this workspace (listeners connected for its lifetime). */
  @JvmField
  val coroutineScope: CoroutineScope = CoroutineScope(SupervisorJob())

  val settings: CMakeSettings
    get() = CMakeSettings.getInstance(project)

  /**
   * The build directory of each (profile name, generation dir) pair: a relative dir is taken from
   * the project directory; without one, "cmake-build-<profile name>" (lower case, whitespace as
   * dashes) in the project directory.
   */
  fun getEffectiveProfileGenerationDirs(profiles: List<Pair<String, File?>>): List<File> {
    val projectDir = projectPath.toFile()
    return profiles.map { profile ->
      val name = profile.first
      val dir = profile.second
      when {
        dir == null -> File(projectDir, "cmake-build-" + name.lowercase().replace("\\s".toRegex(), "-"))
        dir.isAbsolute -> dir
        else -> File(projectDir, dir.path)
      }
    }
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): CMakeWorkspace = project.service<CMakeWorkspace>()
  }
}
