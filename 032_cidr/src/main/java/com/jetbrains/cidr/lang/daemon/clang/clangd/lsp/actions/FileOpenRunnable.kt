/*
 * Opens one file in clangd under a read action, waits for its parsed diagnostics and records the
 * outcome in the shared batch task. The open and close notifications share one request id. Crashes
 * and files with error-severity diagnostics go into the task's sets. Whatever happens, the task's
 * processed counter is bumped and the progress fraction is updated.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.actions

import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.util.Computable
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.lang.daemon.clang.clangd.OpenRequestId
import com.jetbrains.cidr.lang.daemon.clang.clangd.SimpleOpenRequestId
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.computeWithParsedKt

internal class FileOpenRunnable(
  private val file: VirtualFile,
  private val task: ClangdBatchActionTask,
  private val indicator: ProgressIndicator
) : Runnable {

  override fun run() {
    ApplicationManager.getApplication().runReadAction(Computable<Unit> {
      indicator.text = file.url
      val requestId: OpenRequestId = SimpleOpenRequestId(ClangdBatchAction::class.java, "opened [${file.name}]")
      task.clangdService.notifyDocumentOpened(file, requestId)
      try {
        try {
          val time = System.nanoTime()
          val diagnostics = task.clangdService.computeWithParsedKt(file, DiagnosticsFunction)
          // A null result counts as a crash only if the indicator was not canceled.
          if (diagnostics == null) {
            if (!indicator.isCanceled) {
              ClangdBatchAction.LOG.error("${file.url}: clangd crashed")
              task.filesWithCrashes.add(file)
            }
          }
          else {
            val numErrors = diagnostics.count { it.severity == HighlightSeverity.ERROR }
            // System.nanoTime() gives nanoseconds, so dividing by 1,000,000 gives milliseconds.
            val durationMS = (System.nanoTime() - time) / 1_000_000
            val fileLength = file.length

            if (numErrors > 0) {
              task.filesWithErrors.add(file)
            }

            // maxOf(durationMS, 1L) keeps a run under 1ms from dividing by zero; for example, 4096
            // bytes in 0ms is reported as 4096/1.
            ClangdBatchAction.LOG.info("${file.url}, " +
                     "wait time: ${durationMS}ms, " +
                     "length:${fileLength / 1024}kb, " +
                     "performance: ${fileLength / maxOf(durationMS, 1L)} kb/s, " +
                     "numErrors = $numErrors")
          }
        }
        catch (ex: Throwable) {
          ClangdBatchAction.LOG.error("${file.url}: clangd crashed")
          task.filesWithCrashes.add(file)
        }
      }
      finally {
        // In finally, so the close always follows the open, even after an exception.
        task.clangdService.notifyDocumentClosed(file, requestId)
        val processed: Int = task.processedCount.incrementAndGet()
        // Multiplying by 1.0 avoids integer division; 3 processed of 12 files gives 0.25.
        indicator.fraction = 1.0 * processed / task.files.size
      }
    })
  }
}
