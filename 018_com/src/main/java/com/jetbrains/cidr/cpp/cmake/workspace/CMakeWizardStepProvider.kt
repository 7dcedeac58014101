/*
 * Decides whether the open wizard gets a CMake configuration step, and which reload flag
 * CMakeWizardLoadDependencyService's future receives. A step is built only after every
 * profileLoadContributor extension future settles. When no step is needed, the flag is set at
 * once, except for untrusted projects that are already opened.
 */
package com.jetbrains.cidr.cpp.cmake.workspace

import com.intellij.ide.impl.TrustedProjects
import com.intellij.openapi.components.service
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.cmake.CMakeProjectOpenProcessor
import com.jetbrains.cidr.cpp.cmake.settings.CMakeWizardConfigurable
import com.jetbrains.cidr.cpp.wizard.ConfigurableStepAdapter
import com.jetbrains.cidr.cpp.wizard.OpenWizardStepProvider
import java.util.concurrent.CompletableFuture

class CMakeWizardStepProvider : OpenWizardStepProvider {
  /**
   * An untrusted, already opened project gets no step, and this path leaves the dependency future
   * incomplete.
   */
  override fun getStep(project: Project): CompletableFuture<ConfigurableStepAdapter?> = if (!TrustedProjects.isTrusted(project) && CMakeProjectOpenProcessor.opened(project)) {
    CompletableFuture.completedFuture(null)
  }
  else {
    val workspace = project.service<CMakeWorkspace>()
    if (workspace.isInitialized && workspace.isRequiredConfigurationOnStartup) {
      CompletableFuture<ConfigurableStepAdapter?>().also { future ->
        val extensionFutures = EP_NAME.extensions.map {
          it.getFuture(project)
        }

        // whenComplete fires even if a contributor future fails, so a failing contributor still
        // yields the step.
        CompletableFuture.allOf(*extensionFutures.toTypedArray()).whenComplete { _, _ ->
          future.complete(ConfigurableStepAdapter(CMakeWizardConfigurable(project), 100) {
            // FORCE_RELOAD is set only when the step adapter invokes this callback, not when the
            // step is created.
            project.service<CMakeWizardLoadDependencyService>().future.complete(ReloadFlag.FORCE_RELOAD)
          })
        }
      }
    }
    else {
      project.service<CMakeWizardLoadDependencyService>().future.complete(ReloadFlag.RELOAD_ONLY_WHEN_CHANGED)
      CompletableFuture.completedFuture(null)
    }
  }

  companion object {
    private val EP_NAME = ExtensionPointName.create<FutureProvider<Void>>("com.intellij.cmake.profileLoadContributor")
  }
}
