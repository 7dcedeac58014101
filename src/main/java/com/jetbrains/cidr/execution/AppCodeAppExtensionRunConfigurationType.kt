/*
 * The configurations this type creates are app run configurations with the extension-debugging
 * flag set. That flag makes their getState pick the app extension launcher, and writeExternal
 * stores it, so it survives a restart. Editing reuses the app configuration editor. Only
 * application extension targets are offered when a target is chosen.
 */
package com.jetbrains.cidr.execution

import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.ConfigurationTypeUtil
import com.intellij.icons.AllIcons
import com.intellij.openapi.options.SettingsEditor
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.CidrBundle
import com.jetbrains.cidr.xcode.model.PBXTarget

/**
 * Runs an application to debug one of its app extensions: the configurations it makes are app
 * configurations set up for extension debugging, and it offers the app extension targets.
 */
class AppCodeAppExtensionRunConfigurationType : AppCodeRunConfigurationType(
  "AppleAppExtensionRunConfiguration", "AppExtension",
  CidrBundle.message("run.configuration.app.extension.name"),
  CidrBundle.message("run.configuration.app.extension.description"),
  { AllIcons.RunConfigurations.Application }) {

  // The empty name is passed straight on; the flag is set inside apply, before the configuration
  // is returned to the caller.
  override fun createRunConfiguration(project: Project, factory: ConfigurationFactory): AppCodeRunConfiguration =
    AppCodeAppRunConfiguration(project, factory, "").apply { setIsConfiguredForExtensionsDebugging(true) }

  override fun createEditor(project: Project): SettingsEditor<out AppCodeRunConfiguration> =
    AppCodeAppRunConfigurationSettingsEditor(project, getHelper(project))

  // Keeps the given order; the result is empty when no target is an application extension.
  override fun selectTargets(targets: List<PBXTarget>): List<PBXTarget> = targets.filter { it.isApplicationExtension }

  companion object {
    /**
     * Lets Java callers use AppCodeAppExtensionRunConfigurationType.getInstance() without going
     * through the companion.
     */
    @JvmStatic
    fun getInstance(): AppCodeAppExtensionRunConfigurationType =
      ConfigurationTypeUtil.findConfigurationType(AppCodeAppExtensionRunConfigurationType::class.java)
  }
}
