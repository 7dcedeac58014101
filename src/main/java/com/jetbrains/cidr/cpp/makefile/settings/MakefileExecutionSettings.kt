package com.jetbrains.cidr.cpp.makefile.settings

import com.intellij.openapi.externalSystem.model.settings.ExternalSystemExecutionSettings

/**
 * The settings one Makefile project load runs with: the toolchain, the make switches and targets, the build
 * directory and the commands run before make.
 */
class MakefileExecutionSettings(
  var toolchainName: String? = null,
  var switches: String = "",
  var buildTarget: String = "",
  var buildDirectory: String = "",
  var preConfigureCommands: String = "",
) : ExternalSystemExecutionSettings() {

  companion object {
    @JvmStatic
    fun default(): MakefileExecutionSettings = MakefileExecutionSettings()
  }
}
