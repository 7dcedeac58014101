/*
 * Adds location simulation to run configurations for iOS and tvOS. A configuration qualifies only
 * when the base SDK platform in its raw build settings is iOS or tv, and the feature is switched
 * on by its location-simulation flag. Before running, a chosen scenario reference is checked. When
 * a simulator service exists for the build destination, the run console also gets an action for
 * picking a location.
 */
package com.jetbrains.cidr.execution.simulator.location

import com.intellij.execution.configurations.RunnerSettings
import com.intellij.execution.configurations.RuntimeConfigurationError
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.ui.ExecutionConsole
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.util.Ref
import com.jetbrains.cidr.AppCodeBundle
import com.jetbrains.cidr.execution.AppCodeRunConfiguration
import com.jetbrains.cidr.execution.AppCodeRunConfigurationExtension
import com.jetbrains.cidr.execution.BuildConfiguration
import com.jetbrains.cidr.execution.simulator.location.actions.SelectSimulateLocationAction
import com.jetbrains.cidr.xcode.model.XCBuildSettings
import java.io.File

class SimulateLocationRunConfigurationExtension : AppCodeRunConfigurationExtension() {

  /**
   * Build settings are read inside a read action. A configuration with no Xcode configuration, or
   * with missing settings or base SDK, is not applicable.
   */
  override fun isApplicableFor(configuration: AppCodeRunConfiguration) =
    ReadAction.compute<Boolean, Exception> l@{
      val xcConfiguration = configuration.configuration ?: return@l false

      val settings = XCBuildSettings.getRawBuildSettings(xcConfiguration)
      val platform = settings?.baseSdk?.platform
      // Any platform other than iOS or tv gives false.
      platform != null && (platform.isIOS || platform.isTv)
    }

  override fun isEnabledFor(applicableConfiguration: AppCodeRunConfiguration, runnerSettings: RunnerSettings?)
    = applicableConfiguration.isLocationSimulationAllowed

  /**
   * Validation fails only when simulation is allowed and a scenario reference is set, so a null
   * reference always passes.
   */
  override fun validateConfiguration(configuration: AppCodeRunConfiguration, isExecution: Boolean) {
    val locationScenarioReference = configuration.locationScenarioReference
    val errorMessageRef = Ref<String>()
    if (configuration.isLocationSimulationAllowed) {
      if (locationScenarioReference != null) {
        if (!LocationScenarioUtil.isXcodeLocationScenarioValid(locationScenarioReference, configuration.project, errorMessageRef)) {
          // The message comes from the validity check through errorMessageRef. If the check left
          // it empty, a bundle message is used instead.
          throw RuntimeConfigurationError(errorMessageRef.get() ?: AppCodeBundle.message("dialog.message.invalid.location.scenario.reference"))
        }
      }
    }
  }

  override fun createAdditionalActions(configuration: AppCodeRunConfiguration,
                                       product: File,
                                       environment: ExecutionEnvironment,
                                       buildConfiguration: BuildConfiguration,
                                       console: ExecutionConsole,
                                       processHandler: ProcessHandler,
                                       actions: MutableList<in AnAction>) {
    // No action is added when the destination has no simulator service and getInstance returns
    // null.
    val locationSimulationService = LocationSimulator.getInstance(buildConfiguration.destination)
    if (locationSimulationService != null) {
      actions.add(SelectSimulateLocationAction(processHandler, configuration, locationSimulationService))
    }
  }
}
