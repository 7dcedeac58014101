/*
 * Writes symbol-building diagnostic text files into a per-session folder under the IDE log
 * directory, only while a registry flag is on. write replaces a file and append adds one line;
 * both map names through getTargetFile under one lock. startNewBuilding clears the folder and the
 * name map, so later files go to a new timestamped folder.
 */
package com.jetbrains.cidr.lang.symbols.symtable.logging

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.util.ObjectUtils
import com.intellij.util.io.createDirectories
import java.io.BufferedWriter
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlin.io.path.outputStream

@Service(Service.Level.PROJECT)
class OCBuildingLoggingService(private val project: Project) {

  private val lock = ObjectUtils.sentinel("OCBuildingLoggingService")

  private var curPath: Path? = null

  private val projectDirName = runReadAction { "${project.name}-${project.locationHash}" }

  /**
   * Maps each caller's name to its prefixed file name; the number of entries gives the index used
   * for the next new name.
   */
  private val existingNames = linkedMapOf<String, String>()

  fun startNewBuilding() {
    synchronized(lock) {
      curPath = null
      existingNames.clear()
    }
  }

  fun write(fileName: String, block: (BufferedWriter) -> Unit) {
    if (isOff()) return
    synchronized(lock) {
      val file = getTargetFile(fileName)
      // The default open options create or truncate the file, so each write replaces any earlier
      // content.
      file.outputStream().bufferedWriter().use {
        block(it)
      }
    }
  }

  fun write(fileName: String, lines: Sequence<String>) = write(fileName) { writer ->
    lines.forEach {
      writer.write(it)
      writer.newLine()
    }
  }

  fun append(fileName: String, lazyLine: () -> String) {
    if (isOff()) return
    // The line is built outside the lock and only when logging is enabled.
    val line = lazyLine()
    synchronized(lock) {
      val file = getTargetFile(fileName)
      file.outputStream(
        StandardOpenOption.APPEND,
        StandardOpenOption.CREATE,
        StandardOpenOption.WRITE
      ).bufferedWriter().use {
        it.write(line)
        it.newLine()
      }
    }
  }

  private fun isOff() = Registry.`is`("cidr.enable.extensive.building.symbols.logging").not()

  private fun getTargetFile(fileName: String): Path {
    val path = getPath()
    if (!Files.exists(path)) {
      path.createDirectories()
    }
    // Prefix each new name with its creation index; add ".txt" when there is no extension
    val curFileName = existingNames.getOrPut(fileName) {
      buildString {
        // Size is read before the new entry is added, so a first name "symbols" becomes
        // "0_symbols.txt" and a second name "a.log" becomes "1_a.log".
        append(existingNames.size)
        append("_")
        append(fileName)
        if (fileName.contains(".").not()) {
          append(".txt")
        }
      }
    }
    return path.resolve(curFileName)
  }

  /**
   * Computed once per session and cached, so the folder is named by the time of the first file
   * written after a reset.
   */
  private fun getPath(): Path = curPath ?: (
    PathManager.getLogDir().resolve("cidrSymbolBuilding")
      .resolve(projectDirName)
      .resolve("session_${LocalDateTime.now().format(format)}")
      .also { curPath = it }
    )

  companion object {

    private val format = DateTimeFormatter.ofPattern("yyyy-MM-dd-HH-mm-ss.SSS")

    @JvmStatic
    fun getService(project: Project): OCBuildingLoggingService = project.service<OCBuildingLoggingService>()
  }

}
