package com.jetbrains.cidr.meson.execution.build

import com.intellij.openapi.project.Project
import com.jetbrains.cidr.execution.CidrBuildConfiguration
import com.jetbrains.cidr.meson.settings.MesonSettings
import java.nio.file.Path

/**
 * What a Meson build runs with: the profile, its toolchain, build directory and meson executable, and the target built
 * (null for the whole project).
 */
abstract class MesonBuildConfiguration(
  val profileName: String,
  val toolchainName: String?,
  val buildDir: Path,
  val mesonExecutable: String,
  val targetName: String?,
  val type: Type,
) : CidrBuildConfiguration {

  override val name: String
    get() = profileName

  abstract fun getDisplayName(): String

  /**
   * The build options of this configuration's profile in the project's linked Meson settings; none when it is not there.
   */
  fun buildOptions(project: Project): List<String> =
    MesonSettings.getInstance(project).linkedProjectsSettings.flatMap { it.profiles }
      .firstOrNull { it.name == profileName }?.buildOptions.orEmpty()

  enum class Type {
    Executable, Library, Custom, Other
  }
}
