/*
 * Asks xcode-select for the active developer directory and returns it as a Path, or as a File via
 * the first method; a timeout, stderr output, a blank result or an I/O error gives null after a
 * logged warning.
 */
package com.jetbrains.cidr

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.vfs.CharsetToolkit
import java.io.File
import java.io.IOException
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.TimeUnit

object XcodeUtil {
  @JvmStatic
  fun getXcodeSelect(): File? {
    return getXcodeSelectPath()?.toFile()
  }

  @JvmStatic
  fun getXcodeSelectPath(): Path? {
    try {
      val processBuilder = ProcessBuilder("xcode-select", "-print-path")
      val process = processBuilder.start()
      val timeout = 1000L
      // The wait is at most one second, and an unfinished process is killed and treated as a
      // failure.
      val hasFinished = process.waitFor(timeout, TimeUnit.MILLISECONDS)
      if (!hasFinished) {
        process.destroyForcibly()
        throw ExecutionException("xcode-select timed out")
      }
      val charset = CharsetToolkit.getDefaultSystemCharset()
      val err = process.errorStream.bufferedReader(charset).readText().trim()
      // Any stderr text counts as a failure, even if a path was also printed.
      if (err.isNotEmpty()) {
        throw ExecutionException(err)
      }
      val path = process.inputStream.bufferedReader(charset).readText().trim()
      if (path.isEmpty() || path.isBlank()) {
        throw ExecutionException("xcode-select returned an empty path")
      }
      return Paths.get(path)
    }
    catch (e: ExecutionException) {
      // An ExecutionException is logged and yields null.
      Logger.getInstance(XcodeUtil::class.java).warn("Cannot determine default Xcode version: ${e.message}")
    }
    catch (e: IOException) {
      // This also covers a failure to start the process.
      Logger.getInstance(XcodeUtil::class.java).warn("Cannot determine default Xcode version: ${e.message}")
    }
    return null
  }

  /**
   * Routes each detected failure into the shared logging catch.
   */
  private class ExecutionException(message: String) : RuntimeException(message)
}
