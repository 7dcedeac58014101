/*
 * Runs clangd over every supported file as a cancellable background task and reports the results.
 * Each file becomes one job on the shared executor. A job opens the file in clangd, reads its
 * parsed diagnostics under a read action, and files it as an error or crash case. It then closes
 * the file and advances the shared counter. After all jobs are submitted, the task shuts down the
 * pool and waits for it, polling for cancellation. Both the normal path and the failure path log a
 * timing summary and open it in an in-memory editor tab.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.actions

import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileTypes.PlainTextFileType
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.NlsContexts.ProgressTitle
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.testFramework.LightVirtualFile
import com.jetbrains.cidr.lang.OCLanguageUtils
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService
import com.jetbrains.cidr.lang.daemon.clang.clangd.SimpleOpenRequestId
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.actions.ClangdBatchAction.Companion.LOG
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.computeWithParsedKt
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class ClangdBatchTask(
  val project: Project,
  val files: Collection<VirtualFile>,
  val executorService: ExecutorService,
  val startTime: Long,
  val filesWithErrors: MutableSet<VirtualFile>,
  val filesWithCrashes: MutableSet<VirtualFile>,
  val clangdService: ClangLanguageService,
  val processedCount: AtomicInteger,
  title: @ProgressTitle String,
) : Task.Backgroundable(project, title, true) {
  override fun run(indicator: ProgressIndicator) {
    indicator.isIndeterminate = false

    // Unsupported files are skipped, but the fraction below still divides by the full files.size;
    // with 10 files of which 8 are supported, progress stops at 0.8.
    for (file in files.filter { OCLanguageUtils.isSupported(it) }) {
      executorService.submit(Runnable {
        ApplicationManager.getApplication().runReadAction(Computable {
          indicator.text = file.url

          // The same request id is passed to the open and the close calls, so that the two
          // notifications pair up for this file.
          val requestId = SimpleOpenRequestId(ClangdBatchAction::class.java, "opened [" + file.name + "]")
          clangdService.notifyDocumentOpened(file, requestId)

          val initialTime = System.nanoTime()

          try {
            val diagnostics = clangdService.computeWithParsedKt(file) { parsed -> parsed.diagnostics }

            // A null result is counted as a crash only when the run was not cancelled, so that a
            // user cancel is not logged as a clangd failure.
            if (diagnostics == null) {
              // aka crash
              if (!indicator.isCanceled) {
                LOG.error(file.url + ": clangd crashed")
                filesWithCrashes.add(file)
              }
            } else {
              val numErrors = diagnostics.count { it.severity == HighlightSeverity.ERROR }
              // Nanoseconds are converted to whole milliseconds by integer division, e.g.
              // 2,500,000 ns gives 2 ms.
              val durationMS = (System.nanoTime() - initialTime) / 1000000
              val fileLength = file.length

              if (numErrors > 0) {
                filesWithErrors.add(file)
              }
              // The length in bytes is divided by milliseconds, which equals kilobytes per second;
              // maxOf keeps a parse under 1 ms from dividing by zero.
              LOG.info(file.url + ", wait time: " + durationMS + "ms, length:" + fileLength / 1024 + "kb, performance: " + fileLength / maxOf(durationMS, 1L) + " kb/s, numErrors = " + numErrors)
            }
          } catch (ex: Throwable) {
            LOG.error(file.url + ": clangd crashed")
            filesWithCrashes.add(file)
          } finally {
            // This runs in finally so that the document is closed and the counter advances even
            // when parsing throws.
            clangdService.notifyDocumentClosed(file, requestId)

            val processed = processedCount.incrementAndGet()
            indicator.setFraction(1.0 * processed / files.size)
          }
        })
      })
    }

    // shutdown refuses new jobs but lets the queued ones finish, so the wait loop below ends once
    // every file is processed.
    executorService.shutdown()
    try {
      // The loop waits in one-second steps so that checkCanceled can throw when the user cancels,
      // which leads into the catch below.
      while (!executorService.awaitTermination(1, TimeUnit.SECONDS)) {
        ProgressManager.checkCanceled()
      }
    } catch (e: Throwable) {
      // On failure or cancel, running jobs are interrupted, a partial report is still shown, and
      // the exception is rethrown afterwards.
      executorService.shutdownNow()
      val totalDurationMS = (System.nanoTime() - startTime) / 1000000
      // The average divides by all files, including skipped ones; maxOf avoids a division by zero
      // when the list is empty.
      val result = "total duration: " + totalDurationMS + "ms, avg: " + totalDurationMS / maxOf(files.size, 1) + "ms/file\n" +
                   "Errors:\n" + filesWithErrors.joinToString("\n") { it.url } + "\n" +
                   "Crashes:\n" + filesWithCrashes.joinToString("\n") { it.url } + "\n"

      LOG.warn(result)
      // The report is opened on the EDT; the failure is still propagated
      ApplicationManager.getApplication().invokeLater({
                                                        val infoFile = LightVirtualFile("Clangd Batch Result", PlainTextFileType.INSTANCE, result)
                                                        FileEditorManager.getInstance(project).openFile(infoFile, true)
                                                      }, ModalityState.defaultModalityState())
      throw e
    }

    executorService.shutdownNow()
    val totalDurationMS = (System.nanoTime() - startTime) / 1000000
    val result = "total duration: " + totalDurationMS + "ms, avg: " + totalDurationMS / maxOf(files.size, 1) + "ms/file\n" +
                 "Errors:\n" + filesWithErrors.joinToString("\n") { it.url } + "\n" +
                 "Crashes:\n" + filesWithCrashes.joinToString("\n") { it.url } + "\n"

    LOG.warn(result)
    // Opening an editor has to happen on the UI thread, so the report tab is scheduled with
    // invokeLater rather than opened from this background thread.
    ApplicationManager.getApplication().invokeLater({
                                                      val infoFile = LightVirtualFile("Clangd Batch Result", PlainTextFileType.INSTANCE, result)
                                                      FileEditorManager.getInstance(project).openFile(infoFile, true)
                                                    }, ModalityState.defaultModalityState())
  }

  override fun onCancel() {
    super.onCancel()
    // Cancelling from the progress UI interrupts the worker jobs right away instead of waiting for
    // the next one-second poll.
    executorService.shutdownNow()
  }

}
