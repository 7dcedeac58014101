/*
 * Describes a CMake project flavor: an id, a display name, tool window icons, a factory for the
 * project's generator and a query for build directories paired with their environments.
 */
package com.jetbrains.cidr.cpp.cmake.flavor

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsSafe
import com.jetbrains.cidr.cpp.cmake.model.CMakeGenerator
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import java.io.File
import java.nio.charset.Charset
import java.nio.file.Path
import javax.swing.Icon

interface CMakeFlavor {
  /**
   * Saved as the project's flavor id and matched against provider flavors on reload.
   */
  val uniqueId: String

  val projectType: @NlsSafe String

  val toolwindowIcon: Icon

  val contentToolwindowIcon: Icon

  fun createGenerator(
    project: Project,
    projectDir: File,
    parameters: List<CMakeGenerator.Parameters>,
    preferredEncoding: String?,
    defaultCharset: Charset
  ): CMakeGenerator

  /** The build directories of the project's loaded configurations, each with the environment it is built in. */
  fun getBuildDirectories(project: Project): Collection<Pair<Path, CPPEnvironment>>
}
