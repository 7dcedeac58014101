package com.jetbrains.cidr.meson.execution.build

import java.io.File
import java.nio.file.Path

/**
 * The build of one Meson target in one profile, with the target's sources, output file and resolve configuration.
 */
class MesonBuildTargetConfiguration(
  profileName: String,
  toolchainName: String?,
  targetName: String,
  buildDir: Path,
  mesonExecutable: String,
  val sources: List<File>,
  val outputFile: String?,
  targetType: Type,
  val resolveConfigurationId: String,
) : MesonBuildConfiguration(profileName, toolchainName, buildDir, mesonExecutable, targetName, targetType) {

  override fun getDisplayName(): String = "$targetName | $profileName"

  override fun toString(): String =
    this.javaClass.simpleName + "(profileName = " + profileName + ", targetName = " + targetName + ", toolchainName = " + toolchainName + ")"
}
