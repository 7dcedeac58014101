/*
 * Supplies execution targets per run configuration, each computed inside a read action. App and
 * compound configurations delegate to their Computable classes, and list configurations get one
 * CMakeBuildProfileExecutionTarget per supported profile. Any other configuration gets an empty
 * list.
 */
package com.jetbrains.cidr.cpp.execution

import com.intellij.execution.ExecutionTarget
import com.intellij.execution.ExecutionTargetProvider
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import com.jetbrains.cidr.cpp.execution.compound.CidrCompoundRunConfiguration
import com.jetbrains.cidr.cpp.execution.debugger.CMakeListRunConfiguration

class CMakeExecutionTargetProvider : ExecutionTargetProvider() {
  override fun getTargets(project: Project, settings: RunConfiguration): List<ExecutionTarget> {
    return when (settings) {
      is CMakeAppRunConfiguration -> ApplicationManager.getApplication().runReadAction(CMakeAppTargetsComputable(settings))
      is CidrCompoundRunConfiguration -> ApplicationManager.getApplication().runReadAction(CompoundTargetsComputable(settings))
      is CMakeListRunConfiguration -> ApplicationManager.getApplication().runReadAction(Computable {
        CMakeListRunConfiguration.getSupportedProfiles(project).map { CMakeBuildProfileExecutionTarget(it) }
      })
      else -> listOf<ExecutionTarget>()
    }
  }
}
