/*
 * Defines the run configuration type for native applications. Each instance holds an optional
 * compound-configuration context and copies it into every template configuration it creates. The
 * type also stays usable and editable while indexing runs.
 */
package com.jetbrains.cidr.cpp.makefile.execution.compound

import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.configurations.SimpleConfigurationType
import com.intellij.icons.AllIcons
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NotNullLazyValue
import com.jetbrains.cidr.cpp.execution.compound.CidrCompoundConfigurationContext
import com.jetbrains.cidr.cpp.makefile.MakefileBundle

/**
 * A null context, which is the default, gives configurations that are not bound to any compound
 * context.
 */
class CLionNativeAppRunConfigurationType(private val context: CidrCompoundConfigurationContext? = null) : SimpleConfigurationType(
  ID,
  MakefileBundle.message("clion.native.app.configuration.type.name"),
  MakefileBundle.message("clion.native.app.configuration.type.description"),
  NotNullLazyValue.createValue { AllIcons.RunConfigurations.Application }
), DumbAware {
  // Template configurations start with an empty name, in the context of the build system the type was made for.
  override fun createTemplateConfiguration(project: Project): RunConfiguration =
    CLionNativeAppRunConfiguration(project, this, "").also { it.context = context }
  // Editing is allowed during indexing, which matches the DumbAware marker on the class.
  override fun isEditableInDumbMode() = true
  override fun getHelpTopic() = "reference.dialogs.rundebug.MakefileApplication"

  companion object {
    const val ID = "CLionNativeAppRunConfigurationType"
  }
}
