/*
 * Declares the contract and the extension point for external configuration support: the type
 * identifies the configuration, the runner executes it, and the control is created for a given
 * project.
 */
package com.jetbrains.cidr.cpp.execution.external.build.api

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.execution.external.build.CLionExternalConfiguration
import com.jetbrains.cidr.cpp.execution.external.build.CLionExternalConfigurationControl
import com.jetbrains.cidr.cpp.execution.external.build.runners.CLionExternalConfigurationRunner

/**
 * Supplies one external configuration type with its runner and its control.
 */
interface CLionExternalConfigurationProvider {
  /**
   * The type this provider stands for; the type's name is its stored form.
   */
  val type: CLionExternalConfiguration.Type

  /**
   * Takes no project, unlike getControl.
   */
  fun getRunner(): CLionExternalConfigurationRunner

  fun getControl(project: Project): CLionExternalConfigurationControl

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<CLionExternalConfigurationProvider> =
      ExtensionPointName.create("com.intellij.clion.externalConfigurationProvider")
  }
}
