package com.jetbrains.cidr.cpp.sanitizers

import com.intellij.openapi.project.Project
import com.intellij.util.Consumer
import com.jetbrains.cidr.cpp.profiling.MemoryProfileTreeDataModel
import com.jetbrains.cidr.cpp.profiling.error.MemoryProfileError
import com.jetbrains.cidr.cpp.profiling.error.MemoryProfileFrame
import com.jetbrains.cidr.cpp.profiling.error.MemoryProfileProblemDescription
import com.jetbrains.cidr.cpp.profiling.error.MemoryProfileStack
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import java.io.File

/**
 * Reads one report file of a sanitizer run into the data model. A report starts with a header
 * ("==42==ERROR: AddressSanitizer: heap-use-after-free on ...", or "file:3:5: runtime error: ..."
 * for undefined behaviour) and ends at its SUMMARY line, the next report's header or, for one that
 * has neither, at the end of the file, when the consumer is closed. In between, each text line starts a part
 * of the report ("freed by thread T0 here:") and the "#N 0x... in function file:line" lines after
 * it are that part's stack. Source paths are mapped to this machine and taken against the working
 * directory when relative.
 */
class SanitizerOutputConsumer(private val dataModel: MemoryProfileTreeDataModel,
                              private val environment: CidrToolEnvironment,
                              private val workingDirectory: File?,
                              private val project: Project) : Consumer<String>, AutoCloseable {
  private var kind: String? = null
  private var message = ""
  private val descriptions = mutableListOf<MemoryProfileProblemDescription>()
  private var descriptionText: String? = null
  private val frames = mutableListOf<MemoryProfileFrame>()

  override fun consume(text: String) {
    for (rawLine in text.lines()) {
      val line = rawLine.trim()
      val header = ERROR_HEADER.matchEntire(line)
      val runtimeError = RUNTIME_ERROR.matchEntire(line)
      when {
        header != null -> {
          endError()
          kind = header.groupValues[1]
          message = header.groupValues[2]
        }
        runtimeError != null -> {
          endError()
          kind = UNDEFINED_BEHAVIOR_SANITIZER
          message = runtimeError.groupValues[4]
          descriptionText = message
          // the place of the error stands first, before the stack the runtime may print
          frames.add(frame(null, null, runtimeError.groupValues[1], runtimeError.groupValues[2], null))
        }
        kind == null -> Unit
        line.startsWith("SUMMARY:") || ABORTING.matches(line) -> endError()
        else -> {
          val frameMatch = FRAME.matchEntire(line)
          if (frameMatch != null) {
            val (address, function, path, lineNumber, module) = frameMatch.destructured
            frames.add(frame(address, function.ifEmpty { null }, path.ifEmpty { null }, lineNumber.ifEmpty { null }, module.ifEmpty { null }))
          }
          else if (line.isNotEmpty()) {
            endDescription()
            descriptionText = line
          }
        }
      }
    }
  }

  override fun close() = endError()

  private fun frame(address: String?, function: String?, path: String?, line: String?, module: String?): MemoryProfileFrame {
    if (path == null) return MemoryProfileFrame(address, function, null, null, line, module)
    val local = File(environment.toLocalPath(path))
    val file = if (local.isAbsolute || workingDirectory == null) local else File(workingDirectory, local.path)
    return MemoryProfileFrame(address, function, file.parent, file.name, line, module)
  }

  private fun endDescription() {
    val text = descriptionText
    if (text != null || frames.isNotEmpty()) {
      descriptions.add(MemoryProfileProblemDescription(text ?: message, MemoryProfileStack(frames.toList())))
    }
    descriptionText = null
    frames.clear()
  }

  private fun endError() {
    endDescription()
    kind?.let { dataModel.addError(MemoryProfileError(it, message, descriptions.toList())) }
    kind = null
    descriptions.clear()
  }

  private companion object {
    const val UNDEFINED_BEHAVIOR_SANITIZER = "UndefinedBehaviorSanitizer"
    val ERROR_HEADER = Regex("(?:==\\d+==)?(?:ERROR|WARNING): (\\w+Sanitizer): (.+)")
    val RUNTIME_ERROR = Regex("(.+?):(\\d+):(\\d+): runtime error: (.+)")
    val ABORTING = Regex("==\\d+==ABORTING")
    // "#0 0x4f5e in main /src/a.cpp:12:3", "#3 0x5f in _start (/build/app+0x11d4)", optionally followed by "(BuildId: ...)"
    val FRAME = Regex("#\\d+ (0x[0-9a-fA-F]+)(?: in (.+?))?(?: (\\S+?):(\\d+)(?::\\d+)?| \\((.+?)\\+0x[0-9a-fA-F]+\\))?(?: \\(BuildId: \\w+\\))?")
  }
}
