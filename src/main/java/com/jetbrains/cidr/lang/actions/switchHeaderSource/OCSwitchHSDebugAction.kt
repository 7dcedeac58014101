/*
 * Runs header/source switching over every supported source file in the project on a pool of eight
 * threads and prints the files whose result looks ambiguous. calcAllFiles collects the candidate
 * files, processProject submits one checkFile task per file, and each task drives an
 * OCSwitchHSHandlerImpl with a debug listener. It then grades the number of targets found. All
 * tasks share one atomic counter for progress output.
 */
package com.jetbrains.cidr.lang.actions.switchHeaderSource

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.indexing.FileBasedIndex
import com.jetbrains.cidr.lang.OCLanguageUtils
import com.jetbrains.cidr.lang.search.scopes.OCSearchScope
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

class OCSwitchHSDebugAction : AnAction() {
  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    processProject(project)
  }

  private fun processProject(project: Project) {
    val files = calcAllFiles(project)
    val nThreads: Int = 8
    val executorService = Executors.newFixedThreadPool(nThreads)

    val total = files.size
    // Atomic because the eight worker threads increment it concurrently.
    val processed = AtomicInteger(0)

    for (file in files) {
      if (OCLanguageUtils.isSupported(file)) {
        executorService.submit {
          checkFile(file, project, processed, total)
        }
      }
    }
    // The submitted checks still run; the idle threads then end, so the pool does not outlive them.
    executorService.shutdown()
  }

  private fun calcAllFiles(project: Project): List<VirtualFile> {
    val result = mutableListOf<VirtualFile>()

    FileBasedIndex.getInstance().iterateIndexableFiles({ file ->
      if (OCSearchScope.isInProjectSources(project, file) && OCLanguageUtils.isSupported(file)) {
        result.add(file)
      }
      // Returning true keeps the index iteration going over all remaining files.
      true
    }, project, EmptyProgressIndicator())

    return result
  }

  private fun checkFile(file: VirtualFile, project: Project, processed: AtomicInteger, total: Int) {
    val sink = OCSwitchHSDebugListener()

    val handler = OCSwitchHSHandlerImpl(file, project)
    handler.invoke(sink)
    val result = sink.result.get()

    // S3 means several targets with different canonical paths
    val severity: String = when (result.size) {
      0 -> "S1"
      1 -> "S0"
      else -> if (result.groupBy { it.canonicalPath }.size == 1) "S2" else "S3"
    }

    processed.incrementAndGet()

    if (severity == "S3") {
      // The counter is read again here, so other threads may have advanced it since this file's
      // increment, and lines can print out of order.
      println("[${processed.get()}/${total}]: $file $result $severity")
    }
  }
}
