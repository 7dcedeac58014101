/*
 * Describes the plain CMake project flavor: a fixed id and project type, tool-window icons, a
 * settings action for a given profile index, the settings configurable class, a factory for the
 * generator, and this flavor's project-action extension. The companion's INSTANCE is the shared
 * object that the provider and the cache-reload action both use.
 */
package com.jetbrains.cidr.cpp.cmake.flavor

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.cmake.actions.OpenCMakeSettingsAction
import com.jetbrains.cidr.cpp.cmake.model.CMakeGenerator
import com.jetbrains.cidr.cpp.cmake.model.CMakeGeneratorParameters
import com.jetbrains.cidr.cpp.cmake.model.CMakePlainGenerator
import com.jetbrains.cidr.cpp.cmake.settings.CMakeConfigurable
import icons.CLionCMakeIcons
import icons.CMakeIcons
import java.io.File
import java.nio.charset.Charset
import javax.swing.Icon
import kotlinx.serialization.Serializable

@Serializable
class CMakePlainProjectFlavor : CMakeFlavor {
  /**
   * Equal to DEFAULT_CMAKE_FLAVOR_ID, so changing one string without the other makes them
   * disagree.
   */
  override fun getUniqueId(): String = "CMakePlainProjectFlavor"
  override fun getProjectType(): String = "CMake"
  override fun getToolwindowIcon(): Icon = CLionCMakeIcons.CMakeToolWindow
  override fun getContentToolwindowIcon(): Icon = CMakeIcons.CMake

  override fun getOpenSettingsAction(profileIndex: Int): AnAction = OpenCMakeSettingsAction(profileIndex)

  override fun getWrongConfigurableText(): Pair<String, String> = TODO()
  /**
   * T is picked by the caller and not checked; the result is always CMakeConfigurable's class,
   * whatever T is.
   */
  override fun <T : Configurable> getConfigurableClass(): Class<T> {
    @Suppress("UNCHECKED_CAST")
    return CMakeConfigurable::class.java as Class<T>
  }

  override fun createGenerator(
    project: Project,
    projectDir: File,
    parameters: MutableList<CMakeGeneratorParameters>,
    preferredEncoding: String?,
    defaultCharset: Charset
  ): CMakeGenerator {
    // Passes every argument through unchanged to the plain generator.
    return CMakePlainGenerator(project, projectDir, parameters, preferredEncoding, defaultCharset)
  }

  override fun getProjectActionsEx(): ProjectActionsEx {
    // The singleton whose key is ClearCMakeCacheAndReloadAction.ID.
    return CMakeProjectActionsEx
  }

  companion object {
    val INSTANCE: CMakeFlavor = CMakePlainProjectFlavor()
  }
}
