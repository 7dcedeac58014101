// Stand-in for the host profiler's LineByLineParser: cuts text that arrives in chunks into whole lines.
package com.intellij.profiler

abstract class LineByLineParser {
  private val buffer = StringBuilder()

  abstract fun consumeLine(line: String)

  fun consume(text: String) {
    buffer.append(text)
    while (true) {
      val end = buffer.indexOf("\n")
      if (end < 0) break
      consumeLine(buffer.substring(0, end).removeSuffix("\r"))
      buffer.delete(0, end + 1)
    }
  }
}
