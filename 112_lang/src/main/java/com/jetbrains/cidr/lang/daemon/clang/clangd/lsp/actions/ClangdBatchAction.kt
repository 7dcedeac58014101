/*
 * Gathers the files from ProjectSourceFilesComputable under a read action and records the start
 * time. It then builds the shared state for a background ClangdBatchTask: a ten-thread pool,
 * concurrent sets for files with errors and with crashes, and a progress counter. The task is
 * queued, and it does the per-file clangd work and the reporting.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.NlsContexts.ProgressTitle
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.lang.daemon.ClangdBundle
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

class ClangdBatchAction : AnAction() {
  override fun actionPerformed(e: AnActionEvent) {
    // Without an open project there are no files to collect, so the action does nothing.
    val project = e.project ?: return
    val files = ApplicationManager.getApplication().runReadAction(ProjectSourceFilesComputable(project))
    // The start time is taken before queuing, so the reported total also includes any wait before
    // the task starts.
    val startTime = System.nanoTime()

    val clangdService = ClangLanguageServiceProvider.getIfStarted(project)

    val nThreads = 10
    val executorService = Executors.newFixedThreadPool(nThreads)
    // Key sets from ConcurrentHashMap are used because up to ten worker threads add files to them
    // at the same time.
    val filesWithErrors: MutableSet<VirtualFile> = ConcurrentHashMap.newKeySet()
    val filesWithCrashes: MutableSet<VirtualFile> = ConcurrentHashMap.newKeySet()
    val processedCount = AtomicInteger(0)

    val title: @ProgressTitle String = ClangdBundle.message("language.cpp.clangd.batch.action.title")

    val task = ClangdBatchTask(project, files, executorService, startTime, filesWithErrors, filesWithCrashes, clangdService, processedCount, title)
    task.queue()
  }

  companion object {
    @JvmField
    internal val LOG = Logger.getInstance(ClangdBatchAction::class.java.name)
  }
}
