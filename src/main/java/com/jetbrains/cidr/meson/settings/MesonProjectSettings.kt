package com.jetbrains.cidr.meson.settings

import com.intellij.openapi.externalSystem.settings.ExternalProjectSettings
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.meson.bundle.MesonBundle
import java.nio.file.Path

/**
 * The settings of one linked Meson project: its profiles, the first of which is the one reloaded and built.
 */
class MesonProjectSettings : ExternalProjectSettings() {
  var profiles: List<MesonProfile> = listOf(MesonProfile())

  fun profile(): MesonProfile = profiles.first()

  override fun clone(): MesonProjectSettings {
    val result = MesonProjectSettings()
    copyTo(result)
    result.profiles = profiles
    return result
  }

  data class MesonProfile(
    val name: String = "Debug",
    val toolchainName: String? = null,
    val buildDir: String = "buildDir",
    val mesonExecutable: String = MesonSettingsUtil.DEFAULT_MESON_EXECUTABLE,
    val setupOptions: List<String> = MesonSettingsUtil.DEFAULT_SETUP_OPTIONS,
    val buildOptions: List<String> = MesonSettingsUtil.DEFAULT_BUILD_OPTIONS,
    val compilerInfoSelection: CompilerInfoSelection = CompilerInfoSelection.AUTOMATICALLY,
  ) {
    /** How the compiler information of the profile's files is found. */
    enum class CompilerInfoSelection(val displayName: String) {
      AUTOMATICALLY(MesonBundle.message("settings.profile.tab.compiler.info.automatically"))
    }

    /**
     * The build directory; a relative one lies in the project's directory.
     */
    fun getBuildPath(project: Project): Path {
      val dir = Path.of(buildDir)
      return if (dir.isAbsolute) dir else Path.of(project.basePath ?: "").resolve(dir)
    }
  }
}
