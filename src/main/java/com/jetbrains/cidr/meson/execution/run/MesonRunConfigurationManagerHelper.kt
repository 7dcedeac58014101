/*
 * Connects Meson projects to the CLion run-configuration manager. The helper wraps a fixed target
 * list in an immutable build helper, decides which existing run configurations belong to it, and
 * picks a configuration factory for each target. The nested Listener reacts to Meson model
 * changes. It first maps targets to configuration types on a project-scoped coroutine. Then, in an
 * EDT write action, it builds a new helper over the targets that have no Custom build
 * configuration and passes it to the manager, followed by a delete helper.
 */
package com.jetbrains.cidr.meson.execution.run

import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.ConfigurationType
import com.intellij.openapi.application.edtWriteAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.makefile.execution.compound.CLionNativeAppRunConfiguration
import com.jetbrains.cidr.cpp.makefile.execution.compound.CLionNativeConfigurationManagerDeleteHelper
import com.jetbrains.cidr.cpp.execution.compound.CidrCompoundRunConfiguration
import com.jetbrains.cidr.cpp.execution.manager.CLionRunConfigurationManager
import com.jetbrains.cidr.cpp.execution.manager.CLionRunConfigurationManagerHelper
import com.jetbrains.cidr.execution.CidrBuildConfiguration
import com.jetbrains.cidr.execution.CidrBuildConfigurationHelper
import com.jetbrains.cidr.execution.CidrBuildTarget
import com.jetbrains.cidr.execution.CidrConfigurationTypeBase
import com.jetbrains.cidr.meson.execution.build.MesonBuildConfiguration
import com.jetbrains.cidr.meson.execution.build.MesonBuildConfigurationHelper
import com.jetbrains.cidr.meson.execution.build.MesonBuildTarget
import com.jetbrains.cidr.meson.execution.build.MesonImmutableBuildConfigurationHelper
import com.jetbrains.cidr.meson.execution.testing.MesonCompoundTestRunConfiguration
import com.jetbrains.cidr.meson.project.MesonModelManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.function.Predicate

class MesonRunConfigurationManagerHelper(
  project: Project,
  targets: List<MesonBuildTarget>
) : CLionRunConfigurationManagerHelper {
  private val myBuildHelper = MesonImmutableBuildConfigurationHelper(project, targets)

  /**
   * Ignores its project argument and returns the helper built from the constructor's project and
   * targets.
   */
  override fun getBuildHelper(
    project: Project
  ): CidrBuildConfigurationHelper<out CidrBuildConfiguration, out CidrBuildTarget<*>> = myBuildHelper

  /**
   * Only native app configurations and Meson compound test configurations pass; every other type
   * is rejected.
   */
  override fun getRunConfigurationTypeFilter(): Predicate<RunnerAndConfigurationSettings> =
    Predicate {
      it.configuration is CLionNativeAppRunConfiguration
      || it.configuration is MesonCompoundTestRunConfiguration
    }

  /**
   * `and` short-circuits, so isMesonCompoundContext only sees settings that already passed the
   * type filter.
   */
  override fun getRunConfigurationsFilter(): Predicate<RunnerAndConfigurationSettings> =
    runConfigurationTypeFilter.and {
      isMesonCompoundContext(it)
    }

  override fun getConfigurationFactory(
    buildHelper: CidrBuildConfigurationHelper<out CidrBuildConfiguration, out CidrBuildTarget<*>>,
    buildTarget: CidrBuildTarget<*>
  ): ConfigurationFactory {
    // A non-Meson helper fails here with ClassCastException, while a wrong target type fails with
    // IllegalStateException naming both classes.
    val mesonHelper = buildHelper as MesonBuildConfigurationHelper
    val mesonTarget = buildTarget as? MesonBuildTarget
                      ?: error("Expected ${MesonBuildTarget::class.simpleName} but got ${buildTarget::class.simpleName}")
    val type = mesonHelper.getDefaultTargetType(mesonTarget)

    // Branch order matters: a type that is itself a factory is returned as is, a
    // CidrConfigurationTypeBase yields its factory, and anything else yields its first listed
    // factory, failing if it lists none.
    return when (type) {
      is ConfigurationFactory -> type
      is CidrConfigurationTypeBase -> type.factory
      else -> type.configurationFactories.firstOrNull()
              ?: error("No configuration factory available for type ${type::class.simpleName}")
    }
  }

  private fun isMesonCompoundContext(settings: RunnerAndConfigurationSettings): Boolean {
    // Relies on every configuration accepted by the type filter being a
    // CidrCompoundRunConfiguration; a null context gives false.
    val runConfig = settings.configuration as CidrCompoundRunConfiguration
    return runConfig.context?.id == "MesonCompoundConfigurationContext"
  }

  /**
   * Project-level service whose CoroutineScope is supplied by the platform, so launched work is
   * tied to the project's lifetime.
   */
  @Service(Service.Level.PROJECT)
  private class CoroutineScopeService(val coroutineScope: CoroutineScope)

  class Listener(private val project: Project) : MesonModelManager.Listener {
    override fun onModelChanged(oldState: MesonModelManager.State, newState: MesonModelManager.State) {
      val manager = CLionRunConfigurationManager.getInstance(project)
      // Returns without launching anything when configuration generation is turned off.
      if (!manager.isShouldGenerateConfigurations) return

      project.service<CoroutineScopeService>().coroutineScope.launch {
        // Runs before the write action, so the target-to-type mapping is done before
        // configurations are updated.
        MesonBuildConfigurationHelper(project).mapTargetToConfigurationType()

        edtWriteAction {
          // The project may have been disposed while the coroutine was waiting for the write
          // action.
          if (!project.isDisposed) {
            // Create configurations only for targets that don't have configurations with the custom type
            val currentTargetsWithoutCustomType = newState.targets.filter { target ->
              target.buildConfigurations.all { it.type != MesonBuildConfiguration.Type.Custom }
            }
            // For example, with target A having only Debug and target B having Debug and Custom,
            // only A is handed to the helper.
            val helper = MesonRunConfigurationManagerHelper(project, currentTargetsWithoutCustomType)
            val deleteHelper = CLionNativeConfigurationManagerDeleteHelper()
            // The Meson helper's update runs first, and the delete helper's update runs after it.
            manager.updateRunConfigurations(helper)
            manager.updateRunConfigurations(deleteHelper)
          }
        }
      }
    }
  }
}
