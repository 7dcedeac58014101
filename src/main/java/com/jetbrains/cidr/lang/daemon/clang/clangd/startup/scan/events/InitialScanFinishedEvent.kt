package com.jetbrains.cidr.lang.daemon.clang.clangd.startup.scan.events

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Ref

/**
 * Queued after the first file system and index scans: processing it marks the initial scan as
 * finished.
 */
class InitialScanFinishedEvent(
  private val initialScanFinished: Ref<Boolean>,
  project: Project,
) : ClangScanEvent(project) {
  override suspend fun doScan() {
    initialScanFinished.set(true)
  }
}
