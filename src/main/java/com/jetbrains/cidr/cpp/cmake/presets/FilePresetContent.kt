/*
 * Reads a preset file as UTF-8 text, skips a leading byte order mark, and strips `//` line
 * comments so the rest can be parsed as JSON. The text is read once, when `data` is first used,
 * after pending VFS updates for the file are flushed.
 */
package com.jetbrains.cidr.cpp.cmake.presets

import com.jetbrains.cidr.util.flushPendingVfsUpdates
import org.apache.commons.io.input.BOMInputStream
import java.io.BufferedReader
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import java.nio.file.Path

class FilePresetContent(override val file: Path) : PresetContent {
  override val data by lazy {
    try {
      flushPendingVfsUpdates(file)
      buildString {
        BufferedReader(InputStreamReader(BOMInputStream(FileInputStream(file.toFile())), StandardCharsets.UTF_8)).use { reader ->
          reader.lineSequence().forEach {
            // Every kept line, with or without a comment removed, ends with a newline, so line
            // numbers in later parse errors still match the file.
            val str = it
            val commentIdx = getCommentIdx(str)
            if (commentIdx >= 0) {
              append(str.substring(0, commentIdx)).append('\n')
            }
            else {
              append(str).append('\n')
            }
          }
        }
      }
    }
    catch (ex: FileNotFoundException) {
      // A missing file is reported as an invalid schema instead of an I/O error.
      throw InvalidSchemaException(ex)
    }
  }

  companion object {
    /**
     * Return index of first character of comment . If it was not found, returns -1.
     */
    private fun getCommentIdx(string: String): Int {
      var inString = false
      // The loop stops one character before the end because each step also reads the next
      // character.
      for (i in 0 until string.length - 1) {
        if (string[i] == '"') {
          inString = !inString
        }
        if ((string[i] == string[i + 1]) && string[i] == '/' && !inString) {
          return i
        }
      }
      return -1
    }
  }
}
