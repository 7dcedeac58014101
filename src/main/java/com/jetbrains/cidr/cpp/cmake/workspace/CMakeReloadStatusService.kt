/*
 * Tracks whether a CMake reload is running. reloadingStarted sets an atomic flag and
 * reloadingFinished clears it, so readers on any thread see the latest value through isReloading.
 * A separate volatile flag, isReloadNeeded, is kept alongside it but is not changed here.
 */
package com.jetbrains.cidr.cpp.cmake.workspace

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.util.concurrent.atomic.AtomicBoolean

@Service
class CMakeReloadStatusService(private val project: Project) : CMakeWorkspaceListener {
  private val isReloadingInternal = AtomicBoolean(false)

  var isReloading: Boolean
    get() = isReloadingInternal.get()
    internal set(value) = isReloadingInternal.set(value)

  companion object {
    @JvmStatic
    fun getInstance(project: Project): CMakeReloadStatusService = project.service<CMakeReloadStatusService>()
  }

  override fun reloadingStarted() {
    getInstance(project).isReloading = true
  }

  override fun reloadingFinished(canceled: Boolean) {
    // The flag is cleared whether the reload finished or was canceled.
    getInstance(project).isReloading = false
  }

  /** Whether CMake files changed since the last reload, so the project needs to be reloaded. */
  @Volatile
  var isReloadNeeded: Boolean = false
}
