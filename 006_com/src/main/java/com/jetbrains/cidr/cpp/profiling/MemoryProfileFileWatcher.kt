package com.jetbrains.cidr.cpp.profiling

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Consumer
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.function.Supplier

/**
 * Hands every report file a memory tool writes into the directory to a fresh consumer, once the
 * file has stopped growing; [stop] hands on what is left and ends the watching.
 */
class MemoryProfileFileWatcher(private val directory: VirtualFile,
                               private val consumerSupplier: Supplier<Consumer<String>>,
                               title: String,
                               project: Project,
                               parentDisposable: Disposable) : Disposable {
  private val sizes = HashMap<String, Long>()
  private val consumed = HashSet<String>()
  private val executor = Executors.newSingleThreadScheduledExecutor { Thread(it, "$title output of ${project.name}").apply { isDaemon = true } }

  init {
    Disposer.register(parentDisposable, this)
    executor.scheduleWithFixedDelay({ scan(false) }, SCAN_PERIOD_MS, SCAN_PERIOD_MS, TimeUnit.MILLISECONDS)
  }

  /** Reads the files not read yet: all of them, or only those whose size held since the last scan. */
  @Synchronized
  private fun scan(all: Boolean) {
    val files = File(directory.path).listFiles()?.filter { it.isFile }?.sortedBy { it.name } ?: return
    for (file in files) {
      if (file.name in consumed) continue
      val size = file.length()
      if (all || size > 0 && sizes[file.name] == size) {
        consumed.add(file.name)
        consumerSupplier.get().consume(file.readText())
      }
      sizes[file.name] = size
    }
  }

  fun stop() {
    executor.shutdownNow()
    scan(true)
  }

  override fun dispose() {
    executor.shutdownNow()
  }

  private companion object {
    const val SCAN_PERIOD_MS = 500L
  }
}
