/*
 * This initializes a CMake workspace in order: it installs legacy classpath storage, and on
 * project opening it queues a content-root update for after JPS loading. It then sets up the tool
 * window, presets data and change listening before marking the workspace initialized. A non-null
 * reload flag completes the dependency future and schedules a reload with that flag. A null flag
 * marks the workspace loaded at once.
 */
package com.jetbrains.cidr.cpp.cmake.workspace

import com.intellij.openapi.application.writeAction
import com.intellij.openapi.components.service
import com.intellij.workspaceModel.ide.JpsProjectLoadingManager
import com.jetbrains.cidr.project.workspace.CidrWorkspaceManager
import com.jetbrains.cidr.project.workspace.OCRootsSynchronizer

import kotlinx.coroutines.launch

suspend fun CMakeWorkspace.initialize(projectOpening: Boolean, reloadFlagOrNullForNoReload: ReloadFlag?) {
  OCRootsSynchronizer.getInstance(myProject).installLegacyClasspathStorage("CMake")

  if (projectOpening) {
    JpsProjectLoadingManager.getInstance(myProject).jpsProjectLoaded {
      coroutineScope.launch {
        writeAction {
          updateContentRoots()
        }
      }
    }
  }

  // The argument is true only if state was loaded earlier and the flag is not FORCE_RELOAD. The
  // field is reset right after, so it affects only this call.
  initToolWindow(myStateWasLoaded && reloadFlagOrNullForNoReload != ReloadFlag.FORCE_RELOAD)
  myStateWasLoaded = false
  updateStateWithPresetsData()
  listenForChanges()

  val cidrWorkspaceManager = CidrWorkspaceManager.getInstance(myProject)
  cidrWorkspaceManager.markInitialized(this)
  if (reloadFlagOrNullForNoReload != null) {
    myProject.service<CMakeWorkspaceLoadDependencyService>().future.complete(reloadFlagOrNullForNoReload)
    scheduleReload(CMakeWorkspaceReloadTask(reloadFlagOrNullForNoReload))
  }
  else {
    cidrWorkspaceManager.markLoaded(this)
  }
}
