/*
 * Registers native application configurations with the run configuration manager without any build
 * targets of their own. The manager's filter selects only native app configurations whose context
 * is null. New configurations come from a fresh type that has no context, so they fall under that
 * same filter.
 */
package com.jetbrains.cidr.cpp.makefile.execution.compound

import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.execution.manager.CLionRunConfigurationManagerHelper
import com.jetbrains.cidr.execution.CidrBuildConfiguration
import com.jetbrains.cidr.execution.CidrBuildConfigurationHelper
import com.jetbrains.cidr.execution.CidrBuildTarget
import java.util.function.Predicate

class CLionNativeConfigurationManagerDeleteHelper : CLionRunConfigurationManagerHelper {

  override fun getBuildHelper(project: Project): CidrBuildConfigurationHelper<out CidrBuildConfiguration, out CidrBuildTarget<*>> =
    object : CidrBuildConfigurationHelper<CidrBuildConfiguration, CidrBuildTarget<CidrBuildConfiguration>>() {
      // Reports no targets for any project.
      override fun getTargets(): List<CidrBuildTarget<CidrBuildConfiguration>> = emptyList()
    }

  override fun getRunConfigurationsFilter(): Predicate<RunnerAndConfigurationSettings> =
    Predicate {
      val configuration = it.configuration
      if (configuration !is CLionNativeAppRunConfiguration) {
        return@Predicate false
      }

      // Configurations that carry a context belong to a compound setup and are left out.
      return@Predicate configuration.context == null
    }

  /**
   * Both arguments are ignored. Each call builds a new type whose default null context matches the
   * filter above.
   */
  override fun getConfigurationFactory(buildHelper: CidrBuildConfigurationHelper<*, *>, buildTarget: CidrBuildTarget<*>): ConfigurationFactory =
    CLionNativeAppRunConfigurationType()

}
