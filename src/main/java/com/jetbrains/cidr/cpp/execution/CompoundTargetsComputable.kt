package com.jetbrains.cidr.cpp.execution

import com.intellij.execution.ExecutionTarget
import com.intellij.openapi.util.Computable
import com.jetbrains.cidr.cpp.execution.compound.CidrCompoundRunConfiguration
import com.jetbrains.cidr.cpp.execution.debugger.CMakeListRunConfiguration

/**
 * The execution targets of a compound configuration: one for each build profile of the project,
 * as for a CMake-list configuration.
 */
class CompoundTargetsComputable(private val configuration: CidrCompoundRunConfiguration) : Computable<List<ExecutionTarget>> {
  override fun compute(): List<ExecutionTarget> =
    CMakeListRunConfiguration.getSupportedProfiles(configuration.project).map { CMakeBuildProfileExecutionTarget(it) }
}
