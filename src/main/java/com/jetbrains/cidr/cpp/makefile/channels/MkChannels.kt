package com.jetbrains.cidr.cpp.makefile.channels

import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.consumeEach

/**
 * Consumes the lines of the channel, joining a line that ends in a backslash with the next one (the backslash is
 * dropped, as the shell does); a continued line left at the end is handed on as it is.
 */
suspend fun ReceiveChannel<String>.consumeEachBackslashContinuedLine(action: suspend (String) -> Unit) {
  val continued = StringBuilder()
  consumeEach { line ->
    if (line.endsWith('\\')) {
      continued.append(line, 0, line.length - 1)
    }
    else {
      continued.append(line)
      val joined = continued.toString()
      continued.setLength(0)
      action(joined)
    }
  }
  if (continued.isNotEmpty()) {
    action(continued.toString())
  }
}
