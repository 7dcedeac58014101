package com.jetbrains.cidr.meson.settings

import com.intellij.openapi.externalSystem.settings.ExternalProjectSettings
import com.intellij.openapi.project.Project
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
    val mesonExecutable: String = "meson",
    val setupOptions: List<String> = emptyList(),
    val buildOptions: List<String> = emptyList(),
  ) {
    /**
     * The build directory; a relative one lies in the project's directory.
     */
    fun getBuildPath(project: Project): Path {
      val dir = Path.of(buildDir)
      return if (dir.isAbsolute) dir else Path.of(project.basePath ?: "").resolve(dir)
    }
  }
}
