package com.jetbrains.cidr.cpp.cmake.flavor

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsSafe
import com.jetbrains.cidr.cpp.cmake.model.CMakeGenerator
import com.jetbrains.cidr.cpp.cmake.model.CMakeGeneratorParameters
import icons.CLionCMakeIcons
import icons.CMakeIcons
import java.io.File
import java.nio.charset.Charset
import javax.swing.Icon
import kotlinx.serialization.Serializable

@Serializable
class CMakePlainProjectFlavor : CMakeFlavor {

  /**
   * Saved as the flavor id for older projects. Renaming it makes saved ids unknown, and lookup
   * then falls back to the providers.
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
    parameters: List<CMakeGeneratorParameters>,
    preferredEncoding: String?,
    defaultCharset: Charset
  ): CMakeGenerator {
    return CMakeGenerator(project, projectDir, parameters, preferredEncoding, defaultCharset)
  }

  companion object {
    /**
     * Shared instance for default projects and for projects created before the release version.
     */
    val INSTANCE: CMakeFlavor = CMakePlainProjectFlavor()
  }
}
