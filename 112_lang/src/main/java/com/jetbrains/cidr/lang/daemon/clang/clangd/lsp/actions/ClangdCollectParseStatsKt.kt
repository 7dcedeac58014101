/*
 * Parses a project's explicitly listed files with a separate clangd language service and opens a
 * plain-text report of error diagnostics and server events. parseAndShowStats gets the files
 * through getFiles, builds a facade with the extra analyses turned off, and then runs a modal
 * progress. During that progress, a fixed thread pool parses each file while a message-bus
 * listener counts server failures and shutdowns and cancels the shared indicator. Each worker
 * writes its errors into a concurrent map keyed by file path. The map is summarized after the
 * progress ends, including when it was cancelled, and the service is stopped in the outer finally.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.actions

import com.intellij.concurrency.SensitiveProgressWrapper
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileTypes.PlainTextLanguage
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.ThrowableComputable
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.testFramework.LightVirtualFile
import com.jetbrains.cidr.lang.OCFileTypeHelpers
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.AdvancedClangIdeFacadeImpl
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangDaemonContextImpl
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangdLanguageService
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionClazyConfigParams
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionClangDFAConfigParams
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionClangTidyConfigParams
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionGlobalCompletionCacheParams
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.UnusedIncludesInspectionMode
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangServerListener
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangParseResponse
import com.jetbrains.cidr.lang.search.scopes.OCSearchScope
import com.jetbrains.cidr.util.waitCancelAware
import java.util.Collections
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicInteger

/**
 * Parses files specified in a project (without dependencies),
 * and shows some statistics for them:
 * time, errors, unique errors, files, clangd crashes and shutdowns, etc
 */
internal fun parseAndShowStats(project: Project, onlySourceFiles: Boolean, filesLimit: Int) {
  // Serializes the progress updates from worker threads so that the counter increment, the
  // fraction and text2 stay in step with each other.
  val lock = Object()

  val files = getFiles(project, onlySourceFiles, filesLimit)
  val path2Errors = ConcurrentHashMap<String, List<String>>()

  // The thread count is capped at 8, and otherwise one core is left free: 16 cores give 8 threads,
  // 4 cores give 3, and 1 core keeps 1.
  var threadsNumber = Runtime.getRuntime().availableProcessors()
  if (threadsNumber > 8)
    threadsNumber = 8
  else if (threadsNumber > 1)
    threadsNumber -= 1

  // DFA, completion cache, unused includes, clazy and clang-tidy are turned off
  val descriptor = "ParseStats"
  val facade = object : AdvancedClangIdeFacadeImpl(descriptor) {
    override fun getDFAOptions(project: Project, file: VirtualFile): ClionClangDFAConfigParams {
      return ClionClangDFAConfigParams(false)
    }

    override fun getGlobalCompletionCacheParams(project: Project, file: VirtualFile): ClionGlobalCompletionCacheParams {
      return ClionGlobalCompletionCacheParams(false)
    }

    override fun getUnusedIncludesInspectionMode(project: Project, file: VirtualFile): UnusedIncludesInspectionMode {
      return UnusedIncludesInspectionMode.Off
    }

    override fun getClangTidyConfig(project: Project, file: VirtualFile): ClionClangTidyConfigParams? {
      return null
    }

    override fun getClazyConfig(project: Project, file: VirtualFile): CLionClazyConfigParams? {
      return null
    }
  }

  // The service built from this context gets its settings from the facade above, so only the plain
  // parse diagnostics are computed.
  val context = ClangDaemonContextImpl.Builder(descriptor, project)
    .setIdeFacade(facade)
    .create()

  val service = ClangdLanguageService(context)
  try {
    val shutDownsCounter = AtomicInteger(0)
    val crashesCounter = AtomicInteger(0)
    val processedFiles = AtomicInteger(0)

    val startTimeMs = System.currentTimeMillis()
    try {
      ActionUtil.underModalProgress(project, "Collecting parse statistics") {

        withDisposable { disposable ->
          val indicator = ProgressManager.getInstance().progressIndicator
          // The subscription is tied to the block's disposable, so it ends when the progress ends.
          // Either event cancels the indicator, so tasks still queued skip their file and the wait
          // loop stops with ProcessCanceledException.
          service.messageBus.connect(disposable).subscribe(ClangServerListener.TOPIC, object : ClangServerListener {
            override fun onServerFailure() {
              crashesCounter.incrementAndGet()
              indicator.cancel()
            }

            override fun onServerShutDown() {
              shutDownsCounter.incrementAndGet()
              indicator.cancel()
            }
          })

          // Each task checks for cancellation first, then parses its file under a wrapper of the
          // shared indicator.
          val fileProcessor = { file: VirtualFile ->
            if (!indicator.isCanceled) {
              ProgressManager.getInstance().runProcess({
                val errors = service.computeWithOpenedAndParsed(file) { parseResponse ->

                  if (parseResponse == null)
                    // A missing response is recorded as a single pseudo-error string, so it counts
                    // toward the totals.
                    return@computeWithOpenedAndParsed java.util.Collections.singletonList("ClangParseResponse = null")

                  // Waits until every answer of the parse response completes before reading
                  // diagnostics, and stops early on cancellation.
                  CompletableFuture.allOf(*ClangParseResponse.getAllAnswers(parseResponse)).waitCancelAware("diagnostics")

                  val diagsSupplier = parseResponse.diagnostics.get()

                  if (diagsSupplier == null)
                    return@computeWithOpenedAndParsed Collections.singletonList("diagsSupplier = null")

                  val diags = diagsSupplier.get()
                  // Keeps only ERROR severity and formats each one as "[code] message"; for
                  // example, code E1 with message foo becomes "[E1] foo".
                  diags
                    .filter { it.severity == HighlightSeverity.ERROR }
                    .map { "[${it.code}] ${it.message}" }
                    .toList()
                }

                // If the parse throws, this line and the progress update are skipped, so that file
                // is missing from both the map and processedFiles.
                path2Errors[file.path] = errors

                synchronized(lock) {
                  val curProgress = processedFiles.incrementAndGet()
                  service.memoryUsageWatchDog.maxMemory
                  // For example, 25 processed out of 100 files gives a fraction of 0.25.
                  indicator.fraction = curProgress / files.size.toDouble()
                  val memBytes = service.memoryUsageWatchDog.currentMemory
                  // Integer division truncates, so 157286400 bytes shows as 150Mb.
                  val memoryStr = "${memBytes / 1024 / 1024}Mb"
                  indicator.text2 = "$curProgress / ${files.size}, memory: $memoryStr"
                }
              }, SensitiveProgressWrapper(indicator))
            }
          }

          // Switches the indicator to determinate before any task runs, so fraction updates are
          // shown.
          indicator.isIndeterminate = false
          indicator.fraction = 0.0

          val execService = Executors.newFixedThreadPool(threadsNumber)

          try {
            val futures: MutableList<Future<*>> = ArrayList(files.size)
            for (file in files)
              futures.add(execService.submit(Runnable { fileProcessor(file) }))
            // Waits in submission order. shutdown in finally stops new submissions, but tasks that
            // were already submitted may still run.
            for (future in futures)
              future.waitCancelAware("some file to parse")
          } finally {
            execService.shutdown()
          }
        }
      }
    } catch (ignored: ProcessCanceledException) {}

    // Taken after a cancellation as well, so a partial run still reports its elapsed time.
    val endTimeMs = System.currentTimeMillis()

    var totalErrors = 0
    val uniqueErrors: MutableSet<String> = HashSet()
    // Duplicates count toward the total but collapse in the unique set: the same message in 3
    // files gives a total of 3 and 1 unique.
    for ((_, errors) in path2Errors) {
      uniqueErrors.addAll(errors)
      totalErrors += errors.size
    }

    val content = StringBuilder()

    // Truncated to whole seconds, so 2999 ms is reported as 2.
    content.append("Time: " + (endTimeMs - startTimeMs) / 1000 + " seconds\n")
    content.append("Threads number: $threadsNumber\n")
    content.append("Server crashes: ${crashesCounter.get()} times\n")
    content.append("Server shutdowns: ${shutDownsCounter.get()} times\n")
    content.append("Processed files: ${processedFiles.get()}\n")
    content.append("Total errors: $totalErrors\n")
    content.append("Unique errors: ${uniqueErrors.size}\n")

    // ConcurrentHashMap iteration order is unspecified, so files may not appear in the order they
    // were listed or parsed.
    for ((path, errors) in path2Errors) {
      content.append(path).append("\n")
      for (error in errors) {
        content.append(" - $error\n")
      }
    }

    showOutputInEditor(project, content.toString(), "Errors Stats for " + project.name)
  } finally {
    // Stopped even if collecting the report or opening the editor throws.
    service.stop()
  }
}

/**
 * Reads the file list under a read action. The source-file filter goes by file name only. A limit
 * of zero or less means no limit; otherwise the first maxFilesNumber files in stream order are
 * kept.
 */
private fun getFiles(project: Project, onlySourceFiles: Boolean, maxFilesNumber: Int): Collection<VirtualFile> {
  return ReadAction.compute(ThrowableComputable<Collection<VirtualFile>, RuntimeException> {
    val allFiles = OCSearchScope.getExplicitlySpecifiedProjectSourceFiles(project)
    var filesStream = allFiles.stream()
    if (onlySourceFiles)
      filesStream = filesStream.filter { OCFileTypeHelpers.isSourceFile(it.name) }
    if (maxFilesNumber > 0)
      filesStream = filesStream.limit(maxFilesNumber.toLong())
    filesStream.toList()
  })
}

private fun showOutputInEditor(project: Project, text: String, caption: String) {
  // The run may outlast the project, so a disposed project gets no editor.
  if (project.isDisposed)
    return

  // The report lives in an in-memory file named by the caption and is opened with focus.
  FileEditorManager.getInstance(project)
    .openFile(LightVirtualFile(
      caption,
      PlainTextLanguage.INSTANCE,
      text
    ), true)
}

// runs the block with a fresh disposable that is disposed afterwards
private inline fun <T> withDisposable(block: (Disposable) -> T): T {
  val disposable = Disposer.newDisposable()
  try {
    return block(disposable)
  } finally {
    // Disposing in finally removes the listener subscription even when the block ends by
    // cancellation or an exception.
    Disposer.dispose(disposable)
  }
}
