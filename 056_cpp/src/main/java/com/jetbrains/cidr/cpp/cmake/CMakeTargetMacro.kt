/*
 * Expands an IDE macro using the CMake configuration of the target that the current run context
 * points at. The public expand needs a project and a resolved configuration, and returns an empty
 * string if either is missing. Otherwise it hands off to the protected expand, which subclasses
 * override. getConfiguration finds the CMake target from several sources, then returns the
 * target's configuration whose profile name matches the build profile chosen by getTarget.
 */
package com.jetbrains.cidr.cpp.cmake

import com.intellij.execution.configurations.RunProfile
import com.intellij.ide.macro.Macro
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.ExecutionDataKeys
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.cmake.model.CMakeConfiguration
import com.jetbrains.cidr.cpp.cmake.model.CMakeTarget
import com.jetbrains.cidr.cpp.execution.CLionRunConfiguration
import com.jetbrains.cidr.cpp.execution.CMakeAppRunConfiguration
import com.jetbrains.cidr.cpp.execution.CMakeBuildConfigurationHelper
import com.jetbrains.cidr.cpp.execution.CMakeBuildProfileExecutionTarget
import com.jetbrains.cidr.execution.CidrBuildConfigurationHelperWithTypeMapper
import com.jetbrains.cidr.execution.CidrRunConfigurationUtil

/**
 * Name and description may be null; getName and getDescription return an empty string in that
 * case.
 */
abstract class CMakeTargetMacro(name: String?, description: String?) : Macro() {
  private val myName = name
  private val myDescription = description

  override fun expand(dataContext: DataContext): String {
    val project = dataContext.getData(CommonDataKeys.PROJECT) ?: return ""

    val configuration = getConfiguration(dataContext, project) ?: return ""

    return expand(configuration, project)
  }

  override fun getName(): String {
    return myName ?: ""
  }

  override fun getDescription(): String {
    return myDescription ?: ""
  }

  /**
   * Hook for subclasses, called only once a project and a configuration are found; without an
   * override the macro expands to an empty string.
   */
  protected open fun expand(configuration: CMakeConfiguration, project: Project): String {
    return ""
  }

  private fun getConfiguration(dataContext: DataContext, project: Project): CMakeConfiguration? {
    val runProfile: RunProfile?
    var cmakeTarget: CMakeTarget? = null

    // Sources are tried in this order: the run profile in the data context, the run profile of the
    // execution environment, the selected CMake application run configuration, then the target of
    // the selected CLion run configuration; each later source is used only if the earlier ones
    // gave no target.
    runProfile = dataContext.getData(ExecutionDataKeys.RUN_PROFILE)
    if (runProfile is CMakeAppRunConfiguration) {
      cmakeTarget = runProfile.getCMakeTarget()
    }

    if (cmakeTarget == null) {
      val executionEnvironment = dataContext.getData(ExecutionDataKeys.EXECUTION_ENVIRONMENT)

      if (executionEnvironment != null) {
        val profile = executionEnvironment.getRunProfile()
        if (profile is CMakeAppRunConfiguration) {
          cmakeTarget = profile.getCMakeTarget()
        }
      }
    }

    if (cmakeTarget == null) {
      val currentRunConfig = CMakeAppRunConfiguration.getSelectedRunConfiguration(project)

      if (currentRunConfig != null) {
        cmakeTarget = currentRunConfig.getCMakeTarget()
      }
    }

    if (cmakeTarget == null) {
      val selectedRunConfiguration =
        CidrRunConfigurationUtil.getSelectedRunConfiguration<CLionRunConfiguration?>(project, CLionRunConfiguration::class.java)

      val target = CidrRunConfigurationUtil.getTarget(selectedRunConfiguration)

      if (target is CMakeTarget) {
        cmakeTarget = target
      } else {
        // If the last source yields no CMake target, no configuration can be chosen and the macro
        // expands to empty.
        return null
      }
    }

    // The build profile picks among the target's configurations; a target with Debug and Release
    // configurations yields the one whose profile name equals the selected profile's, or null if
    // none matches.
    val target = getTarget(dataContext, project) ?: return null

    val configurations = (CMakeBuildConfigurationHelper(project) as CidrBuildConfigurationHelperWithTypeMapper).getConfigurations(cmakeTarget)

    for (configuration in configurations) {
      if (configuration.getProfileName() == target.profileName) {
        return configuration
      }
    }

    return null
  }

  /**
   * Prefers the execution target of the current execution environment, and otherwise falls back to
   * the build profile selected in the project.
   */
  private fun getTarget(dataContext: DataContext, project: Project): CMakeBuildProfileExecutionTarget? {
    val executionEnvironment = dataContext.getData(ExecutionDataKeys.EXECUTION_ENVIRONMENT)

    if (executionEnvironment != null) {
      val executionTarget = executionEnvironment.getExecutionTarget()
      if (executionTarget is CMakeBuildProfileExecutionTarget) {
        return executionTarget
      }
    }

    return CMakeAppRunConfiguration.getSelectedBuildProfile(project)
  }
}
