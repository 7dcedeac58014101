/*
 * Registers the configuration kind with its id, localized name and description, and an icon loaded
 * lazily on first use, and makes the template from which new configurations of this kind start.
 */
package com.jetbrains.cidr.cpp.execution.debugger

import com.intellij.execution.configurations.ConfigurationTypeUtil
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.configurations.SimpleConfigurationType
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NotNullLazyValue
import com.jetbrains.cidr.cpp.CLionCMakeBundle
import icons.CMakeIcons

/** The kind of the run configurations that run (or debug) the CMake configure step of the project. */
class CMakeListRunConfigurationType : SimpleConfigurationType(
  ID,
  CLionCMakeBundle.message("cmake.list.run.configuration.type.name"),
  CLionCMakeBundle.message("cmake.list.run.configuration.type.description"),
  NotNullLazyValue.createValue { CMakeIcons.CMake }) {
  // The template gets the same localized string that the type uses as its display name.
  override fun createTemplateConfiguration(project: Project): RunConfiguration =
    CMakeListRunConfiguration(project, CLionCMakeBundle.message("cmake.list.run.configuration.type.name"))

  companion object {
    // The id given to SimpleConfigurationType, which stored configurations of this kind are
    // matched to; changing it changes that match.
    const val ID = "CMakeListRunConfiguration"

    // Looked up among the registered configuration types on every read rather than cached; the
    // configuration and its producer both reach the type through this.
    val instance: CMakeListRunConfigurationType
      get() = ConfigurationTypeUtil.findConfigurationType(CMakeListRunConfigurationType::class.java)
  }
}
