package com.jetbrains.cidr.cpp.wizard

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import java.util.concurrent.CompletableFuture

/**
 * Offers one step of the wizard shown when a project is opened; the step completes with null when
 * the provider has nothing to offer for the project.
 */
interface OpenWizardStepProvider {
  fun getStep(project: Project): CompletableFuture<ConfigurableStepAdapter?>

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<OpenWizardStepProvider> = ExtensionPointName("com.intellij.clion.openWizardStepProvider")
  }
}
