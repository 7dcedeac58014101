/*
 * Runs CMake generation for one profile by building a command line and handing it to the runner.
 * runCMakeGenerator adds the build-type option only for single-configuration generators, then the
 * user options, then the generator flag. It rejects known CMake versions below the API minimum,
 * offering a fix that opens toolchain settings. The private check falls back to the configure
 * preset's generator when no generator is given.
 */
package com.jetbrains.cidr.cpp.cmake.model

import com.intellij.openapi.components.service
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.CMakeBundle
import com.jetbrains.cidr.cpp.cmake.CMakeException
import com.jetbrains.cidr.cpp.cmake.CMakeRunner
import com.jetbrains.cidr.cpp.cmake.CMakeRunnerStep
import com.jetbrains.cidr.cpp.cmake.console.CMakeOutputConsole
import com.jetbrains.cidr.cpp.cmake.presets.CMakePresetLoader
import com.jetbrains.cidr.cpp.cmake.presets.PresetParsingException
import com.jetbrains.cidr.cpp.cmake.presets.getPresetName
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeStatisticsCollector
import com.jetbrains.cidr.cpp.toolchains.CPPToolchainsConfigurable
import java.io.File
import java.nio.charset.Charset

class CMakePlainGenerator(
    project: Project,
    projectDir: File,
    parameters: List<CMakeGeneratorParameters>,
    preferredEncoding: String?,
    defaultCharset: Charset
) : CMakeGenerator(project, projectDir, parameters, preferredEncoding, defaultCharset) {

  override fun runCMakeGenerator(parameters: CMakeGeneratorParameters): CMakeRunner.CMakeOutput {
    // A profile in the emulation set fails before anything runs; a null set disables emulation.
    if (CMakeGenerator.ourEmulateCMakeExecutionErrorInProfiles?.contains(parameters.profileName) == true) {
      throw CMakeGenerator.EmulatedCMakeException("Emulated CMake error in ${parameters.profileName}")
    }

    val commandLineOptions = ArrayList<String>()
    val generator = parameters.generatorSpec
    // Only single-configuration generators get the build type here, and an empty option string is
    // skipped.
    if (isNotMultiConfigByGeneratorWithPresetCheck(generator, parameters)) {
      CMakeGeneratorUtils.getBuildTypeOption(parameters.buildType).takeIf { it.isNotEmpty() }?.let { commandLineOptions.add(it) }
    }
    commandLineOptions.addAll(parameters.additionalOptions)

    CMakeGeneratorUtils.addGeneratorParametersIfNeeded(commandLineOptions, generator.asCommandLineOption())
    CMakeStatisticsCollector.logGenerator(myProject, generator, parameters.additionalOptions)

    val cmakeVersion = parameters.cmakeVersion?.versionNumber
    // An unknown (null) version passes; only a known, too-old version stops generation.
    if (cmakeVersion != null && cmakeVersion < CMakeGeneratorUtils.API_MIN_CMAKE_VERSION) {
      // Captured so the fix can preselect this toolchain in the settings dialog.
      val toolchainName = parameters.environment.toolchain.name
      throw CMakeException(CMakeBundle.message("error.unsupported.cmake.is.used.log.text", cmakeVersion.toString()))
          .withFix(CMakeOutputConsole.Fix(CMakeBundle.message("error.unsupported.cmake.open.toolchain.settings.fix")) {
            ShowSettingsUtil.getInstance().showSettingsDialog(myProject, CPPToolchainsConfigurable::class.java) {
              it.selectedToolchain = toolchainName
            }
          })
    }

    // The process listener is attached through the callback, and the profile name travels as user
    // data.
    val newParameters = CMakeRunnerStep.Parameters(
        parameters.environment, myProjectDir.toPath(), parameters.generationDir.toPath(),
        commandLineOptions, parameters.passSystemEnvironment, parameters.additionalEnvironment,
        { handler -> parameters.listener.attachTo(handler) })
        .apply { putUserData(CMakeRunnerStep.Parameters.PROFILE_NAME, parameters.profileName) }

    return CMakeRunner.runCMake(executeRunnerSteps(newParameters))
  }

  /**
   * True when the build type belongs on the command line: explicit multi-config generator gives
   * false, NONE without a preset option gives true.
   */
  private fun isNotMultiConfigByGeneratorWithPresetCheck(generator: CMakeGeneratorSpec,
                                                         parameters: CMakeGeneratorParameters): Boolean {
    if (CMakeGeneratorType.isSingleConfigurationGenerator(generator.generator)) {
      return true
    }

    // With no explicit generator, the one named in the configure preset decides
    if (generator != CMakeGeneratorSpec.NONE) {
      return false
    }

    val presetName = getPresetName(parameters.additionalOptions)
    if (presetName == null) {
      return true
    }

    val generatorName = try {
      // A preset missing from the map gives a null generator name, passed on to fromGeneratorSpec
      // unchanged.
      myProject.service<CMakePresetLoader>().loadProjectSchema().configurePresetsMap.get(presetName)?.generator
    }
    catch (e: PresetParsingException) {
      // Parse failures become a CMakeException, keeping the parse error as its cause.
      throw CMakeException(CMakeBundle.message("notification.title.failed.to.load.cmake.presets"), e)
    }

    val generatorType = CMakeGeneratorType.fromGeneratorSpec(generatorName)
    return CMakeGeneratorType.isSingleConfigurationGenerator(generatorType)
  }

}
