package com.jetbrains.cidr.cpp.cmake.workspace

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Runs the reload tasks of a CMake workspace once it is linked: a task that asks for a reload only
 * when something changed is skipped while the CMake files of the model are as the last reload left
 * them.
 */
class CMakeWorkspaceWatcher(@JvmField val myWorkspace: CMakeWorkspace) {
  @JvmField
  val myProject: Project = myWorkspace.project

  /** Set once the workspace is linked; reload tasks before that do nothing. */
  @JvmField
  val myInitialized: AtomicBoolean = AtomicBoolean(false)

  /** The modification stamp of each CMake file of the model, as of the last reload (-1: the file was missing). */
  private val myStamps = ConcurrentHashMap<File, Long>()

  fun initialize() {
    myInitialized.set(true)
  }

  /**
   * Whether [task] needs a reload, and the task to run: a forced one, one that clears the cache, or
   * one with no model yet always does; otherwise only when a CMake file of the model changed, appeared
   * or went away since the last reload.
   */
  fun checkIfReloadRequired(task: CMakeWorkspaceReloadTask): Pair<Boolean, CMakeWorkspaceReloadTask> {
    if (task.reloadFlag == CMakeWorkspaceReloadTask.ReloadFlag.FORCE_RELOAD || task.isClearCache || myWorkspace.model == null) {
      return true to task
    }
    return myStamps.any { (file, stamp) -> stampOf(file) != stamp } to task
  }

  /** Runs [task] with [reload] when it needs one (see [checkIfReloadRequired]), then takes the stamps of the new model's CMake files. */
  fun scheduleReload(task: CMakeWorkspaceReloadTask, reload: (CMakeWorkspaceReloadTask) -> Unit) {
    val originalStackTrace = Throwable("Reload scheduled")
    runBlockingCancellable {
      reloadWithProgress(this@CMakeWorkspaceWatcher, task, { effectiveTask ->
        reload(effectiveTask)
        myStamps.clear()
        myWorkspace.model?.cMakeDependencyFiles?.forEach { myStamps[it] = stampOf(it) }
      }, Throwable("Reload started"), originalStackTrace)
    }
  }

  companion object {
    @JvmField
    val LOG: Logger = logger<CMakeWorkspaceWatcher>()

    private fun stampOf(file: File): Long = if (file.exists()) file.lastModified() else -1L
  }
}
