/*
 * Turns the standard output of a Make or Ninja build into updates on a progress indicator. Chunks
 * from onTextAvailable that do not end in a newline are collected in lineBuffer, unless the line
 * they start does not begin with '['. Each complete line goes to matchLine, which reads a
 * percentage or a step count. The first successful match switches the indicator to determinate.
 * ignoreLine, lineBuffer and setToDeterminate persist between calls, so chunks must arrive in
 * output order.
 */
package com.jetbrains.cidr.cpp.execution.build

import com.intellij.execution.process.ProcessAdapter
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessOutputType
import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.text.StringUtil

/**
 * Captures the first "[ 45%]" tag, skips any further percent tags that follow it, and keeps the
 * rest as the message.
 */
private val MAKEFILE_PATTERN = "(?:\\[([ \\d]{3})%]\\s*)(?:\\[[ \\d]{3}%]\\s*)*(.*)".toRegex(RegexOption.DOT_MATCHES_ALL)
/**
 * Matches Ninja's "[3/12] message" form, capturing the finished count, the total and the message.
 */
private val NINJA_PATTERN = "\\[(\\d+)/(\\d+)]\\s+(.+)".toRegex(RegexOption.DOT_MATCHES_ALL)

open class CMakeBuildListener(private val indicator: ProgressIndicator, private val isNinja: Boolean = false) : ProcessAdapter() {
  private var ignoreLine = false
  private val lineBuffer = StringBuilder()
  private var setToDeterminate = false

  private data class FractionWithMessage(val fraction: Double, val message: String)

  override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
    onTextAvailable(event.text, outputType)
  }

  fun onTextAvailable(chunk: String, outputType: Key<*>) {
    if (outputType == ProcessOutputTypes.SYSTEM || ProcessOutputType.isStderr(outputType)) return

    // For Ninja, or for a chunk starting with a carriage return, the chunk is handled as a
    // complete line and any earlier skip state is cleared.
    if (isNinja || chunk.startsWith('\r')) {
      ignoreLine = false
    }
    else if (!chunk.endsWith('\n')) {
      // Partial line: buffer it unless it does not look like a progress line
      if (!ignoreLine && lineBuffer.isEmpty()) {
        // Whether to skip is decided only on the first chunk of a new line.
        ignoreLine = !chunk.startsWith('[')
      }

      if (!ignoreLine) {
        lineBuffer.append(chunk)
      }
      else {
        chunkIgnored(chunk)
      }
      return
    }

    // The newline-terminated chunk closes a skipped line, so skipping stops before the next line.
    if (ignoreLine) {
      chunkIgnored(chunk)
      ignoreLine = false
      return
    }

    val line = if (lineBuffer.isEmpty()) chunk else lineBuffer.append(chunk)
    val fractionWithMessage = matchLine(line.trim())

    if (fractionWithMessage != null) {
      if (!setToDeterminate) {
        indicator.isIndeterminate = false
        setToDeterminate = true
      }

      indicator.fraction = fractionWithMessage.fraction
      indicator.text2 = fractionWithMessage.message
    }
    // The buffer is cleared whether or not the line matched, so the next line starts empty.
    lineBuffer.setLength(0)
  }

  protected open fun chunkIgnored(chunk: String) = Unit

  private fun matchLine(line: CharSequence): FractionWithMessage? {
    // The length check makes line[5] a valid index, because "[ 45%]" puts ']' at index 5.
    if (line.length <= 5 || line[0] != '[') return null

    if (line[5] == ']') {
      MAKEFILE_PATTERN.matchEntire(line)?.let { mr ->
        val fraction = StringUtil.parseInt(mr.groupValues[1].trim(), -1) / 100.0
        if (fraction != -1.0) return FractionWithMessage(fraction, mr.groupValues[2].trim())
      }
    }

    NINJA_PATTERN.matchEntire(line)?.let { mr ->
      val numerator = StringUtil.parseInt(mr.groupValues[1].trim(), -1)
      val denominator = StringUtil.parseInt(mr.groupValues[2].trim(), -1)
      // A zero total is rejected, so no division by zero reaches the indicator.
      if (numerator == -1 || denominator == -1 || denominator == 0) return null
      // For example, "[3/12] Linking" gives 3.0 / 12.0 = 0.25.
      return FractionWithMessage(numerator.toDouble() / denominator.toDouble(), mr.groupValues[3].trim())
    }

    return null
  }
}
