package com.jetbrains.cidr.cpp.profiling

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Consumer
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.function.Supplier

/**
 * Hands the text each report file a memory tool writes into the directory grows by, whole lines at
 * a time, to that file's own consumer; [stop] hands on what is left, closes the consumers that can
 * be closed (a report still open ends with its file) and ends the watching.
 */
class MemoryProfileFileWatcher(private val directory: VirtualFile,
                               private val consumerSupplier: Supplier<Consumer<String>>,
                               title: String,
                               project: Project,
                               parentDisposable: Disposable) : Disposable {
  private val read = HashMap<String, Long>()
  private val consumers = HashMap<String, Consumer<String>>()
  private val executor = Executors.newSingleThreadScheduledExecutor { Thread(it, "$title output of ${project.name}").apply { isDaemon = true } }

  init {
    Disposer.register(parentDisposable, this)
    executor.scheduleWithFixedDelay({ scan(false) }, SCAN_PERIOD_MS, SCAN_PERIOD_MS, TimeUnit.MILLISECONDS)
  }

  /** Reads what the files gained since the last scan: up to their last line end, or all of it. */
  @Synchronized
  private fun scan(all: Boolean) {
    val files = File(directory.path).listFiles()?.filter { it.isFile }?.sortedBy { it.name } ?: return
    for (file in files) {
      val from = read[file.name] ?: 0L
      val bytes = RandomAccessFile(file, "r").use { f -> f.seek(from); ByteArray((f.length() - from).toInt()).also { f.readFully(it) } }
      val end = if (all) bytes.size else bytes.lastIndexOf('\n'.code.toByte()) + 1
      if (end <= 0) continue
      read[file.name] = from + end
      consumers.getOrPut(file.name) { consumerSupplier.get() }.consume(String(bytes, 0, end))
    }
  }

  fun stop() {
    executor.shutdownNow()
    scan(true)
    synchronized(this) { consumers.values.forEach { (it as? AutoCloseable)?.close() } }
  }

  override fun dispose() {
    executor.shutdownNow()
  }

  private companion object {
    const val SCAN_PERIOD_MS = 500L
  }
}
