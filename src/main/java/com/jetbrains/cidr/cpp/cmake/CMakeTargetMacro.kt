/*
 * Expands an IDE macro into text taken from the CMake configuration in play when the macro is
 * evaluated. The public expand takes the project from the data context and asks getConfiguration
 * for a CMakeConfiguration. It then passes that configuration to the protected expand overload
 * that subclasses override. getConfiguration first finds a CMake target through a chain of
 * fallbacks. It then pairs the target with the build profile from getTarget, matching by profile
 * name. A missing project, target, profile or matching configuration makes the macro expand to an
 * empty string.
 */
package com.jetbrains.cidr.cpp.cmake

import com.intellij.ide.macro.Macro
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.ExecutionDataKeys
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.cmake.model.CMakeConfiguration
import com.jetbrains.cidr.cpp.cmake.model.CMakeTarget
import com.jetbrains.cidr.cpp.execution.CLionRunConfiguration
import com.jetbrains.cidr.cpp.execution.CMakeAppRunConfiguration
import com.jetbrains.cidr.cpp.execution.CMakeBuildConfigurationHelper
import com.jetbrains.cidr.cpp.execution.CMakeBuildProfileExecutionTarget
import com.jetbrains.cidr.execution.CidrRunConfigurationUtil

abstract class CMakeTargetMacro(private val myName: String?, private val myDescription: String?) : Macro() {
  /**
   * Null comes only from a missing project or configuration, because the overload always returns a
   * String, and orEmpty turns that null into "".
   */
  override fun expand(dataContext: DataContext): String = dataContext.getData(CommonDataKeys.PROJECT)?.run {
    getConfiguration(dataContext, this)?.let { expand(it, this) }
  }.orEmpty()

  override fun getName(): String = myName.orEmpty()

  override fun getDescription(): String = myDescription.orEmpty()

  /**
   * The base version returns "", so a subclass that does not override it expands to nothing even
   * when a configuration is found.
   */
  protected open fun expand(configuration: CMakeConfiguration, project: Project): String = ""

  private fun getConfiguration(dataContext: DataContext, project: Project): CMakeConfiguration? {
    val runProfile = dataContext.getData(LangDataKeys.RUN_PROFILE)
    // Target sources are tried in order: the run profile in the context, the execution
    // environment's run profile, the selected CMake app run configuration, then the selected CLion
    // run configuration; the first non-null one wins.
    var target = if (runProfile is CMakeAppRunConfiguration) runProfile.getCMakeTarget() else null
    if (target == null) {
      val environment = dataContext.getData(ExecutionDataKeys.EXECUTION_ENVIRONMENT)
      target = (environment?.runProfile as? CMakeAppRunConfiguration)?.getCMakeTarget()
    }
    if (target == null) {
      val configuration = CMakeAppRunConfiguration.getSelectedRunConfiguration(project)
      target = configuration?.getCMakeTarget()
    }
    if (target == null) {
      val configuration = CidrRunConfigurationUtil.getSelectedRunConfiguration(project,
                                                                               CLionRunConfiguration::class.java)
      // Only this last fallback ends the search early: if it finds no target, or one that is not a
      // CMakeTarget, the method returns null.
      target = CidrRunConfigurationUtil.getTarget(configuration) as? CMakeTarget ?: return null
    }
    val buildProfile = getTarget(dataContext, project) ?: return null
    // For example, if the target has Debug and Release configurations and the build profile is
    // named Release, the Release one is returned; if no profile name matches, the result is null.
    return CMakeBuildConfigurationHelper(project).getConfigurations(target).find { it.profileName == buildProfile.profileName }
  }

  private fun getTarget(dataContext: DataContext, project: Project): CMakeBuildProfileExecutionTarget? {
    val executionEnvironment = dataContext.getData(ExecutionDataKeys.EXECUTION_ENVIRONMENT)
    val target = executionEnvironment?.executionTarget
    // The execution environment's target is used when it is a build profile target; otherwise the
    // project's selected build profile is used, which may also be null.
    return target as? CMakeBuildProfileExecutionTarget ?: CMakeAppRunConfiguration.getSelectedBuildProfile(project)
  }
}
