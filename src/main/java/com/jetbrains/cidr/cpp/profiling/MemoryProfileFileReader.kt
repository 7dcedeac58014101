package com.jetbrains.cidr.cpp.profiling

import com.intellij.util.Consumer
import java.io.RandomAccessFile
import java.nio.file.Path
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Follows one report file of a memory tool, handing the consumer each text the file grew by;
 * [stop] hands on what is left and ends the following.
 */
class MemoryProfileFileReader(private val file: Path, private val consumer: Consumer<String>, title: String) {
  private var offset = 0L
  private val executor = Executors.newSingleThreadScheduledExecutor { Thread(it, "$title output of $file").apply { isDaemon = true } }

  init {
    executor.scheduleWithFixedDelay({ read(false) }, READ_PERIOD_MS, READ_PERIOD_MS, TimeUnit.MILLISECONDS)
  }

  @Synchronized
  private fun read(all: Boolean) {
    RandomAccessFile(file.toFile(), "r").use {
      if (it.length() <= offset) return
      val bytes = ByteArray((it.length() - offset).toInt())
      it.seek(offset)
      it.readFully(bytes)
      // while the file grows, only whole lines are handed on, so no character is cut in two
      val length = if (all) bytes.size else bytes.lastIndexOf('\n'.code.toByte()) + 1
      offset += length
      if (length > 0) consumer.consume(String(bytes, 0, length, Charsets.UTF_8))
    }
  }

  fun stop() {
    executor.shutdownNow()
    read(true)
  }

  private companion object {
    const val READ_PERIOD_MS = 500L
  }
}
