package com.jetbrains.cidr.cpp.cmake.console

import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.cmake.model.CMakeMessage
import com.jetbrains.cidr.cpp.cmake.model.CMakeMessage.MessageLevel
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import java.io.File
import java.nio.file.Path

/**
 * Reads the messages CMake prints while it configures a project, one output line at a time: a
 * header such as "CMake Error at CMakeLists.txt:4 (message):" or "CMake Warning: text", then the
 * indented lines of its text. A file the header names relative is taken from [baseDir], the
 * project's source directory, and a path of the environment is mapped to a local one.
 */
class CMakeOutputFilter(
  @Suppress("unused") private val project: Project?,
  private val environment: CPPEnvironment?,
  private val baseDir: Path?,
) {
  private val messages = ArrayList<CMakeMessage>()
  private var pending: Pending? = null

  private class Pending(val level: MessageLevel, val file: File?, val line: Int?, val text: MutableList<String>)

  /** Takes the next line of the output; [entireLength] is the length of the output up to its end. */
  fun applyFilter(line: String, entireLength: Int) {
    val text = line.trimEnd('\n', '\r')
    val header = HEADER.matchEntire(text)
    if (header != null) {
      flush()
      val (kind, atFile, lineNumber, inFile, inlineText) = header.destructured
      val level = if (kind.endsWith("Error")) MessageLevel.ERROR else MessageLevel.WARNING
      val file = atFile.ifEmpty { inFile }.takeIf { it.isNotEmpty() }?.let(::toLocalFile)
      pending = Pending(level, file, lineNumber.toIntOrNull(), listOfNotNull(inlineText.trim().ifEmpty { null }).toMutableList())
      return
    }
    val message = pending ?: return
    // The text goes on in indented lines (and blank lines between them); any other line ends it.
    if (text.isBlank() || text.first().isWhitespace()) message.text.add(text.trim())
    else flush()
  }

  /** Ends the message still being read and returns all messages in the order CMake printed them. */
  fun finishAndGetMessages(): List<CMakeMessage> {
    flush()
    return messages.toList()
  }

  private fun flush() {
    val message = pending ?: return
    pending = null
    messages.add(CMakeMessage(message.level, message.file, message.line, message.text.joinToString("\n").trim()))
  }

  private fun toLocalFile(path: String): File {
    val file = File(environment?.toLocalPath(path) ?: path)
    return if (file.isAbsolute || baseDir == null) file else baseDir.resolve(file.path).toFile()
  }

  private companion object {
    /** "CMake Error", "CMake Warning (dev)", "CMake Deprecation Warning", with "at FILE:LINE (command)" or "in FILE", then ':'. */
    val HEADER = Regex("""CMake (Error|Warning|Deprecation Warning|Deprecation Error)(?: \(dev\))?(?: at (.+?):(\d+) \([^)]*\)| in (.+?))?:(.*)""")
  }
}
