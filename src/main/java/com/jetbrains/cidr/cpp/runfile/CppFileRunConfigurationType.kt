/*
 * Describes a run configuration type for a single C/C++ file, giving the IDE a localized name and
 * description, the C++ icon, a help topic and the fixed ID; DumbAware keeps it available during
 * indexing.
 */
package com.jetbrains.cidr.cpp.runfile

import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.ConfigurationType
import com.intellij.openapi.project.DumbAware

import icons.CidrLangIcons.FileTypes

import javax.swing.Icon

class CppFileRunConfigurationType : ConfigurationType, DumbAware {
  companion object {
    const val ID = "CppFileRunConfiguration"
  }
  override fun getDisplayName(): String =
    CLionRunFileBundle.message("clion.run.file.run.configuration.display.name")

  override fun getConfigurationTypeDescription(): String =
    CLionRunFileBundle.message("clion.run.file.run.configuration.description")

  override fun getIcon(): Icon = FileTypes.Cpp

  override fun getId(): String = ID

  override fun getHelpTopic(): String = "rundebugconfigs.ccppfile"

  /**
   * A new single-factory array is built on each call, and the factory receives this type instance.
   */
  override fun getConfigurationFactories(): Array<ConfigurationFactory> = arrayOf(CppFileRunConfigurationFactory(this))
}
