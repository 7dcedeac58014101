/*
 * Decides whether opening a project offers a CMake wizard step, returning a future of the step or
 * of null. An untrusted project for which CMakeProjectOpenProcessor.opened is true gets no step.
 * When the workspace is uninitialized or needs no startup configuration, the load dependency
 * future is completed with RELOAD_ONLY_WHEN_CHANGED and no step is offered. Otherwise
 * StepCompleter builds the step once the future of every profile load contributor has settled.
 */
package com.jetbrains.cidr.cpp.cmake.workspace

import com.intellij.ide.impl.isTrusted
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.cmake.CMakeProjectOpenProcessor
import com.jetbrains.cidr.cpp.wizard.ConfigurableStepAdapter
import com.jetbrains.cidr.cpp.wizard.OpenWizardStepProvider
import java.util.concurrent.CompletableFuture

class CMakeWizardStepProvider : OpenWizardStepProvider {
  override fun getStep(project: Project): CompletableFuture<ConfigurableStepAdapter?> {
    if (!project.isTrusted()) {
      if (CMakeProjectOpenProcessor.opened(project)) {
        return CompletableFuture.completedFuture(null)
      }
    }
    val workspace = project.getService(CMakeWorkspace::class.java)
    if (!workspace.isInitialized || !workspace.isRequiredConfigurationOnStartup) {
      val wizardLoadDependencyService = project.getService(CMakeWizardLoadDependencyService::class.java)
      wizardLoadDependencyService.future.complete(ReloadFlag.RELOAD_ONLY_WHEN_CHANGED)
      return CompletableFuture.completedFuture(null)
    }
    val result = CompletableFuture<ConfigurableStepAdapter?>()
    // Offer the wizard step once every profile load contributor has finished
    val futures = EP_NAME.extensions.map { it.getFuture(project) }
    val all: CompletableFuture<*> = CompletableFuture.allOf(*futures.toTypedArray())
    // whenComplete also runs when a contributor future fails, so a failed contributor still lets
    // the step be offered.
    all.whenComplete { _, _ -> StepCompleter(result, project).accept(null) }
    return result
  }

  companion object {
    private val EP_NAME: ExtensionPointName<FutureProvider<Void>> = ExtensionPointName.create("com.intellij.cmake.profileLoadContributor")
  }
}
