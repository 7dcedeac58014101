/*
 * Supplies the run configuration manager with everything specific to Makefile projects. It
 * provides a build helper over the make targets, a filter that picks out native application
 * configurations whose context is a Makefile one, and a factory that makes new configurations in
 * that context. The nested Listener reruns the manager each time the make targets change, first
 * with this helper and then with the delete helper.
 */
package com.jetbrains.cidr.cpp.makefile.execution.run

import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.execution.manager.CLionRunConfigurationManager
import com.jetbrains.cidr.cpp.execution.manager.CLionRunConfigurationManagerHelper
import com.jetbrains.cidr.cpp.makefile.execution.build.MakefileBuildConfigurationHelper
import com.jetbrains.cidr.cpp.makefile.execution.build.MakefileBuildTarget
import com.jetbrains.cidr.cpp.makefile.execution.build.MakefileBuildTargetsManagerListener
import com.jetbrains.cidr.cpp.makefile.execution.compound.CLionNativeAppRunConfiguration
import com.jetbrains.cidr.cpp.makefile.execution.compound.CLionNativeAppRunConfigurationType
import com.jetbrains.cidr.cpp.makefile.execution.compound.CLionNativeConfigurationManagerDeleteHelper
import com.jetbrains.cidr.execution.CidrBuildConfigurationHelper
import com.jetbrains.cidr.execution.CidrBuildTarget
import java.util.function.Predicate

/**
 * Keeps a Makefile Application configuration, in the Makefile context, for each make target that gets one of its own.
 */
class MkRunConfigurationManagerHelper : CLionRunConfigurationManagerHelper {
  /**
   * A new helper is made on each call, bound to the given project.
   */
  override fun getBuildHelper(project: Project) = MakefileBuildConfigurationHelper(project)

  /**
   * Matches every native application configuration, whatever its context; the filter below narrows
   * this.
   */
  override fun getRunConfigurationTypeFilter(): Predicate<RunnerAndConfigurationSettings> =
    Predicate { it.configuration is CLionNativeAppRunConfiguration }

  /**
   * The type filter is checked first and `and` short-circuits, so the cast only runs on native
   * application configurations and cannot fail.
   */
  override fun getRunConfigurationsFilter(): Predicate<RunnerAndConfigurationSettings> =
    runConfigurationTypeFilter.and { (it.configuration as CLionNativeAppRunConfiguration).context is MkCompoundConfigurationContext }

  /**
   * Both arguments are ignored: every target gets a factory of the same type, each time with a new
   * Makefile context.
   */
  override fun getConfigurationFactory(buildHelper: CidrBuildConfigurationHelper<*, *>, buildTarget: CidrBuildTarget<*>): ConfigurationFactory =
    CLionNativeAppRunConfigurationType(MkCompoundConfigurationContext())

  /** Brings the configurations in line with the make targets each time they change; those of no build system go. */
  class Listener(private val project: Project) : MakefileBuildTargetsManagerListener {
    // The targets list is not read; each pass works from the helper it is handed.
    override fun targetsUpdated(targets: List<MakefileBuildTarget>) {
      val manager = CLionRunConfigurationManager.getInstance(project)
      manager.updateRunConfigurations(MkRunConfigurationManagerHelper())
      // Runs after the Makefile pass, so it sees the configurations that pass has just made or
      // kept.
      manager.updateRunConfigurations(CLionNativeConfigurationManagerDeleteHelper())
    }
  }
}
