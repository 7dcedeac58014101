/*
 * Supplies an open-wizard step future that only ever completes with null. Its real effect is to
 * decide how CMake loading proceeds by completing the project's CMakeWizardLoadDependencyService
 * future with a ReloadFlag. An untrusted project opened through CMakeProjectOpenProcessor gets an
 * already completed future and sets no flag. Otherwise, once CMake is initialized, a plain project
 * that needs initial configuration waits for all profileLoadContributor futures and then forces a
 * reload, while other projects reload only when changed. If the workspace becomes ready but is
 * NotLoaded, no reload is requested.
 */
package com.jetbrains.cidr.cpp.cmake.workspace

import com.intellij.ide.impl.TrustedProjects
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.service
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.cmake.CMakeProjectOpenProcessor
import com.jetbrains.cidr.cpp.cmake.flavor.CMakePlainProjectFlavor
import com.jetbrains.cidr.cpp.cmake.flavor.CMakeProjectFlavorService
import com.jetbrains.cidr.cpp.wizard.ConfigurableStepAdapter
import com.jetbrains.cidr.cpp.wizard.OpenWizardStepProvider
import com.jetbrains.cidr.project.workspace.CidrWorkspaceManager
import com.jetbrains.cidr.project.workspace.CidrWorkspaceState
import java.util.concurrent.CompletableFuture

class CMakeWizardStepProvider : OpenWizardStepProvider {
  companion object {
    /**
     * Extensions at this point contribute futures that must settle before a plain project's forced
     * reload.
     */
    private val EP_NAME = ExtensionPointName.create<FutureProvider<Void?>>(
      "com.intellij.cmake.profileLoadContributor"
    )

    private fun isPlainProject(project: Project): Boolean {
      return CMakeProjectFlavorService.getInstance(project).flavor is CMakePlainProjectFlavor
    }
  }

  override fun getStep(project: Project): CompletableFuture<ConfigurableStepAdapter?> {
    // Both conditions must hold to skip, so an untrusted project not opened by the processor still
    // goes through the steps below.
    if (!TrustedProjects.isTrusted(project) && CMakeProjectOpenProcessor.opened(project)) {
      return CompletableFuture.completedFuture<ConfigurableStepAdapter?>(null)
    }

    val result: CompletableFuture<ConfigurableStepAdapter?> = CompletableFuture<ConfigurableStepAdapter?>()

    val workspace = CMakeWorkspace.getInstance(project)
    project.runAfterCMakeInitialized(
      project as Disposable, {
        if (workspace.isRequiresInitialConfiguration && isPlainProject(project)) {
          val extensions: Array<FutureProvider<Void?>> = EP_NAME.getExtensions()
          // With no extensions the array is empty and allOf completes at once, so the forced
          // reload runs immediately.
          val futures = extensions.map { future -> future.getFuture(project) }.toTypedArray()
          // whenComplete ignores each contributor's result and exception, so a failed contributor
          // still lets the forced reload run.
          CompletableFuture
            .allOf(*futures)
            .whenComplete { _, _ ->
              ForceReloadTask(project).invoke()
              result.complete(null)
            }
        }
        else {
          project.service<CMakeWizardLoadDependencyService>().future
            .complete(ReloadFlag.RELOAD_ONLY_WHEN_CHANGED)
          result.complete(null)
        }
      })

    // Either callback may complete result first, and a later complete call on the same
    // CompletableFuture has no effect.
    project.runAfterCMakeWorkspaceIsReady(project, {
      val ws = CidrWorkspaceManager.getInstance(project).getState(workspace)
      if (ws == CidrWorkspaceState.NotLoaded) {
        project.service<CMakeWizardLoadDependencyService>().future.complete(ReloadFlag.NO_RELOAD)
        result.complete(null)
      }
    })

    return result
  }
}
