/*
 * Reads perf script output one line at a time and builds PerfSample objects, passing each finished
 * one to a callback. A line with one or two tokens is a header holding the thread name and id.
 * Frame lines and source-location lines after a header build up the current sample. The next
 * header emits the previous sample, and finish emits the last one. A line that matches nothing and
 * has three or more tokens drops the current sample.
 */
package com.intellij.profiler.clion.perf

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.text.StringUtil
import com.intellij.profiler.LineByLineParser

class PerfScriptParser(private val onSampleParsed: (PerfSample) -> Unit) : LineByLineParser() {
  companion object {
    private val LOG = Logger.getInstance(PerfScriptParser::class.java)
  }

  private val HEX = "((?:0x|0X)?[a-fA-F0-9]+)"
  /**
   * For example, "4005d6 main (/tmp/a.out)" gives pointer "4005d6", function "main" and binary
   * "/tmp/a.out". The greedy first group lets the function text contain parentheses.
   */
  private val FRAME_REGEX = "$HEX (.*) \\((.*)\\)".toRegex()
  private val SOURCE_FILE_LINE_INFO_REGEX = "(?:(.*):(.*))|(\\[.*]\\[.*])".toRegex()

  private var currentFrames = mutableListOf<PerfFrame>()
  private var currentThreadName: String? = null
  private var currentThreadId: String? = null

  fun isIncomplete(): Boolean {
    // emit last stack even if there is no empty line at end
    return currentFrames.isNotEmpty() || currentThreadId != null
  }

  override fun consumeLine(line: String) {
    val trimmedLine = line.trim()
    when {
      // Frame lines are tested first because a frame such as "ns::f (bin)" would also match the
      // "file:line" pattern.
      FRAME_REGEX.matches(trimmedLine) -> {
        val (_, instructionPointer, function, binary) = FRAME_REGEX.matchEntire(trimmedLine)!!.groups.toList()
        val frame = PerfFrame(function!!.value, binary!!.value, instructionPointer!!.value)
        currentFrames.add(frame)

      }
      SOURCE_FILE_LINE_INFO_REGEX.matches(trimmedLine) -> {
        if (currentFrames.isEmpty()) {
          LOG.warn("Can't process navigation data, because frame list is empty")
          return
        }
        val frame = currentFrames.last()
        // For the "[..][..]" form, groups 1 and 2 are null, so no data is stored for that line.
        val (_, file, number) = SOURCE_FILE_LINE_INFO_REGEX.matchEntire(trimmedLine)!!.groups.toList()
        val line = number?.value?.toIntOrNull() ?: 0
        if (!file?.value.isNullOrEmpty() && "??" != file!!.value && line > 0) {
          frame.mySourceFileLineData = PerfSourceFileLineData(file.value, line - 1)
        }
      }
      else -> {
        val lineParts = StringUtil.split(trimmedLine, " ", true, true)
        when (lineParts.size) {
          // "main 1234" gives name "main" and id "1234", while "1234" alone gives an empty name. A
          // header emits the pending sample only if it has frames.
          1, 2 -> {
            if (currentFrames.isNotEmpty() && currentThreadName != null && currentThreadId != null) {
              onSampleParsed(PerfSample(ArrayList(currentFrames), currentThreadName!!, currentThreadId!!))
            }
            currentFrames = mutableListOf()
            currentThreadName = if (lineParts.size == 2) lineParts.first() else ""
            currentThreadId = lineParts.last()
          }
          else -> {
            // Blank lines split into no tokens, so they reach this branch and are ignored.
            if (trimmedLine.isNotBlank()) {
              currentThreadName = null
              currentThreadId = null
              currentFrames.clear()
              LOG.warn("Unrecognized line from perf script: $trimmedLine")
            }
          }
        }
      }
    }
  }

  /**
   * The frames are copied before being emitted because the list is cleared straight afterwards.
   */
  fun finish() {
    if (isIncomplete() && currentThreadName != null && currentThreadId != null) {
      // isIncomplete can be true with frames present but no thread id, for example after frames
      // that follow a discarded line. In that case those frames are not emitted.
      onSampleParsed(PerfSample(ArrayList(currentFrames), currentThreadName!!, currentThreadId!!))
    }
    currentFrames.clear()
    currentThreadId = null
  }
}
