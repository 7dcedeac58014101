/*
 * Both lookups go through the project's CppFileBuildTargetsService: from a resolve configuration
 * to its target by id, and from a run configuration to its target and that target's single build
 * configuration.
 */
package com.jetbrains.cidr.cpp.runfile

import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.components.service
import com.intellij.openapi.util.Pair
import com.jetbrains.cidr.execution.CidrTargetRunConfigurationBinder
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration

/**
 * Links single-file configurations to their build targets: each target has the resolve
 * configuration of its id, and one build configuration.
 */
class CppFileTargetRunConfigurationBinder :
  CidrTargetRunConfigurationBinder<CppFileBuildConfiguration, CppFileBuildTarget, CppFileRunConfiguration> {

  /**
   * AddResolveConfigurationsTask uses a target's id as its resolve configuration id, so the two
   * uniqueIds match; if no target has that id, the result is null.
   */
  override fun getTargetFromResolveConfiguration(configuration: OCResolveConfiguration): CppFileBuildTarget? =
    configuration.project.service<CppFileBuildTargetsService>().targets.firstOrNull { it.id == configuration.uniqueId }

  override fun isSupportedRunConfiguration(configuration: RunConfiguration): Boolean = configuration is CppFileRunConfiguration

  /**
   * If the service has no target for the configuration, both halves of the pair are null.
   */
  override fun getTargetAndConfiguration(configuration: CppFileRunConfiguration): Pair<CppFileBuildTarget?, CppFileBuildConfiguration?> {
    val target = configuration.project.service<CppFileBuildTargetsService>().getTargetOrNullFor(configuration)
    return Pair.create(target, target?.buildConfiguration)
  }
}
