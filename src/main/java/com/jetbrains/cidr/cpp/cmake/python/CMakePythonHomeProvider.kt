/*
 * Before CMake generation, appends -D definitions that point Python_EXECUTABLE and a
 * version-specific variable at the project's Python SDK home. This happens only when the advanced
 * setting is on, the Python state is not NO, the toolset is not remote-like, none of the three
 * Python variables is already set and no preset name is present. Otherwise, or when no SDK is
 * found, the original parameters are returned unchanged.
 */
package com.jetbrains.cidr.cpp.cmake.python

import com.intellij.openapi.options.advanced.AdvancedSettings
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.util.ThreeState
import com.jetbrains.cidr.cpp.cmake.CMakeRunnerStep
import com.jetbrains.cidr.cpp.cmake.model.CMakeGenerator
import com.jetbrains.cidr.cpp.cmake.presets.getPresetName
import com.jetbrains.python.sdk.PySdkUtil

/**
 * Step that passes the configured Python interpreter to CMake.
 */
class CMakePythonHomeProvider : CMakeRunnerStep {
  /**
   * Nothing is needed before generation, because all changes are made in modifyParameters.
   */
  override fun beforeGeneration(project: Project, parameters: CMakeRunnerStep.Parameters) {}
  override fun modifyParameters(project: Project, parameters: CMakeRunnerStep.Parameters): CMakeRunnerStep.Parameters {
    // Working on a copy leaves the caller's list untouched, and a new Parameters object is built
    // only when something is added.
    val paramList = ArrayList(parameters.parameters)
    if (AdvancedSettings.getBoolean("cmake.python.propagate.interpreter") &&
        CMakePythonSettingsService.getInstance(project).pythonState != ThreeState.NO &&
        !parameters.environment.toolSet.kind.isRemoteLike
    ) {
      if (!isPythonInterpreterDefined(parameters)) {
        if (getPresetName(parameters.parameters) == null) {
          // Blocks the current thread until the suspend lookup finishes, and a null SDK returns
          // the input as is.
          val pythonSdk = runBlockingCancellable { CMakePythonSdkService.getInstance(project).getPythonSdk() } ?: return parameters
          // For a Python 3 SDK whose homePath is /usr/bin/python3, this adds
          // -DPython_EXECUTABLE=/usr/bin/python3 and -DPython3_EXECUTABLE=/usr/bin/python3.
          for (element in arrayOf("Python_EXECUTABLE", getPythonExecutableVariable(pythonSdk))) {
            paramList.add("-D" + element + "=" + pythonSdk.homePath)
          }
          return CMakeRunnerStep.Parameters(parameters.environment, parameters.projectDir, parameters.outputDir,
                                            paramList, parameters.isPassSystemEnvironment, parameters.additionalEnvironment, parameters.listener,
                                            parameters.isUseSBSyntax)
        }
      }
    }
    return parameters
  }

  /**
   * A user-supplied value for any of the three variables takes precedence, so nothing is injected.
   */
  private fun isPythonInterpreterDefined(parameters: CMakeRunnerStep.Parameters): Boolean {
    return CMakeGenerator.hasUserSpecifiedCMakeVariable(parameters.parameters, "Python_EXECUTABLE") ||
        CMakeGenerator.hasUserSpecifiedCMakeVariable(parameters.parameters, "Python2_EXECUTABLE") ||
        CMakeGenerator.hasUserSpecifiedCMakeVariable(parameters.parameters, "Python3_EXECUTABLE")
  }

  /**
   * Only an SDK at a Python 2 language level gets Python2_EXECUTABLE, and every other level falls
   * to Python3_EXECUTABLE.
   */
  private fun getPythonExecutableVariable(sdk: Sdk) = if (PySdkUtil.getLanguageLevelForSdk(sdk).isPython2) "Python2_EXECUTABLE"
  else "Python3_EXECUTABLE"
}
