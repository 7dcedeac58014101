/*
 * Turns the CMake build profiles of a run configuration into execution targets, one
 * CMakeBuildProfileExecutionTarget per profile name. Each supported configuration kind gets its
 * profile names from its own source, and any other configuration gets an empty list, so it is
 * offered no CMake profile targets.
 */
package com.jetbrains.cidr.cpp.execution

import com.intellij.execution.ExecutionTarget
import com.intellij.execution.ExecutionTargetProvider
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.execution.compound.CMakeCompoundConfigurationContext
import com.jetbrains.cidr.cpp.execution.compound.CidrCompoundRunConfiguration
import com.jetbrains.cidr.cpp.execution.debugger.CMakeListRunConfiguration

class CMakeExecutionTargetProvider : ExecutionTargetProvider() {
  override fun getTargets(project: Project, settings: RunConfiguration): List<ExecutionTarget> {
    if (settings is CMakeAppRunConfiguration) {
      return settings.buildProfiles.map(::CMakeBuildProfileExecutionTarget)
    }
    else if (settings is CidrCompoundRunConfiguration) {
      // Compound configurations gather their profiles through a freshly created CMake compound
      // context.
      return settings.getBuildProfiles(CMakeCompoundConfigurationContext()).map(::CMakeBuildProfileExecutionTarget)
    }
    else if (settings is CMakeListRunConfiguration) {
      // List configurations take the profiles the project supports rather than profiles stored on
      // the configuration.
      return CMakeListRunConfiguration.getSupportedProfiles(project).map(::CMakeBuildProfileExecutionTarget)
    }
    else {
      return emptyList()
    }
  }
}
