package com.jetbrains.cidr.meson.execution.build

import com.jetbrains.cidr.execution.CidrBuildConfiguration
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

  enum class Type {
    Executable, Library, Custom, Other
  }
}
