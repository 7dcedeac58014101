/*
 * Registers the run configuration type for package tests, and its templates are
 * SwiftPackageManagerTestRunConfiguration instances. It mirrors the executable type except for its
 * id and messages.
 */
package com.jetbrains.swift.swiftpm.execution.testing

import com.intellij.execution.configurations.ConfigurationType
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.configurations.SimpleConfigurationType
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NotNullLazyValue
import com.jetbrains.swift.swiftpm.SwiftPackageManagerBundle
import icons.SwiftPackageManagerIcons

/**
 * The run configuration type of Swift package tests; it is its own single factory.
 */
class SwiftPackageManagerTestRunConfigurationType : SimpleConfigurationType(
  ID,
  SwiftPackageManagerBundle.message("test.run.configuration.type.name"),
  SwiftPackageManagerBundle.message("test.run.configuration.type.description"),
  NotNullLazyValue.createValue { SwiftPackageManagerIcons.SwiftPackageManifest }
) {
  // Returns this, so code asking for a factory gets the type itself.
  val factory: SimpleConfigurationType get() = this

  // Templates get an empty name and this type as their factory.
  override fun createTemplateConfiguration(project: Project): RunConfiguration = SwiftPackageManagerTestRunConfiguration(project, this, "")

  companion object {
    // Stored test configurations name their type by this id, so it must stay distinct from the id
    // of the executable type.
    const val ID = "SwiftPackageManagerTestRunConfiguration"

    @JvmStatic
    fun getInstance(): SwiftPackageManagerTestRunConfigurationType =
      ExtensionPointName.create<ConfigurationType>("com.intellij.configurationType").findExtensionOrFail(SwiftPackageManagerTestRunConfigurationType::class.java)
  }
}
