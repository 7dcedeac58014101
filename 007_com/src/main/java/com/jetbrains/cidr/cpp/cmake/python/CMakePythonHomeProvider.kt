/*
 * Adds Python interpreter definitions to CMake generation arguments. modifyParameters checks a set
 * of conditions, asks the Python SDK service for an SDK and, if it gets one, returns new
 * parameters with -DPython_EXECUTABLE plus a version-specific variable, both set to the SDK home
 * path. If any condition fails or no SDK is found, the original parameters are returned unchanged.
 * beforeGeneration does nothing.
 */
package com.jetbrains.cidr.cpp.cmake.python

import com.intellij.openapi.components.service
import com.intellij.openapi.options.advanced.AdvancedSettings
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.util.ThreeState
import com.jetbrains.cidr.cpp.cmake.CMakeRunnerStep
import com.jetbrains.cidr.cpp.cmake.flavor.isInitializedPlainCMakeProject
import com.jetbrains.cidr.cpp.cmake.model.CMakeGeneratorUtils
import com.jetbrains.cidr.cpp.cmake.presets.CMakePresetLoader
import com.jetbrains.cidr.cpp.cmake.presets.PresetParsingException
import com.jetbrains.cidr.cpp.cmake.presets.getPresetName
import com.jetbrains.python.sdk.PySdkUtil

class CMakePythonHomeProvider : CMakeRunnerStep {
  override fun beforeGeneration(project: Project, parameters: CMakeRunnerStep.Parameters) {
  }

  override fun modifyParameters(project: Project, parameters: CMakeRunnerStep.Parameters): CMakeRunnerStep.Parameters {
    // Mutable copy of the argument list, so the incoming parameters object is not changed.
    val paramList = ArrayList(parameters.parameters)
    // All must hold: the advanced setting is on, the project is plain CMake, the Python state is
    // not NO, the toolchain kind is not remote-like, and no Python executable variable is already
    // passed.
    if (AdvancedSettings.getBoolean("cmake.python.propagate.interpreter") &&
        project.isInitializedPlainCMakeProject() &&
        CMakePythonSettingsService.getInstance(project).pythonState != ThreeState.NO &&
        !parameters.environment.toolSet.kind.isRemoteLike &&
        !isPythonInterpreterDefined(parameters)) {
      // When a preset name is given, injection goes ahead only if that configure preset enables
      // Python integration; an unknown preset or a parse failure counts as disabled. Without a
      // preset name this check is skipped.
      val projectPresets = parameters.parameters.getPresetName()
      if (projectPresets != null) {
        val enablePythonIntegration = try {
          val cmakePresetLoader = project.service<CMakePresetLoader>()
          cmakePresetLoader.loadProjectSchema().configurePresetsMap[projectPresets]?.enablePythonIntegration ?: false
        } catch (e: PresetParsingException) {
          LOG.warn("Can't parse preset", e)
          false
        }
        if (!enablePythonIntegration) {
          return parameters
        }
      }
      // Waits for the suspending SDK lookup in a cancellable way; a null SDK leaves the parameters
      // unchanged.
      val pythonSdk = runBlockingCancellable { CMakePythonSdkService.getInstance(project).getPythonSdk() } ?: return parameters
      // Example: a Python 3 SDK with home path H adds -DPython_EXECUTABLE=H and
      // -DPython3_EXECUTABLE=H.
      listOf("Python_EXECUTABLE", getPythonExecutableVariable(pythonSdk)).forEach {
        paramList.add("-D$it=${pythonSdk.homePath}")
      }
      // Copies every field from the incoming parameters except the argument list, which now
      // carries the added flags.
      return CMakeRunnerStep.Parameters(parameters.environment,
                                        parameters.projectDir,
                                        parameters.outputDir,
                                        paramList,
                                        parameters.isPassSystemEnvironment,
                                        parameters.additionalEnvironment,
                                        parameters.listener,
                                        parameters.isUseSBSyntax)
    }
    return parameters
  }


  /**
   * Checks the same three names the console filter looks for, so any user-supplied one stops the
   * injection.
   */
  private fun isPythonInterpreterDefined(parameters: CMakeRunnerStep.Parameters) = CMakeGeneratorUtils.hasUserSpecifiedCMakeVariable(parameters.parameters, "Python_EXECUTABLE")
                                                                                   || CMakeGeneratorUtils.hasUserSpecifiedCMakeVariable(parameters.parameters, "Python2_EXECUTABLE")
                                                                                   || CMakeGeneratorUtils.hasUserSpecifiedCMakeVariable(parameters.parameters, "Python3_EXECUTABLE")

  /**
   * Any SDK whose language level is not Python 2 maps to Python3_EXECUTABLE.
   */
  private fun getPythonExecutableVariable(sdk: Sdk): String {
    val languageLevel = PySdkUtil.getLanguageLevelForSdk(sdk)
    return if (languageLevel.isPython2) {
      "Python2_EXECUTABLE"
    }
    else {
      "Python3_EXECUTABLE"
    }
  }


}
