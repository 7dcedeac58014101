/*
 * Provides the default CMake flavor. It has fixed id, name and icons, builds a CMakeGenerator from
 * the given arguments unchanged, and reports the workspace's profile generation directories as
 * build directories.
 */
package com.jetbrains.cidr.cpp.cmake.flavor

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsSafe
import com.jetbrains.cidr.cpp.cmake.model.CMakeGenerator
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import icons.CLionCMakeIcons
import icons.CMakeIcons
import java.io.File
import java.nio.charset.Charset
import java.nio.file.Path
import javax.swing.Icon
import kotlinx.serialization.Serializable

@Serializable
class CMakePlainProjectFlavor : CMakeFlavor {

  /**
   * CMakeProjectFlavorService stores this id in the workspace file. If it changes, ids saved
   * earlier no longer match, so the service logs a warning and detects the flavor from providers
   * again.
   */
  override val uniqueId: String
    get() = "CMakePlainProjectFlavor"

  override val projectType: @NlsSafe String
    get() = "CMake"

  override val toolwindowIcon: Icon
    get() = CLionCMakeIcons.CMakeToolWindow

  override val contentToolwindowIcon: Icon
    get() = CMakeIcons.CMake

  override fun createGenerator(
    project: Project,
    projectDir: File,
    parameters: List<CMakeGenerator.Parameters>,
    preferredEncoding: String?,
    defaultCharset: Charset
  ): CMakeGenerator {
    // The arguments pass through unchanged, so this flavor adds no generation behavior of its own.
    return CMakeGenerator(project, projectDir, parameters, preferredEncoding, defaultCharset)
  }

  /** The generation directory of each loaded CMake profile that has an environment. */
  override fun getBuildDirectories(project: Project): Collection<Pair<Path, CPPEnvironment>> =
    CMakeWorkspace.getInstance(project).profileInfos.mapNotNull { info -> info.environment?.let { info.generationDir.toPath() to it } }

  companion object {
    /**
     * Shared instance that the service gives to default projects and records for projects not
     * created after the release version.
     */
    val INSTANCE: CMakeFlavor = CMakePlainProjectFlavor()
  }
}
