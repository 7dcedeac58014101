/*
 * Lets tests block until the VFS refresh after CMake generation, or the propagation of
 * watched-file changes, has finished. The nested Listener receives workspace events: each start
 * event installs a pending future if none exists, and the matching finish event completes it and
 * resets the slot to null. The wait methods read the slot and block on any pending future,
 * returning at once when the slot is empty.
 */
package com.jetbrains.cidr.cpp.cmake

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspaceListener
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicReference

@Service(Service.Level.PROJECT)
class CMakeTestVfsRefreshService {

  companion object {
    private const val VFS_REFRESH_TIMEOUT_MS = 10_000L

    @JvmStatic
    fun getInstance(project: Project): CMakeTestVfsRefreshService = project.service()
  }

  private val refreshFuture = AtomicReference<CompletableFuture<Void?>?>(null)
  private val fileChangesFuture = AtomicReference<CompletableFuture<Void?>?>(null)

  @RequiresBackgroundThread
  fun waitForVfsRefresh() {
    refreshFuture.get()?.run {
      try {
        get(VFS_REFRESH_TIMEOUT_MS, TimeUnit.MILLISECONDS)
      }
      catch (_: TimeoutException) {
      }
    }
  }

  @RequiresBackgroundThread
  fun waitForVfsChangesPropagation() {
    fileChangesFuture.get()?.run {
      try {
        get(VFS_REFRESH_TIMEOUT_MS, TimeUnit.MILLISECONDS)
      }
      catch (_: TimeoutException) {
      }
    }
  }

  class Listener(val project: Project) : CMakeWorkspaceListener {
    override fun filesWillBeRefreshedAfterGeneration(files: List<File>) {
      // With no files, nothing is registered, so waitForVfsRefresh returns at once.
      if (files.isEmpty()) return
      // compareAndSet keeps an already pending future, so repeated start events before completion
      // share one future that a single finish event releases.
      getInstance(project).refreshFuture.compareAndSet(null, CompletableFuture())
    }

    override fun filesRefreshedAfterGeneration() {
      getInstance(project).refreshFuture.updateAndGet { future ->
        future?.complete(null)
        return@updateAndGet null
      }
    }

    override fun afterWatchedFilesChangePropagation() {
      getInstance(project).fileChangesFuture.updateAndGet { future ->
        future?.complete(null)
        return@updateAndGet null
      }
    }

    override fun beforeWatchedFilesChangePropagation() {
      getInstance(project).fileChangesFuture.compareAndSet(null, CompletableFuture())
    }
  }
}
