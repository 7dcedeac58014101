/*
 * Runs one CMake workspace reload inside a statistics activity. It returns early if the watcher is
 * not initialized. Otherwise it asks the watcher whether a reload is needed, then either marks the
 * workspace loaded or passes the effective task to the supplied runnable.
 */
package com.jetbrains.cidr.cpp.cmake.workspace

import com.intellij.openapi.diagnostic.trace
import com.intellij.util.ExceptionUtil
import com.jetbrains.cidr.project.workspace.CidrWorkspaceManager

suspend fun reloadWithProgress(
  watcher: CMakeWorkspaceWatcher,
  finalTask: CMakeWorkspaceReloadTask,
  reloadRunnable: suspend (CMakeWorkspaceReloadTask) -> Unit,
  localOriginalStackTrace: Throwable?,
  originalStackTrace: Throwable
) {
  CMakeWorkspaceWatcher.LOG.trace("withBackgroundProgress")
  // The return comes before the activity is started, so no statistics activity is opened in this
  // case.
  if (!watcher.myInitialized.get()) return

  val activity = CMakeStatisticsCollector.RELOAD_ACTIVITY.started(watcher.myProject)
  try {
    // The watcher may replace finalTask, and only the returned effectiveTask reaches
    // reloadRunnable.
    val (reloadRequired, effectiveTask) = watcher.checkIfReloadRequired(finalTask)
    CMakeWorkspaceWatcher.LOG.trace { "reloadRequired: " + reloadRequired + " effectiveTask: " + effectiveTask }
    if (!reloadRequired) {
      CidrWorkspaceManager.getInstance(watcher.myWorkspace.project).markLoaded(watcher.myWorkspace)
    }
    else {
      reloadRunnable(effectiveTask)
    }
  }
  catch (e: RuntimeException) {
    // Attach the stack traces of the scheduling call sites to the failure.
    localOriginalStackTrace!!.addSuppressed(originalStackTrace)
    // The scheduling-site traces are chained as suppressed exceptions, so the rethrown exception
    // carries where the reload was requested.
    e.addSuppressed(localOriginalStackTrace)
    ExceptionUtil.rethrow(e)
  }
  finally {
    // Runs on success, skip and failure alike, so every started activity is finished.
    activity.finished()
  }
}
