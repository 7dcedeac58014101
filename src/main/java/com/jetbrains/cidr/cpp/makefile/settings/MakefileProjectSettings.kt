package com.jetbrains.cidr.cpp.makefile.settings

import com.intellij.openapi.externalSystem.settings.ExternalProjectSettings
import com.jetbrains.cidr.cpp.makefile.project.resolver.MakefileProjectAnalyzer
import java.io.File

/**
 * Settings of one linked Makefile project: the make targets that build and clean it, the switches
 * make is run with when the project is loaded, the options it is run with when building, and the
 * shell commands run before make.
 */
class MakefileProjectSettings : ExternalProjectSettings() {
  var buildTarget: String? = null
  var cleanTarget: String? = null
  var switches: String = ""
  var buildOptions: String = ""
  var compDBGenerator: String? = null
  var preConfigureCommands: String = ""
  var analyzerType: MakefileProjectAnalyzer.Type = MakefileProjectAnalyzer.Type.OUTPUT_PARSING

  /**
   * A Makefile project is built in place and names no output directory, so nothing is excluded.
   */
  fun collectExcludeRoots(contentRoot: File?, includePotentialNotYetExistingExcludes: Boolean): List<File> = emptyList()

  override fun clone(): MakefileProjectSettings = MakefileProjectSettings().also {
    copyTo(it)
    it.buildTarget = buildTarget
    it.cleanTarget = cleanTarget
    it.switches = switches
    it.buildOptions = buildOptions
    it.compDBGenerator = compDBGenerator
    it.preConfigureCommands = preConfigureCommands
    it.analyzerType = analyzerType
  }

  companion object {
    @JvmStatic
    fun default(): MakefileProjectSettings = MakefileProjectSettings()
  }
}
