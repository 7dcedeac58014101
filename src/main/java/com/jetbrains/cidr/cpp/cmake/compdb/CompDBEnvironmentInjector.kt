/*
 * Makes CMake write compile_commands.json by adding an environment variable to CMake runs, but
 * only while the feature setting is on.
 */
package com.jetbrains.cidr.cpp.cmake.compdb

import com.intellij.openapi.project.Project
import com.intellij.util.containers.with
import com.jetbrains.cidr.cpp.cmake.CMakeRunnerStep

private const val CMAKE_COMPDB_ENV_VAR = "CMAKE_EXPORT_COMPILE_COMMANDS"

internal class CompDBEnvironmentInjector : CMakeRunnerStep {
  /**
   * Nothing needs preparing before generation.
   */
  override fun beforeGeneration(project: Project, parameters: CMakeRunnerStep.Parameters) = Unit

  override fun modifyParameters(project: Project, parameters: CMakeRunnerStep.Parameters): CMakeRunnerStep.Parameters {
    // When the feature is off, the parameters are returned unchanged.
    if (!CompDBResolverConfiguration.isEnabled) return parameters

    // The result is a copy of the existing environment with CMAKE_EXPORT_COMPILE_COMMANDS set to
    // 1.
    return parameters.withAdditionalEnvironment(parameters.additionalEnvironment.with(CMAKE_COMPDB_ENV_VAR, "1"))
  }
}
