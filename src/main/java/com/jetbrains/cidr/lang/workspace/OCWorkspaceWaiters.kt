package com.jetbrains.cidr.lang.workspace

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer

/**
 * Waits for the end of the workspace initialization (the stored state is read), signalled by
 * [OCWorkspaceModificationTrackersImpl.fireWorkspaceInitializationFinished].
 */
internal open class OCWorkspaceInitializationWaiter(private val project: Project) {
  private val trackers: OCWorkspaceModificationTrackersImpl
    get() = OCWorkspace.getInstance(project).modificationTrackers as OCWorkspaceModificationTrackersImpl

  /** Runs [block] at once if the initialization is over, else when it ends, unless [disposable] is disposed by then. */
  fun waitForInitialization(disposable: Disposable, block: () -> Unit) {
    val finished = trackers.initializationFinished
    if (finished.isCompleted) {
      block()
      return
    }
    finished.invokeOnCompletion {
      if (!Disposer.isDisposed(disposable) && !project.isDisposed) block()
    }
  }

  suspend fun awaitInitialization() {
    trackers.initializationFinished.await()
  }
}

/**
 * Waits for the end of the workspace loading. The workspace is loaded from its stored state during the initialization,
 * so loading ends with it.
 */
internal class OCWorkspaceLoadingWaiter(project: Project) : OCWorkspaceInitializationWaiter(project)
