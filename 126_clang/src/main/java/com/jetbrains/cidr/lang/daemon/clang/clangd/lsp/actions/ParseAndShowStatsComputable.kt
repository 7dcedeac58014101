/*
 * Parses a set of files in parallel on a fixed thread pool while driving a determinate progress
 * indicator. computeStats subscribes a ServerStatsListener to the service's clang server topic,
 * builds one FileProcessor shared by all tasks, then submits one FileParseTask per file and waits
 * for each. The listener and processor both receive this object, giving them its counters, error
 * map, lock and file list. The subscription lives only until the outer finally disposes it.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.actions

import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangdLanguageService
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangServerListener
import com.jetbrains.cidr.util.waitCancelAware
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref

internal class ParseAndShowStatsComputable(val service: ClangdLanguageService,
                                           val crashesCounter: AtomicInteger,
                                           val shutDownsCounter: AtomicInteger,
                                           val path2Errors: ConcurrentHashMap<*, *>,
                                           val lock: Any,
                                           val files: Collection<VirtualFile>,
                                           val threadsNumber: Ref.IntRef) : Computable<Unit> {
  override fun compute() {
    this.computeStats()
  }

  private fun computeStats() {
    val serviceDisposable = Disposer.newDisposable()
    try {
      val progressIndicator = ProgressManager.getInstance().progressIndicator
      service.messageBus.connect(serviceDisposable).subscribe(ClangServerListener.TOPIC, ServerStatsListener(progressIndicator, this))
      val count = AtomicInteger(0)
      val processor: FileProcessor = FileProcessor(progressIndicator, count, this)
      // Switches to determinate mode starting at zero so later fraction updates show progress.
      progressIndicator.isIndeterminate = false
      progressIndicator.fraction = 0.0
      // Parse the files in parallel on a pool of threadsNumber threads
      val executorService = Executors.newFixedThreadPool(threadsNumber.element)
      try {
        var currentFutureTasks:MutableList<Future<*>> = ArrayList(this.files.size);
        for (file in files) {
          var task: FileParseTask = FileParseTask(processor, file);
          currentFutureTasks.add(executorService.submit(task))
        }
        // Futures are awaited in submission order, so the loop ends only once every task has
        // finished or waiting is aborted.
        for (futureTask in currentFutureTasks) {
          waitCancelAware(futureTask, "some file to parse")
        }
      }
      finally {
        // shutdown lets already submitted tasks keep running; it does not interrupt them if
        // waiting ended with an exception.
        executorService.shutdown()
      }
    }
    finally {
      // Disposing closes the message bus connection, so the listener receives no events after
      // parsing.
      Disposer.dispose(serviceDisposable)
    }
  }
}
