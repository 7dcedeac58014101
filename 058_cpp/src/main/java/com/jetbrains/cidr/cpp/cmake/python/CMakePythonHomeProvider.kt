/*
 * Adds a Python interpreter's activation environment to CMake runs. As a CMakeRunnerStep,
 * modifyParameters first applies a chain of checks and returns the parameters unchanged if any
 * fails. Otherwise it looks up the Python SDK home and calls loadPythonEnvironment, which runs the
 * SDK's activate script through the toolchain environment. It then merges the toolchain,
 * additional and activation variables into a copy of the parameters. adjustPathVariable reduces
 * the activated PATH to entries the toolchain does not already supply.
 */
package com.jetbrains.cidr.cpp.cmake.python

import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.options.advanced.AdvancedSettings
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import com.intellij.util.ThreeState
import com.intellij.util.system.OS
import com.jetbrains.cidr.cpp.cmake.CMakeException
import com.jetbrains.cidr.cpp.cmake.CMakeRunnerStep
import com.jetbrains.cidr.cpp.cmake.CMakeRunnerStep.Parameters
import com.jetbrains.cidr.cpp.cmake.flavor.plain.isInitializedPlainCMakeProject
import com.jetbrains.cidr.cpp.cmake.model.CMakeGeneratorUtils
import com.jetbrains.cidr.cpp.cmake.presets.CMakePresetLoader
import com.jetbrains.cidr.cpp.cmake.presets.PresetParsingException
import com.jetbrains.cidr.cpp.cmake.presets.getPresetName
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.cpp.toolchains.CPPToolSet
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.system.CidrEnvironmentUtil
import com.jetbrains.cidr.toolchains.PathPolicy
import com.jetbrains.python.run.findActivateScript
import java.io.IOException
import org.jetbrains.annotations.ApiStatus

/**
 * Logged under the CMakeRunnerStep class, not this one.
 */
private val LOG = Logger.getInstance(CMakeRunnerStep::class.java)

@ApiStatus.Internal
class CMakePythonHomeProvider : CMakeRunnerStep {
  // Nothing is needed before generation; only modifyParameters changes the run.
  override fun beforeGeneration(project: Project, parameters: Parameters) {}

  override fun modifyParameters(project: Project, parameters: Parameters): Parameters {
    // Every condition must hold. Skipping runs where Python_EXECUTABLE, Python2_EXECUTABLE or
    // Python3_EXECUTABLE is already set keeps the user's interpreter choice.
    if (AdvancedSettings.getBoolean("cmake.python.propagate.interpreter")
        && isInitializedPlainCMakeProject(project)
        && CMakePythonSettingsService.getInstance(project).getPythonState() != ThreeState.NO
        && !parameters.environment.toolSet.kind.isRemoteLike
        && !isPythonInterpreterDefined(parameters)
    ) {
      val presetName = getPresetName(parameters.parameters)
      if (presetName != null) {
        // A preset missing from the map, or presets that fail to parse, count as having no Python
        // integration.
        val hasPython: Boolean = try {
          project.service<CMakePresetLoader>()
            .loadProjectSchema()
            .configurePresetsMap[presetName]
            ?.enablePythonIntegration == true
        } catch (e: PresetParsingException) {
          LOG.warn("Can't parse preset", e)
          false
        }
        if (!hasPython) {
          return parameters
        }
      }
      // Blocks cancellably until the SDK lookup finishes. If there is no SDK or no home path, the
      // parameters are returned unchanged.
      val pythonHomePath = runBlockingCancellable { CMakePythonSdkService.getInstanceAsync(project).getPythonSdk()?.homePath } ?: return parameters
      val cppEnvironment = parameters.environment
      // Order matters because putAll overwrites existing keys. Activation values win over
      // additionalEnvironment, which wins over the toolchain map. If both later maps set PATH, the
      // activated PATH is kept.
      val newEnvVars = parameters.environment.toolSet.createEnvironmentMap(PathPolicy.APPEND)
      newEnvVars.putAll(parameters.additionalEnvironment)
      newEnvVars.putAll(loadPythonEnvironment(cppEnvironment, pythonHomePath))
      // Copies every field unchanged except the environment variable map.
      return Parameters(
        parameters.environment,
        parameters.projectDir,
        parameters.outputDir,
        parameters.parameters,
        parameters.isPassSystemEnvironment,
        newEnvVars,
        parameters.listener,
        parameters.isUseSBSyntax
      )
    }
    return parameters
  }

  private fun isPythonInterpreterDefined(parameters: Parameters): Boolean {
    return CMakeGeneratorUtils.hasUserSpecifiedCMakeVariable(parameters.parameters, "Python_EXECUTABLE") ||
           CMakeGeneratorUtils.hasUserSpecifiedCMakeVariable(parameters.parameters, "Python2_EXECUTABLE") ||
           CMakeGeneratorUtils.hasUserSpecifiedCMakeVariable(parameters.parameters, "Python3_EXECUTABLE")
  }
}

fun loadPythonEnvironment(cppEnvironment: CPPEnvironment, localSdkPath: String): Map<String, String> {
  // Remote-like and Cygwin toolsets get no activation variables.
  if (cppEnvironment.toolSet.kind.isRemoteLike) {
    return emptyMap()
  }
  if (cppEnvironment.toolSet.kind == CPPToolSet.Kind.CYGWIN) {
    return emptyMap()
  }
  try {
    // On Windows no shell path is looked up, and null is passed to findActivateScript.
    val shell = if (cppEnvironment.hostMachine.os != OS.Windows) {
      CidrEnvironmentUtil.getShellPath(cppEnvironment.hostMachine)
    }
    else {
      null
    }
    // If no activate script is found, nothing is added.
    val localActivate = findActivateScript(localSdkPath, shell)?.first ?: return emptyMap()
    // Runs the script on top of the current environment and returns the resulting variables.
    val after = cppEnvironment.readEnvironment(localActivate, cppEnvironment.getEnvironment())
    return adjustPathVariable(after, cppEnvironment)
  }
  catch (e: Exception) {
    // I/O and execution failures surface as CMakeException; any other exception is rethrown
    // unchanged.
    if (e is ExecutionException || e is IOException) {
      throw CMakeException(e)
    }
    throw e
  }
}

// Keeps in PATH only the non-empty entries that the toolchain environment does not already provide.
private fun adjustPathVariable(after: Map<String, String>, cppEnvironment: CPPEnvironment): Map<String, String> {
  // If either PATH is missing, no trimming is possible.
  val afterPath = after["PATH"] ?: return after
  val cmd = GeneralCommandLine()
  // Prepares a throwaway command line for BUILD, only to read the toolchain's own PATH.
  cppEnvironment.prepare(cmd, CidrToolEnvironment.PrepareFor.BUILD)
  val beforePath = cmd.environment["PATH"] ?: return after
  val pathSeparator = cppEnvironment.toolSet.pathSeparator
  val beforePathEntries = beforePath.split(pathSeparator.char).toSet()
  // Example with ':' as separator: before "a:b", after "venv/bin:a:b:" gives ["venv/bin"].
  val fixedPathEntries = afterPath.split(pathSeparator.char).filterNot { it in beforePathEntries || it.isEmpty() }
  // If activation added no new entries, the full activated PATH is kept.
  if (fixedPathEntries.isEmpty()) {
    return after
  }
  val fixedEnv = cppEnvironment.toolSet.createEnvironmentMap(PathPolicy.APPEND)
  fixedEnv.putAll(after)
  fixedEnv.remove("PATH")
  // The result holds only the new entries, joined with the toolset's separator.
  fixedEnv["PATH"] = fixedPathEntries.joinToString(separator = "$pathSeparator")
  return fixedEnv
}
