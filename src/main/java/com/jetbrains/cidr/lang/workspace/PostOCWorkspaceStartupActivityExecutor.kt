/*
 * A startup activity waits for workspace initialization, runs the activities registered for it,
 * then waits for loading and runs those, and finally completes the tracker's signal.
 */
package com.jetbrains.cidr.lang.workspace

import com.intellij.openapi.components.serviceAsync
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity

/**
 * Runs "after workspace initialization" and "after workspace loading" activities
 * and then marks [PostOCWorkspaceStartupActivityTracker.finished] as complete.
 */
internal class PostOCWorkspaceStartupActivityExecutor : ProjectActivity {
  override suspend fun execute(project: Project) {
    val tracker = project.serviceAsync<PostOCWorkspaceStartupActivityTracker>()
    try {
      project.awaitOCWorkspaceInitialization()
      runCidrActivities(project, RunAfterOCWorkspaceIsInitialized.EP_NAME)
      project.awaitOCWorkspaceLoading()
      runCidrActivities(project, RunAfterOCWorkspaceIsLoaded.EP_NAME)
    } finally {
      // Placed in finally so that anyone awaiting the tracker resumes even when waiting or an
      // activity is cancelled or throws.
      tracker.finished.complete(Unit)
    }
  }
}
