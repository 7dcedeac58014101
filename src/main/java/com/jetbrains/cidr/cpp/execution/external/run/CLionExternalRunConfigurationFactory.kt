/*
 * Creates external run configurations for their type; the template starts with an empty name, and
 * the id links saved configurations to this factory.
 */
package com.jetbrains.cidr.cpp.execution.external.run

import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.project.Project

/** Makes the run configurations of [CLionExternalRunConfigurationType]. */
class CLionExternalRunConfigurationFactory(type: CLionExternalRunConfigurationType) : ConfigurationFactory(type) {
  /**
   * Keep this id stable, since stored configurations are matched to the factory through it.
   */
  override fun getId(): String = CLionExternalRunConfigurationType.FACTORY_ID

  override fun createTemplateConfiguration(project: Project): RunConfiguration =
    CLionExternalRunConfiguration(project, this, "")

  /**
   * Lets these configurations be edited while indexes are being built.
   */
  override fun isEditableInDumbMode(): Boolean = true
}
