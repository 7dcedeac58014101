/*
 * Declares the external run configuration type with its fixed ID, localized name and description,
 * and a lazily loaded application icon, and it registers exactly one factory at construction.
 * DumbAware lets the type be used while indexing is in progress. The companion object holds the ID
 * constants and looks up the registered instance.
 */
package com.jetbrains.cidr.cpp.execution.external.run

import com.intellij.execution.configurations.ConfigurationTypeBase
import com.intellij.execution.configurations.ConfigurationTypeUtil
import com.intellij.icons.AllIcons
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.util.NotNullLazyValue
import com.jetbrains.cidr.cpp.CLionExecutionBundle
import org.jetbrains.annotations.NonNls

class CLionExternalRunConfigurationType : ConfigurationTypeBase(
  ID,
  CLionExecutionBundle.message("external.run.configuration.name"),
  CLionExecutionBundle.message("external.run.configuration.description"),
  NotNullLazyValue.createValue { AllIcons.RunConfigurations.Application }), DumbAware {
  init {
    // The type passes itself to the factory so the factory can refer back to the type that created
    // it.
    addFactory(CLionExternalRunConfigurationFactory(this))
  }

  override fun getHelpTopic() = "rundebugconfigs.customapplication"

  companion object {
    @NonNls
    const val ID = "CLionExternalRunConfiguration"

    @NonNls
    const val FACTORY_ID = "Application"

    /**
     * Each read asks ConfigurationTypeUtil for the registered instance of this class instead of
     * creating a new one.
     */
    val instance
      get() = ConfigurationTypeUtil.findConfigurationType(CLionExternalRunConfigurationType::class.java)
  }
}
