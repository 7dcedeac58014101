/*
 * Declares the run configuration type of CMake applications; the type also acts as its own single
 * factory, and its icon loads only when first needed. Being dumb-aware and editable in dumb mode,
 * its configurations can be created and edited while indexing runs.
 */
package com.jetbrains.cidr.cpp.execution

import com.intellij.execution.configurations.ConfigurationType
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.configurations.SimpleConfigurationType
import com.intellij.icons.AllIcons
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NotNullLazyValue
import com.jetbrains.cidr.cpp.CLionCMakeBundle

/**
 * The run configuration type of CMake applications: each configuration builds a target of the
 * CMake model and runs it.
 */
class CMakeAppRunConfigurationType : SimpleConfigurationType(
  ID,
  CLionCMakeBundle.message("cmake.app.run.configuration.type.name"),
  CLionCMakeBundle.message("cmake.app.run.configuration.type.description"),
  NotNullLazyValue.createValue { AllIcons.RunConfigurations.Application }
), DumbAware {
  // Template configurations start with an empty name.
  override fun createTemplateConfiguration(project: Project): RunConfiguration = CMakeAppRunConfiguration(project, this, "")

  override fun isEditableInDumbMode() = true

  companion object {
    /**
     * The type's id, which SimpleConfigurationType also uses as its factory's id.
     */
    const val ID = "CMakeRunConfiguration"

    /**
     * JvmStatic lets Java callers use this as a static method. findExtensionOrFail throws when the
     * type is not registered.
     */
    @JvmStatic
    fun getInstance(): CMakeAppRunConfigurationType =
      ExtensionPointName.create<ConfigurationType>("com.intellij.configurationType").findExtensionOrFail(CMakeAppRunConfigurationType::class.java)
  }
}
