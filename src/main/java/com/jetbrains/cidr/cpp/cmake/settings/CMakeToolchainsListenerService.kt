/*
 * Project-level service whose nested listener updates non-preset CMake profiles when toolchains
 * are renamed. For each profile that uses a renamed toolchain, it switches the toolchain and
 * regenerates the profile name. It then stores the whole list back in a single assignment. While
 * the volatile pauseToolchainsListener flag is set, the listener does nothing.
 */
package com.jetbrains.cidr.cpp.cmake.settings

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Ref
import com.jetbrains.cidr.cpp.suggestNextName
import com.jetbrains.cidr.cpp.cmake.CMakeSettings
import com.jetbrains.cidr.cpp.toolchains.CPPToolchainsListener

@Service(Service.Level.PROJECT)
class CMakeToolchainsListenerService {
  companion object {
    @JvmStatic
    fun getInstance(project: Project): CMakeToolchainsListenerService = project.service()
  }

  @Volatile
  internal var pauseToolchainsListener = false

  class ToolchainsListener(val project: Project) : CPPToolchainsListener {
    override fun toolchainsRenamed(renamed: Map<String, String>) {
      if (getInstance(project).pauseToolchainsListener) return

      val cmakeSettings = CMakeSettings.getInstance(project)

      val cmakeSettingsState = cmakeSettings.profiles.toMutableList()

      for (i in cmakeSettingsState.indices) {
        val profile = cmakeSettingsState[i]
        if (profile.fromPreset) continue

        // Profiles whose toolchain was not renamed, including those with no toolchain, are
        // skipped.
        val newToolchainName = renamed[profile.toolchainName] ?: continue
        // Taken names are collected from the working list, which already holds earlier renamed
        // profiles, so suggestNextName avoids clashing with them too.
        val newProfileName = CMakeSettings.generateProfileName(
          profile.name,
          profile.buildType,
          Ref.create(profile.toolchainName),
          profile.buildType,
          newToolchainName
        ) { name ->
          suggestNextName(name, cmakeSettingsState.flatMap { listOf(it.name, it.displayName) }.toMutableList())
        }
        cmakeSettingsState[i] =
          profile
            .withDisplayName(newProfileName)
            .withName(newProfileName)
            .withToolchainName(newToolchainName)

      }

      cmakeSettings.profiles = cmakeSettingsState
    }
  }
}
