package com.jetbrains.cidr.cpp.execution

import com.intellij.execution.ExecutionTarget
import com.intellij.openapi.util.Computable
import com.jetbrains.cidr.cpp.cmake.CMakeSettings

/**
 * The execution targets of a CMake application configuration: one for each enabled CMake profile
 * in which the model holds the configuration's target.
 */
class CMakeAppTargetsComputable(private val configuration: CMakeAppRunConfiguration) : Computable<List<ExecutionTarget>> {
  override fun compute(): List<ExecutionTarget> =
    CMakeSettings.getInstance(configuration.project).activeProfiles
      .filter { configuration.getBuildAndRunConfigurations(it.name) != null }
      .map { CMakeBuildProfileExecutionTarget(it.name) }
}
