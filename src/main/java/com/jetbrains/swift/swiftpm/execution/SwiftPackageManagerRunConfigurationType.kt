/*
 * Registers the run configuration type for package executables, and its templates are
 * SwiftPackageManagerRunConfiguration instances. getInstance finds the single registered instance
 * among the configurationType extensions.
 */
package com.jetbrains.swift.swiftpm.execution

import com.intellij.execution.configurations.ConfigurationType
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.configurations.SimpleConfigurationType
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NotNullLazyValue
import com.jetbrains.swift.swiftpm.SwiftPackageManagerBundle
import icons.SwiftPackageManagerIcons

/**
 * The run configuration type of Swift package executables; it is its own single factory.
 */
class SwiftPackageManagerRunConfigurationType : SimpleConfigurationType(
  ID,
  SwiftPackageManagerBundle.message("run.configuration.type.name"),
  SwiftPackageManagerBundle.message("run.configuration.type.description"),
  NotNullLazyValue.createValue { SwiftPackageManagerIcons.SwiftPackageManifest }
) {
  // Returns this, so code asking for a factory gets the type itself.
  val factory: SimpleConfigurationType get() = this

  // Templates get an empty name and this type as their factory.
  override fun createTemplateConfiguration(project: Project): RunConfiguration = SwiftPackageManagerRunConfiguration(project, this, "")

  companion object {
    // Stored run configurations name their type by this id, so changing it orphans them.
    const val ID = "SwiftPackageManagerRunConfiguration"

    @JvmStatic
    fun getInstance(): SwiftPackageManagerRunConfigurationType =
      ExtensionPointName.create<ConfigurationType>("com.intellij.configurationType").findExtensionOrFail(SwiftPackageManagerRunConfigurationType::class.java)
  }
}
