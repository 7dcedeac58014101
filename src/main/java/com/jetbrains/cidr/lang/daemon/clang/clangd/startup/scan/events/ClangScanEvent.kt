package com.jetbrains.cidr.lang.daemon.clang.clangd.startup.scan.events

import com.intellij.openapi.project.Project
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangTidyFilesState
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.CppModulesState
import com.jetbrains.cidr.lang.daemon.clang.clangd.startup.ClangScanLog

/**
 * One step of the project scan: it updates the project's C++20 modules state and its list of
 * .clang-tidy files. The startup activity runs the events one after another.
 */
abstract class ClangScanEvent(val project: Project) {
  protected val myModulesState: CppModulesState
    get() = project.getService(CppModulesState::class.java)

  protected val myClangTidyFilesState: ClangTidyFilesState
    get() = project.getService(ClangTidyFilesState::class.java)

  /**
   * Runs the event unless the project is already disposed.
   */
  suspend fun scan() {
    if (project.isDisposed) return
    ClangScanLog.LOG.debug("Scan event started: $this")
    doScan()
    ClangScanLog.LOG.debug("Scan event finished: $this")
  }

  protected abstract suspend fun doScan()

  override fun toString(): String = javaClass.simpleName
}
